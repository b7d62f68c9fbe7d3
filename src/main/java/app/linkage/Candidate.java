package app.linkage;

/**
 * A hotbar slot picked for use, with the stack it held when it was picked.
 */
public class Candidate {
	private final int slot;
	private final ItemStack stack;

	public Candidate(int slot, ItemStack stack) {
		this.slot = slot;
		this.stack = stack;
	}

	public int getSlot() {
		return slot;
	}

	public ItemStack getStack() {
		return stack;
	}
}
