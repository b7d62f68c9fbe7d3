// Stand-in for the game's own interaction event (the game and its loader can't be had): the player's
// click on an entity or block, whose state the client may set (0: nothing happens).
package app.linkage;

public class ClickForgeEvent extends ForgeEvent {
	private int state = 1;

	public void setState(int state) {
		this.state = state;
	}
}
