package app.linkage;

/** A left click on an entry's small button takes the entry out of its list setting. */
class ActionRelay implements ChangeListener {
	final ToggleButton button;
	final FeatureGroup group;

	ActionRelay(ToggleButton button, FeatureGroup group) {
		this.button = button;
		this.group = group;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int state) {
		if (state == 0) {
			group.removeItem(button);
		}
	}
}
