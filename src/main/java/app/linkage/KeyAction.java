package app.linkage;

// The bind control of a module's row: a click on the row's key label captures the next key or mouse
// combination (KeyBindingCapture) and binds the module to it; while it runs the label shows what was pressed.
class KeyAction implements ChangeListener {

	private final Module3 module;
	private final TextLabel2 label;
	private volatile Thread capture;

	KeyAction(Module3 module, TextLabel2 label) {
		this.module = module;
		this.label = label;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			run();
		}
	}

	void run() {
		if (!isRunning()) {
			capture = new KeyBindingCapture(this, null);
			capture.start();
		}
	}

	boolean isRunning() {
		return capture != null && capture.isAlive();
	}

	String getLabel() {
		return label.getText();
	}

	void setLabel(String text) {
		label.setText(text);
	}

	void finishCapture() {
		capture = null;
	}

	static KeyBinding2 bindingOf(KeyAction action) {
		return action.module;
	}
}
