package app.linkage;

import java.awt.Color;

// A button that shows an icon (IconRenderer's sprite of that name) in its colour, centred and scaled
// within its size.
public class IconPanel extends LabelPanel {
	private final String icon;
	private final float scale;
	private Color textColor = Color.WHITE;

	public IconPanel(String icon, float width, float height, float scale, boolean bordered) {
		super(bordered);
		this.icon = icon;
		this.scale = scale;
		setWidth(width);
		setHeight(height);
	}

	public IconPanel(String icon, float width, float height, float scale) {
		this(icon, width, height, scale, true);
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	@Override
	public void draw(boolean hud) {
		super.draw(hud);
		if (isVisible()) {
			float w = (float) getWidth() * scale;
			float h = (float) getHeight() * scale;
			IconRenderer.drawIcon(textColor, (float) (getX() + (getWidth() - w) / 2.0D), (float) (getY() + (getHeight() - h) / 2.0D), icon, w, h, false);
		}
	}
}
