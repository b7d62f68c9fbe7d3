package app.linkage;

/** Whether a window is shown: restored from its saved state, switched by its completion click. */
class CompletionTarget {
	final FloatingWindow window;

	CompletionTarget(FloatingWindow window) {
		this.window = window;
	}

	public void setShown(boolean shown) {
		window.setVisible(shown);
	}

	public void complete() {
		setShown(!window.isVisible());
	}
}
