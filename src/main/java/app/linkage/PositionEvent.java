package app.linkage;

/**
 * The local player's movement for this tick, which modules may change before the game applies it
 * (PRE), and see after (POST).
 */
public class PositionEvent extends Event {
	private double x;
	private double y;
	private double z;

	public PositionEvent(EventType type, double x, double y, double z) {
		super(type);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** False when the movement is no number (the game would not apply it). */
	public boolean isValid() {
		return !Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(z);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
