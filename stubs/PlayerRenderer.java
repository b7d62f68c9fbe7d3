// Stand-in for the game's player renderer (the host game can't be had), drawing with plain GL11: a player's
// model is a plain box in the current colour at a place relative to the camera, followed by its layers
// (the parts drawn over the body: here the head, a box on top); it draws while a world is loaded and the
// game runs.
package app.linkage;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class PlayerRenderer {

	public static final PlayerRenderer DEFAULT = new PlayerRenderer();

	private final List<Object> renderList = new ArrayList<>();

	public PlayerRenderer() {
		renderList.add("head");
	}

	public boolean isRendering() {
		return GameClient.getWorld().isPresent() && !GameClient.isPaused();
	}

	public List<Object> getRenderList() {
		return renderList;
	}

	public void restoreList(List<Object> list) {
		renderList.clear();
		renderList.addAll(list);
	}

	// the game's hook tells the client the model is about to be drawn (it may set the colour), then the body
	// from the feet at (x, y, z) turned by yaw, then each layer
	public void renderEntity(ValueProperty player, double x, double y, double z, float yaw, float partialTicks) {
		new EntityEvent(player).fire();
		double height = player.getHeight();
		double half = height / 6.0;
		GL11.glPushMatrix();
		GL11.glTranslated(x, y, z);
		GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
		box(-half, 0.0, -half, half, height * 0.75, half);
		for (int i = 0; i < renderList.size(); i++) {
			box(-half * 0.8, height * 0.75, -half * 0.8, half * 0.8, height, half * 0.8);
		}
		GL11.glPopMatrix();
	}

	private static void box(double x0, double y0, double z0, double x1, double y1, double z1) {
		double[][] faces = {
			{x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0}, {x0, y0, z1, x0, y1, z1, x1, y1, z1, x1, y0, z1},
			{x0, y0, z0, x0, y1, z0, x0, y1, z1, x0, y0, z1}, {x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0},
			{x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1}, {x0, y0, z0, x0, y0, z1, x1, y0, z1, x1, y0, z0}};
		GL11.glBegin(GL11.GL_QUADS);
		for (double[] face : faces) {
			for (int i = 0; i < 12; i += 3) {
				GL11.glVertex3d(face[i], face[i + 1], face[i + 2]);
			}
		}
		GL11.glEnd();
	}
}
