package app.linkage;

// The cap button of a saved hotbar row: a left click removes the row.
class ClickListener implements ChangeListener {
	final Hotbar hotbar;
	final Controller controller;

	ClickListener(Hotbar hotbar, Controller controller) {
		this.hotbar = hotbar;
		this.controller = controller;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			controller.remove(hotbar);
		}
	}
}
