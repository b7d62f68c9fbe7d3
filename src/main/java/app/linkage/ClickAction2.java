package app.linkage;

// A button of the theme window: a left click tints the pinned HUD windows only.
class ClickAction2 implements ChangeListener {
	final ThemePanel panel;

	ClickAction2(ThemePanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			panel.applyTheme(true);
		}
	}
}
