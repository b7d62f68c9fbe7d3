package app.linkage;

// The footer of the module browser (shown while it lists every module): a left click puts the borrowed
// module rows back.
class ControlListener implements ChangeListener {
	final ResearchPanel panel;

	ControlListener(ResearchPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			panel.reset();
		}
	}
}
