// Stand-in for the game: the entity kinds that the name tags single out.
package app.linkage;

public final class EntityKinds {

	private EntityKinds() {
	}

	public static final Class<?> ITEM = GameEntity.Dropped.class;
}
