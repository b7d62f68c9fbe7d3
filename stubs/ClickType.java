// Stand-in for the game: the kinds of slot click, with the window click mode each is sent as.
package app.linkage;

public enum ClickType {
	CLICK(0), MOVE(0), SHIFTCLICK(1), SWAP(2);

	public final int mode;

	ClickType(int mode) {
		this.mode = mode;
	}
}
