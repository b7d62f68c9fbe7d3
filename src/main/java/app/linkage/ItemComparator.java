package app.linkage;

import java.util.Comparator;

/**
 * Ranks weapon stacks: by the attack damage of the item, then by the durability left. A higher stack sorts later; InventorySorter reverses the sorted slots and takes the first.
 * It is built with the sorter it serves, as an inner comparator of it, and keeps no state of its own.
 */
public class ItemComparator implements Comparator<InventorySlot> {

	public ItemComparator(InventorySorter sorter) {
	}

	@Override
	public int compare(InventorySlot a, InventorySlot b) {
		ItemStack x = a.getStack();
		ItemStack y = b.getStack();
		int byDamage = Float.compare(x.getItem().getAttackDamage(), y.getItem().getAttackDamage());
		return byDamage != 0 ? byDamage : Integer.compare(x.getItem().getMaxDamage() - x.getMetadata(), y.getItem().getMaxDamage() - y.getMetadata());
	}
}
