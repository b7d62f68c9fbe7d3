package app.linkage;

import java.awt.Color;

/**
 * A line of text drawn with the game's font at a scale, placed in the label's bounds as its Font2 says
 * (or centred across when centred is set).
 */
public class TextLabel2 extends Widget implements Stylable {
	private String text;
	private Font2 font;
	private double scale;
	private boolean centered;

	public TextLabel2(String text, Font2 font, double scale) {
		this(text, font, scale, true);
	}

	public TextLabel2(String text, Font2 font, double scale, boolean centered) {
		this.text = text;
		this.font = font;
		this.scale = scale;
		this.centered = centered;
		setColor(Color.WHITE);
	}

	@Override
	public void draw(boolean hud) {
		if (isVisible() && text != null && !text.isEmpty()) {
			FontRenderer renderer = getRenderer();
			double width = renderer.getStringWidth(text) * scale;
			double height = renderer.getStringHeight(text) * scale;
			double horizontal = centered ? 0.5 : font.getHorizontal();
			double x = getX() + (getWidth() - width) * horizontal;
			double y = getY() + (getHeight() - height) * font.getVertical();
			renderer.drawString(text, x, y, getColor().getRGB(), scale);
		}
		super.draw(hud);
	}

	@Override
	public boolean isColorable() {
		return false;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	public void setFont(Font2 font) {
		this.font = font;
	}

	@Override
	public double getScale() {
		return scale;
	}

	@Override
	public void setScale(double scale) {
		this.scale = scale;
	}
}
