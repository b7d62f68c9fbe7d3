package app.linkage;

/**
 * A living entity's update step, handed on from the game's own event, which the modules may cancel.
 */
public class PlayerEvent extends Event {
	private final ValueProperty player;

	public PlayerEvent(ValueProperty player, ForgeEvent forgeEvent) {
		this.player = player;
		setForgeEvent(forgeEvent);
	}

	public ValueProperty getClientPlayer() {
		return player;
	}
}
