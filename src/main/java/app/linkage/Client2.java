package app.linkage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.input.Keyboard;

/**
 * The GUI module: its key (Right Shift) opens and closes the click GUI as the game's current screen. It
 * holds the window registry: every window of the click GUI, created once, which the open GUI draws and
 * hands the input to, and whose pinned windows draw as the HUD while the GUI is closed.
 */
public class Client2 extends Module3 {
	public static Client2 instance;
	// the click GUI is open
	public static boolean enabled;
	// what draws on top of the windows: the tooltips and the windows registered for this frame
	public static final Overlay overlay = new Overlay();

	private final List<FloatingWindow> windows = new ArrayList<>();
	private boolean created;

	public final DoubleSetting rainbowSpeed = DoubleSetting.create(this, "Rainbow speed", "Rainbow speed", "Hue step of rainbow colours", 0.0D, 0.005D, 0.05D);
	public final BooleanSetting allowMultiple = BooleanSetting.createSimple(this, "Key combinations", false);

	private FollowPanel followPanel;
	private FloatingWindow activeWindow;

	public Client2() {
		super("Click GUI", 54, -1, Category.DEFAULT, "Opens the click GUI");
		instance = this;
		addSettings(rainbowSpeed, allowMultiple);
	}

	/** The window registry, created on first use once the modules are registered. */
	public static List<FloatingWindow> getWindows() {
		return instance.windows();
	}

	private List<FloatingWindow> windows() {
		if (!created) {
			created = true;
			createWindows();
		}
		return windows;
	}

	private void createWindows() {
		// the HUD windows first, stacked down the left edge; the search bar's HUD drop-down lists them
		windows.add(new StyleWindow());
		FloatingWindow[] hud = { new PlayerListHud(), new ArmorDisplay(), new InfoBox(), new CpsHud(), new HudBackdrop() };
		double y = 30.0D;
		for (FloatingWindow window : hud) {
			window.setY(y);
			window.setX(2.0D);
			y += window.getHeight() + 24.0D;
			windows.add(window);
		}
		for (Category category : Category.values()) {
			if (category == Category.ALL || category == Category.NONE) {
				continue;
			}
			ChartLayout column = new ChartLayout(category);
			for (Module3 module : App.instance.getRegistry().getModules()) {
				if (module.getCategory() == category) {
					column.addItem(module);
				}
			}
			column.layoutItems();
			windows.add(column);
		}
		ResearchPanel browser = new ResearchPanel();
		windows.add(browser);
		windows.add(browser.subPanel);
		SearchPanel search = new SearchPanel();
		windows.add(search);
		windows.addAll(search.getPanels());
		windows.add(new ThemePanel());
		windows.add(new ScrollPanel2());
		windows.add(new ChatOverlay());
		windows.add(new Controller());
		windows.add(new ScrollPanel());
		windows.add(new ScenePanel());
		windows.add(new SizedPanel());
		windows.add(new BookmarkPanel());
		windows.add(new FormPanel());
		followPanel = new FollowPanel();
		windows.add(followPanel);
		for (FloatingWindow window : windows) {
			window.initSettings();
		}
		// the first placement is the arrange button's
		new FlowLayout(null, this).onChange(0, 0, 0);
	}

	/** At the client's start, once every module is registered: the windows are made. */
	@Override
	public void start() {
		super.start();
		windows();
	}

	/** The click GUI is open: the windows' settings follow it. */
	public boolean getState() {
		return enabled;
	}

	/** The list-setting flyout. */
	public FollowPanel getScreen() {
		windows();
		return followPanel;
	}

	/** The window under the mouse that is drawn on top; only its widgets answer the mouse. */
	public FloatingWindow getActiveWindow() {
		return activeWindow;
	}

	public static void showTooltip(TextLabel2 tooltip) {
		overlay.tooltips.add(tooltip);
	}

	public static void hideTooltip(TextLabel2 tooltip) {
		overlay.tooltips.remove(tooltip);
	}

