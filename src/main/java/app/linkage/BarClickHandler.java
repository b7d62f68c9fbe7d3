package app.linkage;

// The bar under the scroll panel's list (how many entries are hidden): a left click lays the list out again.
class BarClickHandler implements ChangeListener {
	final ScrollPanel panel;

	BarClickHandler(ScrollPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			panel.updateLevel();
		}
	}
}
