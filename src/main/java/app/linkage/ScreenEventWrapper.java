package app.linkage;

/**
 * The client's view of the game's event for a screen being opened: the screen.
 */
public class ScreenEventWrapper {
	private final HostScreenEvent event;

	public ScreenEventWrapper(Object event) {
		this.event = (HostScreenEvent) event;
	}

	public Object getScreen() {
		return event.getScreen();
	}
}
