package app.linkage;

/**
 * A hook for one kind of the game's events: the game hands each event of its target (the
 * event's class, or its name) to {@link #handle(Object)}, in the order of the hooks' priority.
 */
public abstract class NamedBase {
	private final Object target;
	private final int priority;

	public NamedBase(Object target, int priority) {
		this.target = target;
		this.priority = priority;
	}

	public abstract void handle(Object event);
}
