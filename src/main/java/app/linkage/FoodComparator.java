package app.linkage;

import java.util.Comparator;

/**
 * Ranks food stacks: by the hunger the item restores, then by the stack's count. A higher stack sorts later; InventorySorter reverses the sorted slots and takes the first.
 * It is built with the sorter it serves, as an inner comparator of it, and keeps no state of its own.
 */
public class FoodComparator implements Comparator<InventorySlot> {

	public FoodComparator(InventorySorter sorter) {
	}

	@Override
	public int compare(InventorySlot a, InventorySlot b) {
		ItemStack x = a.getStack();
		ItemStack y = b.getStack();
		int byFood = Integer.compare(x.getItem().getFoodValue(), y.getItem().getFoodValue());
		return byFood != 0 ? byFood : Integer.compare(x.getCount(), y.getCount());
	}
}
