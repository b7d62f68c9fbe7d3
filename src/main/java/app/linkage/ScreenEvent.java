package app.linkage;

/**
 * A screen being opened in the game (null when the game goes back to the world).
 */
public class ScreenEvent extends Event {
	private final ScreenEventWrapper wrapper;
	private final Object screen;

	public ScreenEvent(ScreenEventWrapper wrapper, Object screen) {
		this.wrapper = wrapper;
		this.screen = screen;
	}
}
