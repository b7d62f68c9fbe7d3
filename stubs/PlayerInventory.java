// Stand-in for the game: a player's stacks (the 36 of the main inventory, the first 9 the hotbar, or the 4
// armour pieces), the selected hotbar slot and the stack held on the cursor in an inventory window.
package app.linkage;

public class PlayerInventory {

	private final Object[] items;
	private int selectedSlot;
	Object cursor;

	public PlayerInventory(int size) {
		this.items = new Object[size];
	}

	public Object[] getItems() {
		return items;
	}

	public ItemStack getStack(int slot) {
		return new ItemStack(items[slot]);
	}

	public int getSelectedSlot() {
		return selectedSlot;
	}

	public void setSelectedSlot(int slot) {
		if (slot >= 0 && slot < 9) {
			selectedSlot = slot;
		}
	}

	// the stack goes to the first empty slot; false when there is none
	public boolean add(Object stack) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				items[i] = stack;
				return true;
			}
		}
		return false;
	}
}
