// Stand-in for the game: one of its key bindings. A pressed key reads as down until released; each press is
// counted until the game's tick handles it.
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class KeyBinding {

	private static final List<KeyBinding> all = new ArrayList<>();

	private final int keyCode;
	private boolean down;
	private int presses;

	public KeyBinding(int keyCode) {
		this.keyCode = keyCode;
		all.add(this);
	}

	public int getKeyCode() {
		return keyCode;
	}

	public boolean isKeyDown() {
		return down;
	}

	// takes one counted press: true when there was one
	public boolean isPressed() {
		if (presses == 0) {
			return false;
		}
		presses--;
		return true;
	}

	// every binding on this key is held down or released
	public static void setPressed(int keyCode, boolean down) {
		for (KeyBinding binding : all) {
			if (binding.keyCode == keyCode) {
				binding.down = down;
			}
		}
	}

	// every binding on this key counts a press
	public static void press(int keyCode) {
		for (KeyBinding binding : all) {
			if (binding.keyCode == keyCode) {
				binding.presses++;
			}
		}
	}
}
