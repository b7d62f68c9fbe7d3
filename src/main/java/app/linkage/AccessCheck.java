package app.linkage;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Whether a bound key is held: key codes from 0 up are keyboard keys, negative ones mouse buttons
 * (button = 100 + code, as {@link KeyBinding2} counts them).
 */
public final class AccessCheck {
	private AccessCheck() {
	}

	public static boolean isPressed(int keyCode) {
		if (keyCode < 0) {
			return Mouse.isCreated() && Mouse.isButtonDown(100 + keyCode);
		}
		return keyCode != 0 && Keyboard.isCreated() && Keyboard.isKeyDown(keyCode);
	}
}
