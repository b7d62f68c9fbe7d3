// Stand-in for the game: the class whose flag the reflection layer binds.
package app.linkage;

public final class BindingTargets {

	private BindingTargets() {
	}

	public static final Class<?> flagOwner = GameClient.class;
}
