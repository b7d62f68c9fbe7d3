// Stand-in for the game: its event for a screen being opened (null: back to the world), posted to the hooks
// before the screen is shown.
package app.linkage;

public class HostScreenEvent {
	private final Object screen;

	public HostScreenEvent(Object screen) {
		this.screen = screen;
	}

	public Object getScreen() {
		return screen;
	}
}
