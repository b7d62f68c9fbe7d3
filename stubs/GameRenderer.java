// Stand-in for the game's world renderer, drawing with plain GL11: the camera's projection and view for
// drawing in the world (positions relative to the camera), the lightmap's texture unit, the line width; and
// the world itself at its simplest: the ground around the player and each entity as a box.
package app.linkage;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.util.glu.GLU;

public class GameRenderer {

	private float lineWidth = 1.0F;

	// the projection and view of the camera (at the frame's partial ticks), for drawing at positions relative to it
	public void beginRender(double pass) {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GLU.gluPerspective(70.0F, Display.getWidth() / (float) Math.max(1, Display.getHeight()), 0.05F, 256.0F);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		Camera camera = GameClient.getCamera();
		// the eye sits a little behind the view's point, so lines from the eyes show
		GL11.glTranslatef(0.0F, 0.0F, -0.1F);
		GL11.glRotatef(camera.getPitch(), 1.0F, 0.0F, 0.0F);
		GL11.glRotatef(camera.getYaw() + 180.0F, 0.0F, 1.0F, 0.0F);
		GL11.glTranslated(0.0, -GameClient.getPlayer().getEyeHeight(), 0.0);
	}

	public void endRender(double pass) {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
	}

	public void disableLightmap(double partialTicks) {
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}

	public void enableLightmap(double partialTicks) {
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}

	public void setLineWidth(double width) {
		lineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
		GL11.glLineWidth((float) width);
	}

	// the width from before the last setLineWidth comes back
	public void restoreLineWidth(double width) {
		GL11.glLineWidth(lineWidth);
	}

	// the frame's world: the ground around the player (blue where it is water, none past its edge), then every entity
	// as a box in its kind's colour
	public void renderWorld(float partialTicks) {
		beginRender(partialTicks);
		Camera camera = GameClient.getCamera();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glBegin(GL11.GL_QUADS);
		int baseX = (int) Math.floor(camera.getX()), baseZ = (int) Math.floor(camera.getZ());
		for (int x = baseX - 24; x < baseX + 24; x++) {
			for (int z = baseZ - 24; z < baseZ + 24; z++) {
				Object top = GameClient.getWorld().getBlockAt(x, 63, z).getHandle();
				if (top == GameBlock.AIR) {
					continue;
				}
				float shade = ((x + z) & 1) == 0 ? 0.42F : 0.38F;
				GL11.glColor3f(shade * 0.6F, shade + 0.1F, top == GameBlock.WATER ? 0.9F : shade * 0.5F);
				double y = 64 - camera.getY();
				GL11.glVertex3d(x - camera.getX(), y, z - camera.getZ());
				GL11.glVertex3d(x - camera.getX(), y, z + 1 - camera.getZ());
				GL11.glVertex3d(x + 1 - camera.getX(), y, z + 1 - camera.getZ());
				GL11.glVertex3d(x + 1 - camera.getX(), y, z - camera.getZ());
			}
		}
		GL11.glEnd();
		for (Object o : GameClient.getWorld().getLoadedEntities()) {
			GameEntity entity = (GameEntity) o;
			if (entity instanceof GameEntity.Local || entity.invisible) {
				continue;
			}
			float[] color = entity instanceof GameEntity.Player ? new float[] {0.2F, 0.3F, 0.9F} : entity instanceof GameEntity.Monster
					? new float[] {0.2F, 0.6F, 0.2F} : entity instanceof GameEntity.Animal ? new float[] {0.9F, 0.7F, 0.6F}
					: entity instanceof GameEntity.Dropped ? new float[] {0.9F, 0.9F, 0.2F} : new float[] {0.5F, 0.35F, 0.2F};
			GL11.glColor3f(color[0], color[1], color[2]);
			double x = entity.prevX + (entity.x - entity.prevX) * partialTicks - camera.getX();
			double y = entity.prevY + (entity.y - entity.prevY) * partialTicks - camera.getY();
			double z = entity.prevZ + (entity.z - entity.prevZ) * partialTicks - camera.getZ();
			drawBox(x - entity.width / 2, y, z - entity.width / 2, x + entity.width / 2, y + entity.height, z + entity.width / 2);
		}
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		endRender(partialTicks);
	}

	private static void drawBox(double x0, double y0, double z0, double x1, double y1, double z1) {
		GL11.glBegin(GL11.GL_QUADS);
		double[][] faces = {
			{x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0}, {x0, y0, z1, x0, y1, z1, x1, y1, z1, x1, y0, z1},
			{x0, y0, z0, x0, y1, z0, x0, y1, z1, x0, y0, z1}, {x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0},
			{x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1}, {x0, y0, z0, x0, y0, z1, x1, y0, z1, x1, y0, z0}};
		for (double[] face : faces) {
			for (int i = 0; i < 12; i += 3) {
				GL11.glVertex3d(face[i], face[i + 1], face[i + 2]);
			}
		}
		GL11.glEnd();
	}
}
