package app.linkage;

// A player for the box renderer: its box reaches up to the top of its bounding box.
public class FloatHolder extends FloatWrapper {

	public FloatHolder(Object entity) {
		super(entity);
	}

	public double getUpper() {
		return getHeight();
	}
}
