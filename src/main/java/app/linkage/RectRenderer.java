package app.linkage;

import java.awt.Color;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/** Flat GL11 drawing in GUI coordinates, and the mouse in those coordinates. */
public final class RectRenderer {

	private RectRenderer() {
	}

	public static void setColor(Color color) {
		GL11.glColor4f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, color.getAlpha() / 255f);
	}

	static void setColor(int argb) {
		GL11.glColor4ub((byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24));
	}

	/** A filled quad through the four corners, in order. */
	public static void drawQuad(Color color, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		setColor(color);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(x1, y1);
		GL11.glVertex2d(x2, y2);
		GL11.glVertex2d(x3, y3);
		GL11.glVertex2d(x4, y4);
		GL11.glEnd();
	}

	/** A quad shaded from the tint at the first two corners to the colour at the last two. */
	public static void drawQuadTinted(Color color, Color tint, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		GL11.glShadeModel(GL11.GL_SMOOTH);
		GL11.glBegin(GL11.GL_QUADS);
		setColor(tint);
		GL11.glVertex2d(x1, y1);
		GL11.glVertex2d(x2, y2);
		setColor(color);
		GL11.glVertex2d(x3, y3);
		GL11.glVertex2d(x4, y4);
		GL11.glEnd();
		GL11.glShadeModel(GL11.GL_FLAT);
	}

	/** The rectangle from (x1,y1) to (x2,y2), filled. */
	public static void drawRect(double x1, double y1, double x2, double y2, Color color) {
		drawRect(x1, y1, x2, y2, color.getRGB());
	}

	/** The rectangle from (x1,y1) to (x2,y2), filled with an ARGB colour; texturing and blending as for flat fills. */
	public static void drawRect(double x1, double y1, double x2, double y2, int argb) {
		boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		setColor(argb);
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(x1, y2);
		GL11.glVertex2d(x2, y2);
		GL11.glVertex2d(x2, y1);
		GL11.glVertex2d(x1, y1);
		GL11.glEnd();
		if (texture) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
		if (!blend) {
			GL11.glDisable(GL11.GL_BLEND);
		}
	}

	/** The rectangle from (x1,y1) to (x2,y2), filled with the colour given as red, green, blue, alpha from 0 to 1. */
	public static void fillRectTinted(double x1, double y1, double x2, double y2, double red, double green, double blue, double alpha) {
		drawRect(x1, y1, x2, y2, new Color((float) red, (float) green, (float) blue, (float) alpha));
	}

	/** The element's bounds, filled. */
	public static void fillRect(Color color, Element e) {
		drawRect(e.getX(), e.getY(), e.getX() + e.getWidth(), e.getY() + e.getHeight(), color);
	}

	/**
	 * A frame of the given width just outside the element on the listed sides: 0 left, 1 top, 2 right,
	 * 3 bottom, 4 all four.
	 */
	public static void drawCorners(Color color, double width, Element e, Integer[] sides) {
		double x1 = e.getX();
		double y1 = e.getY();
		double x2 = x1 + e.getWidth();
		double y2 = y1 + e.getHeight();
		for (Integer side : sides) {
			if (side == 0 || side == 4) {
				drawRect(x1 - width, y1, x1, y2, color);
			}
			if (side == 1 || side == 4) {
				drawRect(x1 - width, y1 - width, x2 + width, y1, color);
			}
			if (side == 2 || side == 4) {
				drawRect(x2, y1, x2 + width, y2, color);
			}
			if (side == 3 || side == 4) {
				drawRect(x1 - width, y2, x2 + width, y2 + width, color);
			}
		}
	}

	/** The GUI scale: window pixels per GUI pixel. */
	public static int getScale() {
		return GameClient.getResolution().getScaleFactor();
	}

	/** The mouse in GUI coordinates, y down from the top of the window. */
	public static IntPair getMousePosition() {
		int scale = getScale();
		return new IntPair(Mouse.getX() / scale, (Display.getHeight() - Mouse.getY() - 1) / scale);
	}

	/** Draws only inside the rectangle (GUI coordinates) until endScissor. */
	public static void startScissor(double x, double y, double width, double height) {
		int scale = getScale();
		GL11.glEnable(GL11.GL_SCISSOR_TEST);
		GL11.glScissor((int) (x * scale), (int) (Display.getHeight() - (y + height) * scale),
				(int) Math.max(0, width * scale), (int) Math.max(0, height * scale));
	}

	public static void endScissor() {
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
	}
}
