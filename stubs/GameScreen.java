// Stand-in for the game: its screens. The game shows at most one; a window screen holds a container's slots.
package app.linkage;

import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class GameScreen {

	public final Inventory container;

	public GameScreen() {
		this(null);
	}

	public GameScreen(Inventory container) {
		this.container = container;
	}

	// draws the screen over the world; a window screen draws its slots, 18 units apart, each stack as a box
	// with its count
	public void drawScreen(int mouseX, int mouseY, float partialTicks) {
		if (container == null) {
			return;
		}
		Resolution resolution = GameClient.getResolution();
		int left = resolution.getWidth() / 2 - 81, top = resolution.getHeight() / 2 - 84;
		List<InventorySlot> slots = container.getSlots();
		for (int i = 0; i < slots.size(); i++) {
			int x = left + i % 9 * 18, y = top + i / 9 * 18;
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glColor4f(0.55F, 0.55F, 0.55F, 1.0F);
			fill(x, y, x + 16, y + 16);
			ItemStack stack = slots.get(i).getStack();
			if (!stack.isEmpty()) {
				int hue = stack.getName().hashCode();
				GL11.glColor4f((hue >> 16 & 255) / 255.0F, (hue >> 8 & 255) / 255.0F, (hue & 255) / 255.0F, 1.0F);
				fill(x + 2, y + 2, x + 14, y + 14);
				if (stack.getCount() > 1) {
					GameClient.getFontRenderer().drawString(String.valueOf(stack.getCount()), x + 8, y + 9, -1, 0.5);
				}
			}
		}
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

	private static void fill(int x0, int y0, int x1, int y1) {
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2i(x0, y0);
		GL11.glVertex2i(x0, y1);
		GL11.glVertex2i(x1, y1);
		GL11.glVertex2i(x1, y0);
		GL11.glEnd();
	}

	// a click in the screen: true when the screen took it; a window screen clicks the slot under the mouse
	public boolean onMouseClicked(int x, int y, int button) {
		if (container == null) {
			return false;
		}
		Resolution resolution = GameClient.getResolution();
		int column = Math.floorDiv(x - (resolution.getWidth() / 2 - 81), 18), row = Math.floorDiv(y - (resolution.getHeight() / 2 - 84), 18);
		int slot = row * 9 + column;
		if (column < 0 || column > 8 || row < 0 || slot >= container.getSlots().size()) {
			return false;
		}
		GameClient.getInteractionManager().windowClick(container.getWindowId(), slot, button, 0, GameClient.getPlayer());
		return true;
	}

	// a typed key: true when the screen took it; Escape and the inventory key close the screen
	public boolean onKeyTyped(char c, int key) {
		if (key == Keyboard.KEY_ESCAPE || key == GameClient.getSettings().getInventoryKey().getKeyCode() && container != null) {
			GameClient.displayScreen(null);
			return true;
		}
		return false;
	}

	// the screen has been replaced or closed
	public void onClosed() {
	}

	// the player's own inventory window
	public static class InventoryWindow extends GameScreen {
		public InventoryWindow(GameEntity.Local player) {
			super(Inventory.of(player));
		}
	}

	// the game's pause menu
	public static class Pause extends GameScreen {
		public Pause() {
			super(null);
		}
	}
}
