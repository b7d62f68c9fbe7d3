package app.linkage;

/**
 * The world pass of a frame, after the world is drawn: modules draw in the world's coordinates.
 */
public class RenderEvent extends Event {
	private final float ticks;

	public RenderEvent(float ticks) {
		this.ticks = ticks;
	}

	/** The partial tick of this frame. */
	public float getTicks() {
		return ticks;
	}
}
