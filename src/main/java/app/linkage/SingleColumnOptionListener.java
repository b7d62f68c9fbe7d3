package app.linkage;

/** In a one-column drop-down, choosing an option also closes the list. */
class SingleColumnOptionListener<O extends ModeOption> implements ChangeListener {
	final ChoiceGroup<O> group;
	final O option;

	SingleColumnOptionListener(ChoiceGroup<O> group, O option) {
		this.group = group;
		this.option = option;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			group.setEnabled(true);
		}
	}
}
