package app.linkage;

class KeyNavigator extends Button {
	final LabelPanel button;
	final BookmarkPanel owner;

	KeyNavigator(final BookmarkPanel bookmarkPanel, final LabelPanel button) {
		owner = bookmarkPanel;
		this.button = button;
	}

	@Override
	public boolean handleKey(final char c, final int k) {
		if (isFocused() && k == 28) {
			button.getBackground().onMouseClicked(0, 0, 0);
			return true;
		} else return super.handleKey(c, k);
	}
}
