package app.linkage;

/**
 * The name an item is shown with.
 */
public class DisplayNameEvent extends Event {
	private final ItemStack item;
	private final String displayName;

	public DisplayNameEvent(ItemStack item, String displayName) {
		this.item = item;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
