package app.linkage;

class ContainerKeyHandler extends TextField {
	final LabelPanel control;
	final FormPanel container;

	ContainerKeyHandler(FormPanel container, int id, LabelPanel control) {
		super(id);
		this.control = control;
		this.container = container;
	}

	@Override
	public boolean keyTyped(char par1, int par2) {
		// 28 is the Enter key code
		if (par2 == 28) {
			control.getBackground().set(0, 0, 0);
			return true;
		}
		return super.keyTyped(par1, par2);
	}
}
