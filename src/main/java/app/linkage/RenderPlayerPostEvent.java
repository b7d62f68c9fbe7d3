package app.linkage;

/**
 * A player just drawn by the game's player renderer.
 */
public class RenderPlayerPostEvent extends Event {
	private final ValueProperty entityPlayer;

	public RenderPlayerPostEvent(ValueProperty entityPlayer) {
		this.entityPlayer = entityPlayer;
	}

	public ValueProperty getEntityPlayer() {
		return entityPlayer;
	}
}
