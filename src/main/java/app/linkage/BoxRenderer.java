package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

// Draws boxes and name tags in the world pass, relative to the viewer's render position.
public class BoxRenderer {
	public static void drawBox(double renderX, double renderY, double renderZ, RenderBox box, Color color) {
		double x1 = box.minX - renderX;
		double y1 = box.minY - renderY;
		double z1 = box.minZ - renderZ;
		double x2 = box.maxX - renderX;
		double y2 = box.maxY - renderY;
		double z2 = box.maxZ - renderZ;
		RectRenderer.setColor(color.getRGB());
		GL11.glBegin(GL11.GL_QUADS);
		quad(x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2);
		quad(x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1);
		quad(x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1);
		quad(x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2);
		quad(x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1);
		quad(x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2);
		GL11.glEnd();
		RectRenderer.setColor(box.lineColor);
		GL11.glBegin(GL11.GL_LINE_LOOP);
		GL11.glVertex3d(x1, y1, z1);
		GL11.glVertex3d(x2, y1, z1);
		GL11.glVertex3d(x2, y1, z2);
		GL11.glVertex3d(x1, y1, z2);
		GL11.glEnd();
		GL11.glBegin(GL11.GL_LINE_LOOP);
		GL11.glVertex3d(x1, y2, z1);
		GL11.glVertex3d(x2, y2, z1);
		GL11.glVertex3d(x2, y2, z2);
		GL11.glVertex3d(x1, y2, z2);
		GL11.glEnd();
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(x1, y1, z1);
		GL11.glVertex3d(x1, y2, z1);
		GL11.glVertex3d(x2, y1, z1);
		GL11.glVertex3d(x2, y2, z1);
		GL11.glVertex3d(x2, y1, z2);
		GL11.glVertex3d(x2, y2, z2);
		GL11.glVertex3d(x1, y1, z2);
		GL11.glVertex3d(x1, y2, z2);
		GL11.glEnd();
	}

	// the found block's box: edges in the entry's colour, faces in it with a light alpha
	public static void render(TracerTarget target, double renderX, double renderY, double renderZ) {
		Color faces = new Color(target.color & 0xFFFFFF | 0x40000000, true);
		drawBox(renderX, renderY, renderZ, new RenderBox(target.x + 0.5, target.y, target.z + 0.5, target.color | 0xFF000000, faces), faces);
	}

	// a tag facing the viewer at (x, y + height, z), growing with the distance so that it stays readable
	public static void drawNameTag(String text, double x, double y, double z, double scale, double distance, int textColor, Color background, double height) {
		FontRenderer font = GameClient.getFontRenderer();
		Camera camera = GameClient.getCamera();
		double size = 0.016666668 * scale * Math.max(1.0, distance / 8.0);
		double width = font.getStringWidth(text) / 2;
		GL11.glPushMatrix();
		GL11.glTranslated(x, y + height, z);
		GL11.glRotatef(-camera.getYaw(), 0.0F, 1.0F, 0.0F);
		GL11.glRotatef(camera.getPitch(), 1.0F, 0.0F, 0.0F);
		GL11.glScaled(-size, -size, size);
		RectRenderer.setColor(background.getRGB());
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(-width - 2, -2);
		GL11.glVertex2d(-width - 2, font.getStringHeight(text));
		GL11.glVertex2d(width + 2, font.getStringHeight(text));
		GL11.glVertex2d(width + 2, -2);
		GL11.glEnd();
		font.drawString(text, -width, 0, textColor);
		GL11.glPopMatrix();
	}

	private static void quad(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double dx, double dy, double dz) {
		GL11.glVertex3d(ax, ay, az);
		GL11.glVertex3d(bx, by, bz);
		GL11.glVertex3d(cx, cy, cz);
		GL11.glVertex3d(dx, dy, dz);
	}
}
