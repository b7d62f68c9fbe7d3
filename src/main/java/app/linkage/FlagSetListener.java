package app.linkage;

// The search icon: a left click puts the keyboard into the search field, as Ctrl+F does.
class FlagSetListener implements ChangeListener {
	final SearchPanel panel;

	FlagSetListener(SearchPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			SearchPanel.setForceSearch(panel, true);
		}
	}
}
