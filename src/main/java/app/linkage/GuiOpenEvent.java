package app.linkage;

/**
 * Dispatched to the client's handlers when a screen is to be opened, with the dispatcher it came from.
 */
public class GuiOpenEvent {
	private final DelegatingAction source;

	public GuiOpenEvent(DelegatingAction source) {
		this.source = source;
	}
}
