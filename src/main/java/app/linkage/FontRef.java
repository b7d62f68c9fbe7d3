package app.linkage;

// A mob for the box renderer: its box is as tall as its bounding box.
public class FontRef extends FloatWrapper {

	public FontRef(Object entity) {
		super(entity);
	}

	public double getSize() {
		return getHeight();
	}
}
