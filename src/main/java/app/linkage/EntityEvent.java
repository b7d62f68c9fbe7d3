package app.linkage;

/**
 * An entity's model about to be drawn, so that modules may set the colour it is drawn in.
 */
public class EntityEvent extends Event {
	private final ValueProperty entity;

	public EntityEvent(ValueProperty entity) {
		this.entity = entity;
	}

	public ValueProperty getEntity() {
		return entity;
	}
}
