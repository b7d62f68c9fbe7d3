package app.linkage;

class ScreenKeyHandler extends Button {
	final ModuleManager owner;

	ScreenKeyHandler(ModuleManager owner, int id) {
		super(id);
		this.owner = owner;
	}

	@Override
	public boolean onKeyTyped(char par1, int par2) {
		// 28 is the Enter key code
		if (isFocused() && par2 == 28) {
			ModuleManager.getButton(owner).getAction().onChange(0, 0, 0);
			return true;
		}
		return super.onKeyTyped(par1, par2);
	}
}
