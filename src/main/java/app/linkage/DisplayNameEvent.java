package app.linkage;

/**
 * The name an item is shown with; modules may change it.
 */
public class DisplayNameEvent extends Event {
	private final ItemStack item;
	private String displayName;

	public DisplayNameEvent(ItemStack item, String displayName) {
		this.item = item;
		this.displayName = displayName;
	}

	public ItemStack getItem() {
		return item;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
