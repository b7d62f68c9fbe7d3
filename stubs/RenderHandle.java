// Stand-in for the game's item renderer (the host game can't be had): it draws an item stack as a plain
// 16x16 box with GL11, its colour made from the item's number, and the overlay as a count bar under it.
package app.linkage;

import org.lwjgl.opengl.GL11;

public class RenderHandle {
	private float direction;

	// the z level the items are drawn at
	public float getDirection() {
		return direction;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	public void renderItem(int screenWidth, int screenHeight, ItemStack stack, int x, int y) {
		if (stack == null || stack.isEmpty()) {
			return;
		}
		int rgb = stack.getItem().indexOfSelf() * 0x5F3A91;
		fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
	}

	public void renderItem(Object font, Object textures, ItemStack stack, int x, int y) {
		renderItem(0, 0, stack, x, y);
	}

	// the stack's count, as a bar whose length is the count against the stack size
	public void renderItemOverlay(int screenWidth, int screenHeight, ItemStack stack, int x, int y) {
		if (stack == null || stack.isEmpty() || stack.getMaxCount() <= 1) {
			return;
		}
		fill(x + 1, y + 14, x + 1 + 14 * stack.getCount() / stack.getMaxCount(), y + 16, 0xFFFFFFFF);
	}

	private void fill(double left, double top, double right, double bottom, int color) {
		boolean texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4ub((byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) (color >>> 24));
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(left, top);
		GL11.glVertex2d(left, bottom);
		GL11.glVertex2d(right, bottom);
		GL11.glVertex2d(right, top);
		GL11.glEnd();
		if (texture) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
	}
}
