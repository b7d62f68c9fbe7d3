package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * The colour picker: a slider over the hue, drawn over a strip of the hues it picks from.
 */
public class Scheduler extends NumberSlider {

	public Scheduler(double max, double min, String label, String suffix, String linkedLabel) {
		super(max, min, label, suffix, linkedLabel);
	}

	public double getStep() {
		return step;
	}

	public Color getCurrentColor() {
		return Color.getHSBColor((float) (getValue() / getMaxValue()), 1.0F, 1.0F);
	}

	@Override
	public void draw(boolean hud) {
		if (isVisible()) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glBegin(GL11.GL_QUAD_STRIP);
			for (int i = 0; i <= 12; i++) {
				Color c = Color.getHSBColor(i / 12.0F, 1.0F, 1.0F);
				double x = getX() + (getWidth() - 3) * i / 12.0;
				GL11.glColor4d(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0, 1.0);
				GL11.glVertex2d(x, getY() + getHeight());
				GL11.glVertex2d(x, getY() + getHeight() - 1.5);
			}
			GL11.glEnd();
			GL11.glColor4d(1.0, 1.0, 1.0, 1.0);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
		super.draw(hud);
	}
}
