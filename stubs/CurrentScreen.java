// Stand-in for the game: a handle onto the screen the game shows (a null handle when none is open).
package app.linkage;

public class CurrentScreen extends BaseHandle {

	public CurrentScreen(Object screen) {
		super(screen);
	}
}
