// Stand-in for the game: its event for the name an item stack is shown with, posted to the hooks before the
// name is drawn; a hook may change the name.
package app.linkage;

public class HostItemNameEvent {
	private final ItemStack item;
	private String name;

	public HostItemNameEvent(ItemStack item, String name) {
		this.item = item;
		this.name = name;
	}

	public ItemStack getItem() {
		return item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
