package app.linkage;

import java.util.Comparator;

/**
 * Ranks pickaxe stacks: by the dig speed of the item, then by the durability left. A higher stack sorts later; InventorySorter reverses the sorted slots and takes the first.
 * It is built with the sorter it serves, as an inner comparator of it, and keeps no state of its own.
 */
public class PickaxeComparator implements Comparator<InventorySlot> {

	public PickaxeComparator(InventorySorter sorter) {
	}

	@Override
	public int compare(InventorySlot a, InventorySlot b) {
		ItemStack x = a.getStack();
		ItemStack y = b.getStack();
		int bySpeed = Float.compare(x.getItem().getDigSpeed(), y.getItem().getDigSpeed());
		return bySpeed != 0 ? bySpeed : Integer.compare(x.getItem().getMaxDamage() - x.getMetadata(), y.getItem().getMaxDamage() - y.getMetadata());
	}
}
