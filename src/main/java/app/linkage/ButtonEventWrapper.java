package app.linkage;

/**
 * The client's view of the game's tick event: the game client it belongs to and its phase.
 */
public class ButtonEventWrapper {
	private final HostTickEvent event;

	public ButtonEventWrapper(Object event) {
		this.event = (HostTickEvent) event;
	}

	public Object getClient() {
		return event.getClient();
	}

	public ButtonState getButton() {
		return event.isStart() ? ButtonState.PRESSED : ButtonState.RELEASED;
	}
}
