package app.linkage;

// A theme window button's own action, after its listener: the applied colour is forgotten, so the next
// click tints again.
class ReleaseAction implements ChangeListener {
	final ThemePanel panel;
	final LabelPanel button;

	ReleaseAction(ThemePanel panel, LabelPanel button) {
		this.panel = panel;
		this.button = button;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		panel.resetColor();
	}
}
