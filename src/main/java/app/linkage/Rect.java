package app.linkage;

/** A rectangle: position and size. */
public class Rect {
	private double x;
	private double y;
	private double width;
	private double height;

	public Rect(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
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

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	/** This rectangle moved by dx, dy. */
	public Rect offset(double dx, double dy) {
		return new Rect(getX() + dx, getY() + dy, getWidth(), getHeight());
	}

	public boolean contains(int px, int py) {
		return px >= getX() && py >= getY() && px < getX() + getWidth() && py < getY() + getHeight();
	}

	public boolean containsPoint(IntPair point) {
		return contains(point.first, point.second);
	}
}
