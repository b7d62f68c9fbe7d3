package app.linkage;

import org.lwjgl.input.Keyboard;

/** The block search window's entry field: Enter hands its text to the window. */
class ScrollingView extends Button {
	final ChatOverlay owner;
	final LabelPanel handle;

	ScrollingView(ChatOverlay owner, int maxLength, LabelPanel handle) {
		super(maxLength);
		this.owner = owner;
		this.handle = handle;
	}

	@Override
	public boolean onKeyTyped(char typedChar, int keyCode) {
		// 28 is the Enter key code
		if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
			ChatOverlay.submit(owner, getText());
			return true;
		}
		return super.onKeyTyped(typedChar, keyCode);
	}
}
