package app.linkage;

/**
 * Which held or hotbar items the modules act on: a potion stack only when it is thrown (the splash bit of its
 * metadata), a block item only when the block it places is solid.
 */
public final class SlotFilter {
	private static final int SPLASH_BIT = 16384;

	private SlotFilter() {
	}

	public static boolean matches(ItemStack stack) {
		return (stack.getMetadata() & SPLASH_BIT) != 0;
	}

	public static boolean matches(BaseHandle item) {
		return item.getBlock().isSolid();
	}
}
