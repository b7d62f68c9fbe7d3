package app.linkage;

class ReplaceListener implements ChangeListener {
	final OutlinedPanel panel;

	ReplaceListener(OutlinedPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int first, int second, int state) {
		if(state == 0) {
			panel.toggle();
		}
	}
}
