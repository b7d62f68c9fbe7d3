package app.linkage;

/**
 * A plain widget that holds others. When filled (the constructor's flag, or setScrollable) it draws its
 * colour behind its children. Its offset is the y it is placed at.
 */
public class Container extends Widget {
	private boolean filled;

	public Container(boolean filled) {
		this.filled = filled;
	}

	public void setScrollable(boolean filled) {
		this.filled = filled;
	}

	@Override
	public void draw(boolean hud) {
		if (isVisible() && filled && getColor() != null) {
			RectRenderer.drawRect(getX(), getY(), getX() + getWidth(), getY() + getHeight(), getColor());
		}
		super.draw(hud);
	}

	/** Places the container at the given y. */
	public void setOffset(double offset) {
		setY(offset);
	}

	/** An entry was moved into the container: the layout places it at once. */
	public void onMove(Element child) {
		if (layout != null) {
			layout.layout();
		}
	}
}
