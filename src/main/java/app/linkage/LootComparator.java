package app.linkage;

import java.util.Comparator;

/**
 * Ranks loot stacks: by the stack's count. A higher stack sorts later; InventorySorter reverses the sorted slots and takes the first.
 * It is built with the sorter it serves, as an inner comparator of it, and keeps no state of its own.
 */
public class LootComparator implements Comparator<InventorySlot> {

	public LootComparator(InventorySorter sorter) {
	}

	@Override
	public int compare(InventorySlot a, InventorySlot b) {
		ItemStack x = a.getStack();
		ItemStack y = b.getStack();
		return Integer.compare(x.getCount(), y.getCount());
	}
}
