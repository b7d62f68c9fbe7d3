package app.linkage;

// A saved hotbar row: a left click puts its items back in the player's hotbar.
class PressListener implements ChangeListener {
	final Hotbar hotbar;
	final Controller controller;

	PressListener(Hotbar hotbar, Controller controller) {
		this.hotbar = hotbar;
		this.controller = controller;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			controller.load(hotbar);
		}
	}
}
