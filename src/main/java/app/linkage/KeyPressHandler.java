package app.linkage;

import org.lwjgl.input.Keyboard;

/**
 * This handler fires an event for each keyboard event.
 */
public class KeyPressHandler extends NamedBase {

	public KeyPressHandler() {
		super(Items.KEY_PRESS_TARGET, (GameVersion.getMajorVersion() == 13 ? 3 : 0));
	}

	public void handle(Object event) {
		if(Keyboard.isRepeatEvent()) {
			// Repeat key events are ignored.
			return;
		}
		// Key and state come from the Keyboard event queue, not from the event argument.
		new KeyPressEvent(Keyboard.getEventKey(), Keyboard.getEventKeyState()).fire();
	}
}
