package app.linkage;

// The label of a search-bar drop-down: a left click opens its panel under it or closes it again.
class Listener implements ChangeListener {
	final LabeledPanel panel;
	final Client2 client;

	Listener(LabeledPanel panel, Client2 client) {
		this.panel = panel;
		this.client = client;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			panel.setEnabled(!panel.isEnabled());
			LabeledPanel.setSelected(panel, !panel.isEnabled());
		}
	}
}
