/*
 * Routes an item's name through a DisplayNameEvent and stores whatever name comes back.
 */
package app.linkage;

public class ItemRenameHandler extends NamedBase {

	public ItemRenameHandler() {
		super(Strings.get(2159), 0);
	}

	public void handle(Object eventObject) {
		ItemNameWrapper event = new ItemNameWrapper(eventObject);
		DisplayNameEvent visualEvent = new DisplayNameEvent(event.getItem(), event.getName());
		visualEvent.fire();
		// Must follow fire() so that listener changes are kept.
		event.setName(visualEvent.getDisplayName());
	}
}
