package app.linkage;

/** A list setting's row: its title label across the row, the marker at its right end. */
class Layout2 implements Layout {
	final Screen screen;
	private Container6 container;

	Layout2(Screen screen) {
		this.screen = screen;
	}

	@Override
	public void setContainer(Container6 container) {
		this.container = container;
	}

	@Override
	public void layout() {
		TextLabel2 label = screen.getLabel();
		label.setX(container.getX() + Screen.paddingOf(screen));
		label.setY(container.getY());
		label.setWidth(container.getWidth() - Screen.paddingOf(screen));
		label.setHeight(container.getHeight());
		TextLabel canvas = Screen.canvasOf(screen);
		canvas.setX(container.getX() + container.getWidth() - container.getHeight());
		canvas.setY(container.getY());
		canvas.setWidth(container.getHeight());
		canvas.setHeight(container.getHeight());
	}
}
