package app.linkage;

/**
 * One entity about to be drawn at (x, y, z) relative to the camera; cancelling it hides the
 * game's own label.
 */
public class RenderEntityEvent extends Event {
	private final PropertyHandle entity;
	private final double x;
	private final double y;
	private final double z;

	public RenderEntityEvent(PropertyHandle entity, double x, double y, double z) {
		this.entity = entity;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public PropertyHandle getEntity() {
		return entity;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
}
