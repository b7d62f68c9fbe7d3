package app.linkage;

class ContainerKeyHandler extends Button {
	final LabelPanel control;
	final FormPanel container;

	ContainerKeyHandler(FormPanel container, int id, LabelPanel control) {
		super(id);
		this.control = control;
		this.container = container;
	}

	@Override
	public boolean onKeyTyped(char par1, int par2) {
		// 28 is the Enter key code
		if (isFocused() && par2 == 28) {
			control.getAction().onChange(0, 0, 0);
			return true;
		}
		return super.onKeyTyped(par1, par2);
	}
}