	@Override
	public void onEnable() {
		enabled = true;
		GameClient.displayScreen(new ClickScreen());
	}

	@Override
	public void onDisable() {
		enabled = false;
		// the search bar's drop-downs fold while the GUI is closed
		for (FloatingWindow window : windows()) {
			if (window instanceof LabeledPanel) {
				window.getSettings().update(false);
			}
		}
		if (GameClient.getCurrentScreen().getHandle() instanceof ClickScreen) {
			GameClient.displayScreen(null);
		}
	}

	/** Each frame in game: the pinned windows draw as the HUD while the click GUI is closed. */
	public void renderHud() {
		if (enabled) {
			return;
		}
		for (FloatingWindow window : new ArrayList<>(windows())) {
			if (window.isPinned()) {
				window.update();
				window.draw(true);
			}
		}
	}

	private void findActiveWindow() {
		IntPair mouse = RectRenderer.getMousePosition();
		activeWindow = null;
		for (FloatingWindow window : windows()) {
			if (window.isVisible() && window.containsPoint(mouse.first, mouse.second)) {
				activeWindow = window;
			}
		}
	}

	/** The click GUI: the game's current screen while the module is enabled. */
	public class ClickScreen extends GameScreen {

		public ClickScreen() {
			super(null);
		}

		@Override
		public void drawScreen(int mouseX, int mouseY, float partialTicks) {
			findActiveWindow();
			overlay.registered.clear();
			List<FloatingWindow> shown = new ArrayList<>(windows());
			for (FloatingWindow window : shown) {
				if (window.isVisible()) {
					window.update();
				}
			}
			for (FloatingWindow window : shown) {
				if (window.isVisible()) {
					window.draw(false);
				}
			}
			overlay.draw();
		}

		@Override
		public boolean onMouseClicked(int mouseX, int mouseY, int button) {
			findActiveWindow();
			for (Element element : overlay.registered) {
				if (element.onMouseClicked(mouseX, mouseY, button)) {
					return true;
				}
			}
			// the window under the mouse comes to the front
			if (activeWindow != null) {
				windows.remove(activeWindow);
				windows.add(activeWindow);
			}
			for (int i = windows.size() - 1; i >= 0; i--) {
				FloatingWindow window = windows.get(i);
				if (window.isVisible() && window.onMouseClicked(mouseX, mouseY, button)) {
					// the fields in the other windows lose the focus, as a widget's other children do
					windows.stream().filter(other -> other != window).forEach(this::unfocus);
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onKeyTyped(char typedChar, int keyCode) {
			// Ctrl+F: the fields lose the focus, and the search bar's field takes it as it draws
			if (keyCode == Keyboard.KEY_F && Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
				windows.forEach(this::unfocus);
			}
			for (int i = windows.size() - 1; i >= 0; i--) {
				FloatingWindow window = windows.get(i);
				if (window.isVisible() && window.onKeyTyped(typedChar, keyCode)) {
					return true;
				}
			}
			// Escape or the module's own key closes the GUI
			if (keyCode == Keyboard.KEY_ESCAPE || getKeyCodes().contains(keyCode)) {
				setEnabled(false);
				return true;
			}
			return false;
		}

		private void unfocus(Element element) {
			if (element instanceof Toggleable2) {
				((Toggleable2) element).setFocused(false);
			}
			if (element instanceof Container6) {
				((Container6) element).getChildren().forEach(this::unfocus);
			}
		}

		@Override
		public void onClosed() {
			if (Client2.this.isEnabled()) {
				setEnabled(false);
			}
		}
	}

	/** Draws on top of the windows: the tooltips, and takes the clicks first for the windows registered this frame. */
	public static class Overlay {
		final Set<TextLabel2> tooltips = new LinkedHashSet<>();
		final List<Element> registered = new ArrayList<>();

		public void register(Element element) {
			if (!registered.contains(element)) {
				registered.add(element);
			}
		}

		void draw() {
			for (TextLabel2 tooltip : new ArrayList<>(tooltips)) {
				tooltip.draw(false);
			}
		}
	}
}
