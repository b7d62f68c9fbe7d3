package app.linkage;

/**
 * The fog colour of a frame, which modules may change before the game sets it.
 */
public class FogEvent extends Event {
	private final RectHandle renderer;
	private float red;
	private float green;
	private float blue;

	public FogEvent(RectHandle renderer, float red, float green, float blue) {
		this.renderer = renderer;
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public RectHandle getRenderer() {
		return renderer;
	}

	public float getRed() {
		return red;
	}

	public void setRed(float red) {
		this.red = red;
	}

	public float getGreen() {
		return green;
	}

	public void setGreen(float green) {
		this.green = green;
	}

	public float getBlue() {
		return blue;
	}

	public void setBlue(float blue) {
		this.blue = blue;
	}
}
