// Stand-in for the game's font renderer, drawing with plain GL11: each glyph is a plain box in the text's
// colour (a space leaves a gap), 6 units wide and 8 high at scale 1; a renderer may draw at another scale.
package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class FontRenderer {

	public static final FontRenderer DEFAULT = new FontRenderer(1.0);

	private final double scale;

	public FontRenderer(double scale) {
		this.scale = scale;
	}

	public int getStringWidth(String text) {
		return (int) Math.ceil(text.length() * 6 * scale);
	}

	public int getStringHeight(String text) {
		return (int) Math.ceil(8 * scale);
	}

	public void drawString(String text, double x, double y, int color) {
		drawString(text, x, y, color, scale);
	}

	public void drawString(String text, double x, double y, Color color) {
		drawString(text, x, y, color.getRGB(), scale);
	}

	// the text one unit down and right in a darker colour, then the text
	public void drawStringShadow(String text, double x, double y, Color color) {
		drawString(text, x + 1, y + 1, (color.getRGB() & 0xFCFCFC) >> 2 | color.getRGB() & 0xFF000000, scale);
		drawString(text, x, y, color.getRGB(), scale);
	}

	// the text centred on x
	public void drawCentered(String text, double x, double y, Color color) {
		drawCenteredRgb(text, x, y, color.getRGB());
	}

	public void drawCenteredRgb(String text, double x, double y, int color) {
		drawString(text, x - getStringWidth(text) / 2.0, y, color, scale);
	}

	public void drawString(String text, double x, double y, int color, double scale) {
		float alpha = (color >>> 24) / 255.0F;
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glColor4f((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, alpha == 0 ? 1.0F : alpha);
		GL11.glBegin(GL11.GL_QUADS);
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				double left = x + i * 6 * scale, top = y + scale, right = left + 5 * scale, bottom = y + 8 * scale;
				GL11.glVertex2d(left, top);
				GL11.glVertex2d(left, bottom);
				GL11.glVertex2d(right, bottom);
				GL11.glVertex2d(right, top);
			}
		}
		GL11.glEnd();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}
}
