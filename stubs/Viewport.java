// Stand-in for the game: a handle onto an open window screen and its container.
package app.linkage;

public class Viewport extends BaseHandle {

	public Viewport(Object screen) {
		super(screen);
	}

	public Inventory getInventory() {
		return ((GameScreen) handle).container;
	}
}
