package app.linkage;

/**
 * The client's own settings module: whether the start overlay (CountdownOverlay) shows, and the
 * held state of its key, which refresh (once a tick) keeps in `sprinting` through StateSync.
 */
public class SettingsController extends Module3 {
	static boolean sprinting;
	final KeyBinding2 keys = this;
	final BooleanSetting showOverlay = BooleanSetting.createSimple(this, "Show overlay", true);
	private final StateSync sync = new StateSync(this);

	public SettingsController() {
		super("Settings", -1, Category.MISC);
		addSettings(showOverlay);
	}

	public void refresh() {
		sync.handle(showOverlay.getContext());
	}
}
