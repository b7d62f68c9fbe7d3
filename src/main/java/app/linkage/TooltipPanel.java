package app.linkage;

import java.awt.Color;

/** A widget's tooltip: its text on a dark box, shown by the client while the mouse rests on the widget. */
public class TooltipPanel extends TextLabel2 {
	private final Widget owner;

	public TooltipPanel(Widget owner, String text, Font2 font, double scale) {
		super(text, font, scale);
		this.owner = owner;
		setVisible(false);
		setColor(new Color(0, 0, 0, 200));
	}

	@Override
	public void draw(boolean hud) {
		if (isVisible() && owner.isShowing()) {
			RectRenderer.drawRect(getX() - 2, getY() - 1, getX() + getWidth() + 2, getY() + getHeight() + 1, getColor());
			Color back = getColor();
			setColor(Color.WHITE);
			super.draw(hud);
			setColor(back);
		}
	}
}
