package app.linkage;

/**
 * The game's tick, before (PRE) and after (POST) the game's own update, or as the tick's button
 * phase (PRESSED/RELEASED) that the host hands on.
 */
public class UpdateEvent extends Event {
	private final Object client;

	public UpdateEvent(Object client, EventType type) {
		super(type);
		this.client = client;
	}
}
