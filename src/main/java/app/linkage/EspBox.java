package app.linkage;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

// An entity's bounding box, taken in the world pass and projected to window coordinates (y from the
// bottom) through the GL matrices of that moment, for the 2-D pass to outline.
public class EspBox {
	private final PropertyHandle entity;
	private final Color color;
	private double minX = Double.MAX_VALUE;
	private double minY = Double.MAX_VALUE;
	private double maxX = -Double.MAX_VALUE;
	private double maxY = -Double.MAX_VALUE;
	private boolean valid = true;

	public EspBox(EntityBoxEsp esp, double x, double y, double z, MatrixRef box, PropertyHandle entity, Color color) {
		this.entity = entity;
		this.color = color;
		FloatBuffer modelView = BufferUtils.createFloatBuffer(16);
		FloatBuffer projection = BufferUtils.createFloatBuffer(16);
		IntBuffer viewport = BufferUtils.createIntBuffer(16);
		GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, modelView);
		GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
		GL11.glGetInteger(GL11.GL_VIEWPORT, viewport);
		FloatBuffer window = BufferUtils.createFloatBuffer(3);
		double[] xs = { x + box.getDeterminant(), x + box.getInverse() };
		double[] ys = { y + box.getTrace(), y + box.getLength() };
		double[] zs = { z + box.getNorm(), z + box.getAngle() };
		for (double cornerX : xs) {
			for (double cornerY : ys) {
				for (double cornerZ : zs) {
					window.clear();
					if (!GLU.gluProject((float)cornerX, (float)cornerY, (float)cornerZ, modelView, projection, viewport, window) || window.get(2) < 0.0F || window.get(2) >= 1.0F) {
						this.valid = false;
						continue;
					}
					this.minX = Math.min(this.minX, window.get(0));
					this.maxX = Math.max(this.maxX, window.get(0));
					this.minY = Math.min(this.minY, window.get(1));
					this.maxY = Math.max(this.maxY, window.get(1));
				}
			}
		}
	}

	// every corner lies in front of the viewer
	public static boolean isValid(EspBox box) {
		return box.valid;
	}

	public static double getMinX(EspBox box) {
		return box.minX;
	}

	public static double getMaxX(EspBox box) {
		return box.maxX;
	}

	public static double getMinY(EspBox box) {
		return box.minY;
	}

	public static double getMaxY(EspBox box) {
		return box.maxY;
	}

	public static Color getColor(EspBox box) {
		return box.color;
	}

	public static PropertyHandle getEntity(EspBox box) {
		return box.entity;
	}
}
