/*
 * A button that, while focused, turns Enter into running the linked LabelPanel's action with three
 * zero values and consumes the key; other keys go to Button's own handling.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

class ContainerKeyHandler extends Button {
	final LabelPanel control;
	final FormPanel container;

	ContainerKeyHandler(FormPanel container, int id, LabelPanel control) {
		super(id);
		this.control = control;
		this.container = container;
	}

	@Override
	public boolean onKeyTyped(char typedChar, int keyCode) {
		// 28 is the Enter key code
		if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
			control.getAction().onChange(0, 0, 0);
			return true;
		}
		return super.onKeyTyped(typedChar, keyCode);
	}
}
