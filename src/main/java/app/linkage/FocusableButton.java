/*
 * Lets a focused button be pressed with the Return key: that key fires the target label's action
 * with zero arguments and is consumed, and every other key falls through to the base button's
 * handling.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

class FocusableButton extends app.linkage.Button {
    final LabelPanel target;
    final ScenePanel panel;

    FocusableButton(ScenePanel panel1, int n, LabelPanel target1) {
        super(n);
        panel = panel1;
        target = target1;
    }

    @Override
    public boolean onKeyTyped(char typedChar, int keyCode) {
        if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
            target.getAction().onChange(0, 0, 0);
            return true;
        }
        return super.onKeyTyped(typedChar, keyCode);
    }
}
