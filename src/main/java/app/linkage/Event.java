package app.linkage;

/**
 * The base of the client's events. {@link #fire()} hands the event to every enabled module
 * ({@link Module3#onEvent}) and tells whether a module cancelled it.
 */
public abstract class Event {
	private EventType type;
	private boolean cancelled;
	private ForgeEvent forgeEvent;

	public Event() {
		this(EventType.PRE);
	}

	public Event(EventType type) {
		this.type = type;
	}

	public EventType getType() {
		return type;
	}

	public boolean isPre() {
		return type == EventType.PRE;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/** The game's own event that this one was made from, when the game hands one on. */
	public ForgeEvent getForgeEvent() {
		return forgeEvent;
	}

	public void setForgeEvent(ForgeEvent forgeEvent) {
		this.forgeEvent = forgeEvent;
	}

	public boolean fire() {
		for (Module3 module : App.instance.getRegistry().getModules()) {
			if (module.isEnabled()) {
				module.onEvent(this);
			}
		}
		return dispatch();
	}

	/** The outcome of the event once the modules have had it: true when one cancelled it. */
	public boolean dispatch() {
		return cancelled;
	}
}
