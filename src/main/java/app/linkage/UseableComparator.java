package app.linkage;

import java.util.Comparator;

/**
 * Ranks usable tools (bows, rods): by the durability left. A higher stack sorts later; InventorySorter reverses the sorted slots and takes the first.
 * It is built with the sorter it serves, as an inner comparator of it, and keeps no state of its own.
 */
public class UseableComparator implements Comparator<InventorySlot> {

	public UseableComparator(InventorySorter sorter) {
	}

	@Override
	public int compare(InventorySlot a, InventorySlot b) {
		ItemStack x = a.getStack();
		ItemStack y = b.getStack();
		return Integer.compare(x.getItem().getMaxDamage() - x.getMetadata(), y.getItem().getMaxDamage() - y.getMetadata());
	}
}
