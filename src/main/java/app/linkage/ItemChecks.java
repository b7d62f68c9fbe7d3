package app.linkage;

/**
 * Which stacks InventorySorter2 brings into the hotbar: healing food always, thrown healing potions too when
 * the mode takes them.
 */
public final class ItemChecks {

	private ItemChecks() {
	}

	public static boolean matches(ItemStack stack, boolean withPotions) {
		Object item = stack.getItem().getHandle();
		if (TypeConstants.mainItemType.isInstance(item)) {
			return true;
		}
		return withPotions && TypeConstants.effectItemType.isInstance(item) && SlotFilter.matches(stack);
	}
}
