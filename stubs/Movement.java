// Stand-in for the game: a handle onto the player's cast fishing float, and the entity it has caught.
package app.linkage;

public class Movement extends PropertyHandle {

	public Movement(Object hook) {
		super(hook);
	}

	public PropertyHandle getRef() {
		return new PropertyHandle(handle == null ? null : ((GameEntity.Hook) handle).caught);
	}
}
