package app.linkage;

import java.awt.Color;
import java.awt.Insets;

// The HUD drop-down of the search bar: one switch per HUD window, which shows or hides it.
public class CpsSettingsModule extends LabeledPanel {

	public CpsSettingsModule() {
		super("HUD", 52, 20);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 0, 0, 0)));
		Client2 client = App.instance.getRegistry().getModule(Client2.class);
		for (FloatingWindow window : Client2.getWindows()) {
			if (window instanceof FloatingWindow2 || window instanceof PlayerListHud) {
				window.initSettings();
				addContent(new HudSwitch(window));
			}
		}
		initSettings();
		getContent().addTickListener(new ActionListener(this, client));
		setWidth(60.0D);
		setEnabled(true);
	}

	// a switch that shows or hides one HUD window; lit while the window shows
	static class HudSwitch extends LabelPanel {
		private final FloatingWindow window;

		HudSwitch(FloatingWindow window) {
			super(window.getTitle(), true);
			this.window = window;
			setHeight(12.0D);
			setWidth(60.0D);
			setAction(new CompletionListener(window.getSettings()));
		}

		@Override
		public void draw(boolean hud) {
			setBorderColor(window.isVisible() ? new Color(60, 120, 60) : new Color(45, 45, 45));
			super.draw(hud);
		}
	}
}
