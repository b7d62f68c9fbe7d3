// Stand-in for the game: its event that an entity is updated in a tick, handed on to the client's modules.
package app.linkage;

public class EntityUpdateEvent extends Event {

	private final PropertyHandle entity;

	public EntityUpdateEvent(PropertyHandle entity) {
		this.entity = entity;
	}

	public PropertyHandle getEntity() {
		return entity;
	}
}
