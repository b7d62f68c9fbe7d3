package app.linkage;

/**
 * A mouse button pressed or released in the game window, counted as key codes are (button + 100).
 */
public class MouseClickEvent extends Event {
	private final int button;
	private final boolean state;

	public MouseClickEvent(int button, boolean state) {
		this.button = button;
		this.state = state;
	}

	public int getButton() {
		return button;
	}

	/** True when pressed. */
	public boolean getButtonState() {
		return state;
	}
}
