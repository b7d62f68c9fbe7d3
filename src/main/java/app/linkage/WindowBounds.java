package app.linkage;

// The area a HUD window covers: it follows the window's position and size.
class WindowBounds extends Rect {
	final FloatingWindow2 window;

	WindowBounds(FloatingWindow2 window, double x, double y, double width, double height) {
		super(x, y, width, height);
		this.window = window;
	}

	@Override
	public double getX() {
		return window.getX();
	}

	@Override
	public double getY() {
		return window.getY();
	}

	@Override
	public double getWidth() {
		return window.getWidth();
	}

	@Override
	public double getHeight() {
		return window.getHeight();
	}

	@Override
	public boolean contains(int px, int py) {
		return px >= getX() && py >= getY() && px < getX() + getWidth() && py < getY() + getHeight();
	}
}
