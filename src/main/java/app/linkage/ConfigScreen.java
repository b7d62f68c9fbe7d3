package app.linkage;

import java.awt.Insets;

/**
 * The config screen's list editor: a text field for a name and an add button (CommandDispatcher)
 * that puts the name in the registry's entries. A name that is there already is refused with a
 * message under the field, which goes again after a few seconds.
 */
public class ConfigScreen extends Container {
	private static final long MESSAGE_TIME = 3000L;
	private final Button input = new Button();
	private final TextLabel2 message = new TextLabel2("", Font2.DEFAULT, 0.75D, false);
	private final Timer timer = new Timer();

	public ConfigScreen(Registry registry) {
		super(false);
		setLayout(new GridLayout(0.0D, 1.0D, 3, 1, new Insets(0, 0, 0, 0)));
		input.setHeight(10.0D);
		addChild(input);
		LabelPanel add = new LabelPanel("+", true);
		add.setHeight(10.0D);
		add.setAction(new CommandDispatcher(this, input, registry));
		addChild(add);
		message.setHeight(8.0D);
		addChild(message);
	}

	static Timer getTimer(ConfigScreen screen) {
		return screen.timer;
	}

	static TextLabel2 getTextField(ConfigScreen screen) {
		return screen.message;
	}

	@Override
	public void update() {
		super.update();
		if (timer.hasElapsed(MESSAGE_TIME)) {
			message.setText("");
		}
	}
}
