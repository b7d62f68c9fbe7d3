package app.linkage;

/**
 * A screen with a text field ({@link ScreenKeyHandler}) and the button whose action the
 * field's Enter key runs.
 */
public class ModuleManager {
	private final LabelPanel button;

	public ModuleManager(LabelPanel button) {
		this.button = button;
	}

	static LabelPanel getButton(ModuleManager owner) {
		return owner.button;
	}
}
