// Stand-in for the game: its event for a screen being opened (null: back to the world), posted to the hooks
// before the screen is shown; a hook may replace the screen.
package app.linkage;

public class HostScreenEvent {
	private Object screen;

	public HostScreenEvent(Object screen) {
		this.screen = screen;
	}

	public Object getScreen() {
		return screen;
	}

	public void setScreen(Object screen) {
		this.screen = screen;
	}
}
