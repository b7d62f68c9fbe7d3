package app.linkage;

import java.awt.Insets;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Shows its view (a container of entries) through its own bounds, scrolled by the mouse wheel; entries
 * outside the bounds are clipped and take no clicks.
 */
public class ScrollPane extends Widget {
	private static final int WHEEL_STEP = 10;
	private final OffsetScroller view;
	private int scroll;

	public ScrollPane(boolean filled) {
		view = new OffsetScroller(this, filled);
		view.setLayout(new GridLayout(0.0D, 1.0D, GridLayout.AUTO_SIZE, 1, new Insets(0, 0, 0, 0)));
		addChild(view);
	}

	public Container getView() {
		return view;
	}

	/** Adds the entry to the view, which places it and scrolls back to the top. */
	public void addEntry(Element entry) {
		view.addChild(entry);
		view.onMove(entry);
	}

	/** Scrolls to the given distance from the top, kept between the top and the view's end. */
	public void setScroll(int scroll) {
		int max = (int) Math.max(0.0D, view.getHeight() - getHeight());
		this.scroll = Math.max(0, Math.min(max, scroll));
	}

	/** The view is taller than the pane, so a bar shows where it is scrolled to. */
	public boolean isScrollbarVisible() {
		return view.getHeight() > getHeight();
	}

	static int scrollOffset(ScrollPane pane) {
		return pane.scroll;
	}

	@Override
	public void setWidth(double width) {
		super.setWidth(width);
		view.setWidth(width);
	}

	@Override
	public void update() {
		if (isVisible() && isMouseOver()) {
			int wheel = Mouse.getDWheel();
			if (wheel != 0) {
				setScroll(scroll - Integer.signum(wheel) * WHEEL_STEP);
			}
		}
		view.setX(getX());
		view.setOffset(getY());
		super.update();
		// the pane is as wide as its entries
		super.setWidth(view.getWidth());
		setScroll(scroll);
	}

	@Override
	public void draw(boolean hud) {
		if (!isVisible()) {
			return;
		}
		boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		IntBuffer box = BufferUtils.createIntBuffer(16);
		GL11.glGetInteger(GL11.GL_SCISSOR_BOX, box);
		RectRenderer.startScissor(getX(), getY(), getWidth(), getHeight());
		super.draw(hud);
		if (isScrollbarVisible()) {
			double barHeight = getHeight() * getHeight() / view.getHeight();
			double barY = getY() + (getHeight() - barHeight) * scroll / (view.getHeight() - getHeight());
			RectRenderer.drawRect(getX() + getWidth() - 2.0D, barY, getX() + getWidth(), barY + barHeight, getBorderColor());
		}
		if (clipped) {
			GL11.glScissor(box.get(0), box.get(1), box.get(2), box.get(3));
		} else {
			RectRenderer.endScissor();
		}
	}

	@Override
	public boolean onMouseClicked(int mouseX, int mouseY, int button) {
		if (!isMouseOver()) {
			return false;
		}
		return super.onMouseClicked(mouseX, mouseY, button);
	}
}
