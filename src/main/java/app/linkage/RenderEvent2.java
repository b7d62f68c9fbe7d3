package app.linkage;

/**
 * One other entity about to be drawn in the world pass; cancelling it skips drawing it.
 */
public class RenderEvent2 extends Event {
	private final PropertyHandle entity;

	public RenderEvent2(PropertyHandle entity) {
		this.entity = entity;
	}

	public PropertyHandle getEntity() {
		return entity;
	}
}
