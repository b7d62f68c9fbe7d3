package app.linkage;

/**
 * This event handler fires an update event whenever the wrapped event belongs
 * to the current client (see {@link GameClient#getCurrent}).
 */
public class MouseButtonHandler extends NamedBase {

	public MouseButtonHandler() {
		super(Items.MOUSE_BUTTON_TARGET, (GameVersion.getMajorVersion() == 13 ? 3 : 0));
	}

	public void handle(Object eventObject) {
		ButtonEventWrapper event = new ButtonEventWrapper(eventObject);
		// Events from other clients are ignored.
		if (event.getClient().equals(GameClient.getCurrent())) {
			UpdateEvent generated; 
			// Any button state other than pressed is reported as a release.
			if(event.getButton().equals(ButtonState.pressed())) {
				generated = new UpdateEvent(event.getClient(),EventType.PRESSED);
			}else{
				generated = new UpdateEvent(event.getClient(),EventType.RELEASED);
			}

			generated.fire();
		}
	}
}
