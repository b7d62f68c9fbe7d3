package app.linkage;

class KeyNavigator extends Button {
	final LabelPanel button;
	final BookmarkPanel owner;

	KeyNavigator(final BookmarkPanel bookmarkPanel, final LabelPanel button) {
		owner = bookmarkPanel;
		this.button = button;
	}

	@Override
	public boolean onKeyTyped(final char c, final int k) {
		if (isFocused() && k == 28) {
			button.getAction().onChange(0, 0, 0);
			return true;
		} else return super.onKeyTyped(c, k);
	}
}
