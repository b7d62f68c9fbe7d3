/*
 * Lets a focusable button run the action of its paired label panel when Return is pressed while it
 * has focus, as a click would; any other key, or Return without focus, goes to the inherited
 * Button handling.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

class KeyNavigator extends Button {
	final LabelPanel button;
	final BookmarkPanel owner;

	KeyNavigator(final BookmarkPanel bookmarkPanel, final LabelPanel button) {
		owner = bookmarkPanel;
		this.button = button;
	}

	@Override
	public boolean onKeyTyped(final char typedChar, final int keyCode) {
		if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
			// Zero coordinates and button index are passed because no mouse event is involved.
			button.getAction().onChange(0, 0, 0);
			return true;
		} else return super.onKeyTyped(typedChar, keyCode);
	}
}
