package app.linkage;

/**
 * A window's own state: whether it is shown (restored from its saved state, switched by its completion
 * click) and its panel, folded or open; a drop-down that is not pinned folds when the click GUI closes.
 */
class CompletionTarget {
	final FloatingWindow window;
	private final Panel panel = new Panel();

	CompletionTarget(FloatingWindow window) {
		this.window = window;
	}

	public Panel getPanel() {
		return panel;
	}

	public void update(boolean guiOpen) {
		if (!guiOpen && !window.isPinned()) {
			panel.setExpanded(false);
		}
	}

	public void setShown(boolean shown) {
		window.setVisible(shown);
	}

	public void complete() {
		setShown(!window.isVisible());
	}

	// the window's content, open or folded away
	class Panel {
		public boolean isExpanded() {
			return !window.isEnabled();
		}

		public void setExpanded(boolean expanded) {
			window.setEnabled(!expanded);
		}
	}
}
