package app.linkage;

/**
 * The player's click on something in the world, handed on from the game's own interaction event.
 */
public class ClickEvent extends Event {

	public ClickEvent(ClickForgeEvent forgeEvent) {
		setForgeEvent(forgeEvent);
	}
}
