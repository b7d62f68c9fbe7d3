package app.linkage;

/** A left click on an item row switches the item on or off. */
class ClickHandler2 implements ChangeListener {
	final SettingToggle toggle;

	ClickHandler2(SettingToggle toggle) {
		this.toggle = toggle;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			toggle.toggle();
		}
	}
}
