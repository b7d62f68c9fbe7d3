package app.linkage;

/** A left click on a check box row's small button takes the entry out of the window's list. */
class CommitListener implements ChangeListener {
	final CheckBoxWidget box;
	final NamePair entry;

	CommitListener(CheckBoxWidget box, NamePair entry) {
		this.box = box;
		this.entry = entry;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0 && box.getWindow() instanceof ScrollPanel2) {
			((ScrollPanel2) box.getWindow()).removeItem(entry.getName());
		}
	}
}
