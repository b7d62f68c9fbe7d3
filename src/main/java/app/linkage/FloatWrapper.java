package app.linkage;

// A world entity as the box renderer reads it: its position and the height of its bounding box.
public class FloatWrapper {
	private final PropertyHandle handle;

	public FloatWrapper(Object entity) {
		this.handle = new PropertyHandle(entity);
	}

	public double getX() {
		return this.handle.getX();
	}

	public double getY() {
		return this.handle.getY();
	}

	public double getZ() {
		return this.handle.getZ();
	}

	double getHeight() {
		MatrixRef box = this.handle.getVelocity();
		return box.getLength() - box.getTrace();
	}
}
