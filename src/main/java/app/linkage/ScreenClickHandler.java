/*
 * Wraps each raw event and fires a ScreenEvent carrying the wrapper and its screen.
 */
package app.linkage;

public class ScreenClickHandler extends NamedBase {

	public ScreenClickHandler() {
		super(Strings.get(1278), 0);
	}

	public void handle(Object event) {
		ScreenEventWrapper wrapper = new ScreenEventWrapper(event);
		new ScreenEvent(wrapper, wrapper.getScreen()).fire();
	}
}
