// Stand-in for the game: a container of an inventory window: its window id and its slots.
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	private final int windowId;
	private final List<InventorySlot> slots = new ArrayList<>();

	public Inventory(int windowId) {
		this.windowId = windowId;
	}

	// the player's own window (id 0): 0-4 crafting, 5-8 armour (head first), 9-35 the main inventory, 36-44 the hotbar
	public static Inventory of(GameEntity.Local player) {
		Inventory inventory = new Inventory(0);
		for (int i = 0; i < 5; i++) {
			inventory.add(player.crafting, i);
		}
		for (int i = 3; i >= 0; i--) {
			inventory.add(player.armor.getItems(), i);
		}
		for (int i = 9; i < 36; i++) {
			inventory.add(player.inventory.getItems(), i);
		}
		for (int i = 0; i < 9; i++) {
			inventory.add(player.inventory.getItems(), i);
		}
		return inventory;
	}

	// the next slot shows items[index]
	public void add(Object[] items, int index) {
		slots.add(new InventorySlot(items, index, slots.size()));
	}

	public int getWindowId() {
		return windowId;
	}

	public List<InventorySlot> getSlots() {
		return slots;
	}

	public InventorySlot getSlot(int index) {
		return slots.get(index);
	}
}
