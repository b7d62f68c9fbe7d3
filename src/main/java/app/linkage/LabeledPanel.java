/*
 * Builds a floating window tied to a label, which is an icon panel when the title has an icon and
 * otherwise a plain label sized to the given width and height. Each draw hides the header and
 * moves the window to just below the label. The label's listener gets this window and the Client2
 * module. A mouse release outside both the window and the label re-enables the window, clears the
 * selection and clears the client screen's target.
 */
package app.linkage;

import java.awt.Color;

public class LabeledPanel extends FloatingWindow {
	private boolean selected;
	private LabelPanel label;

	public LabeledPanel(String title, int width, int height) {
		super(title, false);
		setResizing(true);
		// With an icon, the IconPanel constructor takes the size, so only the plain-label branch
		// sets width and height by hand.
		if (IconRenderer.hasIcon(title)) {
			label = new IconPanel(title, width, height, .8f);
		} else {
			label = new LabelPanel(title, true);
			label.setWidth(width);
			label.setHeight(height);
		}
		label.setColor(new Color(45, 45, 45));
		label.setEnabled2(false);
		Client2 client = App.instance.getRegistry().getModule(Client2.class);
		label.addListener(new Listener(this, client));
	}

	public LabelPanel getLabel() {
		return label;
	}

	@Override
	public void draw(boolean hud) {
		super.draw(hud);
		getHeader().setVisible(false);
		setX(label.getX());
		// The window sits two pixels below the label's bottom edge and is repositioned every
		// frame, so it follows the label when the label moves.
		setY(label.getY() + label.getHeight() + 2);
		if (isEnabled()) {
			// While enabled the window is drawn with zero width.
			setWidth(0);
		}
	}

	@Override
	public void onMouseReleased(int mouseX, int mouseY, int mouseButton) {
		// Releases inside the window itself are ignored, so clicking its own content never
		// dismisses it.
		if (isMouseOver()) {
			return;
		}
		if (!label.isMouseOver()) {
			setEnabled(true);
			selected = false;
			App.instance.getRegistry().getModule(Client2.class).getScreen().setTarget(null);
		}
	}

	/**
	 * Returns the value just stored, so a caller can set the flag and test it in one expression.
	 */
	static boolean setSelected(LabeledPanel panel, boolean selected) {
		panel.selected = selected;
		return selected;
	}

	static boolean isSelected(LabeledPanel panel) {
		return panel.selected;
	}
}
