/*
 * While focused, Enter runs the action of whatever button ModuleManager.getButton returns for the
 * owner at that moment; other keys fall through to Button.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

class ScreenKeyHandler extends Button {
	final ModuleManager owner;

	ScreenKeyHandler(ModuleManager owner, int id) {
		super(id);
		this.owner = owner;
	}

	@Override
	public boolean onKeyTyped(char typedChar, int keyCode) {
		// 28 is the Enter key code
		if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
			ModuleManager.getButton(owner).getAction().onChange(0, 0, 0);
			return true;
		}
		return super.onKeyTyped(typedChar, keyCode);
	}
}
