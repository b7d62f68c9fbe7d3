package app.linkage;

// The search field: a click on it closes the list-setting flyout, so the results aren't covered.
class SearchListener implements ChangeListener {
	final SearchPanel panel;
	final Client2 client;

	SearchListener(SearchPanel panel, Client2 client) {
		this.panel = panel;
		this.client = client;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		client.getScreen().setTarget(null);
	}
}
