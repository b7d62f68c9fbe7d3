package app.linkage;

import org.lwjgl.input.Keyboard;

/** The name field of a list window: Enter presses the window's add button. */
class TitleButton extends Button {
	final ScrollPanel2 owner;

	TitleButton(ScrollPanel2 owner, int maxLength) {
		super(maxLength);
		this.owner = owner;
	}

	@Override
	public boolean onKeyTyped(char typedChar, int keyCode) {
		// 28 is the Enter key code
		if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
			ScrollPanel2.getSubmitButton(owner).getAction().onChange(0, 0, 0);
			return true;
		}
		return super.onKeyTyped(typedChar, keyCode);
	}
}
