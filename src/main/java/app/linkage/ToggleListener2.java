package app.linkage;

// A click on the tracer overlay's toggle switches which of its two workers runs: the far one while the
// toggle is on, else the near one.
class ToggleListener2 implements ChangeListener {
	final TracerOverlay overlay;

	ToggleListener2(TracerOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button != 0 || !this.overlay.isEnabled()) {
			return;
		}
		if (TracerOverlay.getToggle(this.overlay).getValue()) {
			TracerOverlay.getNearLayer(this.overlay).stop();
			TracerOverlay.getFarLayer(this.overlay).start();
		} else {
			TracerOverlay.getFarLayer(this.overlay).stop();
			TracerOverlay.getNearLayer(this.overlay).start();
		}
	}
}
