package app.linkage;

// The add button of the block-search editor: a left click submits the block name typed beside it.
class HandleListener implements ChangeListener {
	final ChatOverlay overlay;

	HandleListener(ChatOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			Button field = ChatOverlay.getHistoryView(overlay);
			String text = field.getText();
			if (!text.isEmpty()) {
				ChatOverlay.submit(overlay, text);
				field.setText("");
			}
		}
	}
}
