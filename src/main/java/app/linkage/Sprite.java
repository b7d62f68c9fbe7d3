package app.linkage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

// An icon image uploaded once as a GL texture and drawn as a textured quad.
public class Sprite {
	private final int texture;

	public Sprite(InputStream in) throws IOException {
		BufferedImage image = ImageIO.read(in);
		if (image == null) {
			throw new IOException("not an image");
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
		for (int pixel : pixels) {
			buffer.put((byte)(pixel >> 16)).put((byte)(pixel >> 8)).put((byte)pixel).put((byte)(pixel >>> 24));
		}
		buffer.flip();
		this.texture = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.texture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
	}

	public static void draw(Sprite sprite, float x, float y, float width, float height) {
		drawGradient(sprite, x, y, width, height, null, null);
	}

	// top edge in the first colour, bottom edge in the second; null keeps the current colour
	public static void drawGradient(Sprite sprite, float x, float y, float width, float height, Color top, Color bottom) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, sprite.texture);
		GL11.glShadeModel(GL11.GL_SMOOTH);
		GL11.glBegin(GL11.GL_QUADS);
		if (top != null) {
			color(top);
		}
		GL11.glTexCoord2f(0.0F, 0.0F);
		GL11.glVertex2f(x, y);
		if (bottom != null) {
			color(bottom);
		}
		GL11.glTexCoord2f(0.0F, 1.0F);
		GL11.glVertex2f(x, y + height);
		GL11.glTexCoord2f(1.0F, 1.0F);
		GL11.glVertex2f(x + width, y + height);
		if (top != null) {
			color(top);
		}
		GL11.glTexCoord2f(1.0F, 0.0F);
		GL11.glVertex2f(x + width, y);
		GL11.glEnd();
		GL11.glShadeModel(GL11.GL_FLAT);
	}

	private static void color(Color color) {
		GL11.glColor4ub((byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)color.getAlpha());
	}
}
