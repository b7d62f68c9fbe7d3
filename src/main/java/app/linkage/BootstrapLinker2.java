package app.linkage;

// A button of the theme window: a left click tints every window in the theme colour.
class BootstrapLinker2 implements ChangeListener {
	final ThemePanel panel;

	BootstrapLinker2(ThemePanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			panel.applyTheme(false);
		}
	}
}
