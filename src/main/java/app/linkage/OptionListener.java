package app.linkage;

/** A left click on an option of a drop-down chooses it, and the setting learns the new value. */
class OptionListener<O extends ModeOption> implements ChangeListener {
	final ChoiceGroup<O> group;
	final O option;

	OptionListener(ChoiceGroup<O> group, O option) {
		this.group = group;
		this.option = option;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			group.setSelected(option);
			group.refreshKey();
		}
	}
}
