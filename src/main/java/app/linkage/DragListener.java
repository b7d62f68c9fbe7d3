package app.linkage;

// A window's header: a left click there starts dragging the window, which follows the mouse until the
// button is let go.
class DragListener implements SlotHandler {
	final FloatingWindow window;

	DragListener(FloatingWindow window) {
		this.window = window;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		if (button == 0 && window.isMovable()) {
			window.setDragging(true);
		}
	}
}
