package app.linkage;

/**
 * The phase of the game's tick event as the client reads it: the start of the tick (pressed)
 * or its end (released).
 */
public enum ButtonState {
	PRESSED, RELEASED;

	public static ButtonState pressed() {
		return PRESSED;
	}
}
