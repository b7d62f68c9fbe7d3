// Stand-in for the game: one slot of an inventory window, over a place in an inventory.
package app.linkage;

public class InventorySlot {

	private final Object[] items;
	private final int place;
	private final int index;

	public InventorySlot(Object[] items, int place, int index) {
		this.items = items;
		this.place = place;
		this.index = index;
	}

	// the slot's number in its window
	public int getIndex() {
		return index;
	}

	public ItemStack getStack() {
		return new ItemStack(items[place]);
	}

	public boolean hasStack() {
		return !getStack().isEmpty();
	}

	Object get() {
		return items[place];
	}

	void set(Object stack) {
		items[place] = stack;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof InventorySlot && ((InventorySlot) other).items == items && ((InventorySlot) other).place == place;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(items) * 31 + place;
	}
}
