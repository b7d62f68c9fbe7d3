package app.linkage;

/**
 * A screen with a text field ({@link ScreenKeyHandler}) and the button whose background the
 * field's Enter key clears.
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
