package app.linkage;

/** A left click on a list setting's row opens its list editor beside it (a second click closes it). */
class Handler implements SlotHandler {
	final Screen screen;

	Handler(Screen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		if (button == 0 && Client2.instance != null) {
			Client2.instance.getScreen().setTarget(screen);
		}
	}
}
