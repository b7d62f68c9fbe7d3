package app.linkage;

/** A left click on a drop-down's header opens or closes its option list. */
class ValueLabelListener implements ChangeListener {
	final ChoiceGroup group;

	ValueLabelListener(ChoiceGroup group) {
		this.group = group;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			group.setEnabled(!group.isEnabled());
		}
	}
}
