package app.linkage;

/** After a left click has switched a setting's switch, the setting it shows (its row's key) learns the new value. */
class KeyHandler implements ChangeListener {
	final OutlinedPanel panel;

	KeyHandler(OutlinedPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0 && panel.getParent() instanceof Widget) {
			((Widget) panel.getParent()).refreshKey();
		}
	}
}
