package app.linkage;

// The collapse button in a window's header: a left click folds the window's content away or shows it again.
class CollapseListener implements ChangeListener {
	final FloatingWindow window;

	CollapseListener(FloatingWindow window) {
		this.window = window;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			window.setEnabled(!window.isEnabled());
		}
	}
}
