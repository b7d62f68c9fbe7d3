package app.linkage;

/**
 * A key pressed or released in the game window. Firing it also toggles the modules bound to a
 * pressed key.
 */
public class KeyPressEvent extends Event {
	private final int key;
	private final boolean pressed;

	public KeyPressEvent(int key, boolean pressed) {
		this.key = key;
		this.pressed = pressed;
	}

	@Override
	public boolean fire() {
		if (pressed && key != 0) {
			for (Module3 module : App.instance.getRegistry().getModules()) {
				module.triggerIfPressed(key);
			}
		}
		return super.fire();
	}
}
