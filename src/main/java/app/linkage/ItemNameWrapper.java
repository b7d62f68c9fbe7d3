package app.linkage;

/**
 * The client's view of the game's event for an item's shown name: the item and its name, which
 * the client may change.
 */
public class ItemNameWrapper {
	private final HostItemNameEvent event;

	public ItemNameWrapper(Object event) {
		this.event = (HostItemNameEvent) event;
	}

	public ItemStack getItem() {
		return event.getItem();
	}

	public String getName() {
		return event.getName();
	}

	public void setName(String name) {
		event.setName(name);
	}
}
