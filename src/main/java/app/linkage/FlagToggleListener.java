package app.linkage;

// The status line under a category column (how many of its modules can't run here): a left click folds
// the column away or shows it again.
class FlagToggleListener implements ChangeListener {
	final ChartLayout column;

	FlagToggleListener(ChartLayout column) {
		this.column = column;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			column.setEnabled(!column.isEnabled());
		}
	}
}
