package app.linkage;

// The pin button in a window's header: a left click pins the window to the HUD or unpins it.
class PinListener implements ChangeListener {
	final FloatingWindow window;

	PinListener(FloatingWindow window) {
		this.window = window;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			window.setPinned(!window.isPinned());
		}
	}
}
