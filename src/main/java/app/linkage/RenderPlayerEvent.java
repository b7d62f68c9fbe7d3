package app.linkage;

/**
 * A player about to be drawn by the game's player renderer; cancelling its host event skips the
 * game's own drawing.
 */
public class RenderPlayerEvent extends Event {
	private final ValueProperty entityPlayer;
	private final float partialTicks;
	private final PlayerRenderer renderer;

	public RenderPlayerEvent(ValueProperty entityPlayer, float partialTicks, PlayerRenderer renderer) {
		this.entityPlayer = entityPlayer;
		this.partialTicks = partialTicks;
		this.renderer = renderer;
	}

	public ValueProperty getEntityPlayer() {
		return entityPlayer;
	}

	public float getPartialTicks() {
		return partialTicks;
	}

	/** The game's player renderer that draws this player. */
	public PlayerRenderer getRenderer() {
		return renderer;
	}
}
