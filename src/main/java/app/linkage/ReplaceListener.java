/*
 * Toggles the held panel on each change event whose button value is 0.
 */
package app.linkage;

class ReplaceListener implements ChangeListener {
	final OutlinedPanel panel;

	ReplaceListener(OutlinedPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if(button == 0) {
			panel.toggle();
		}
	}
}
