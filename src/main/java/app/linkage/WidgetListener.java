package app.linkage;

/** A left click on a check box row switches it. */
class WidgetListener implements ChangeListener {
	final CheckBoxWidget box;

	WidgetListener(CheckBoxWidget box) {
		this.box = box;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			box.toggle();
		}
	}
}
