package app.linkage;

/**
 * An event about a targeted object (an entity), handed to the modules when fired.
 */
public class EntityTargetEvent extends Event {
	private final Object target;

	public EntityTargetEvent(Object target, EventType type) {
		super(type);
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}
}
