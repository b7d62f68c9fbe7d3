package app.linkage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class App {

	public static App instance;
	/** The saved config: one JSON file in the game's working directory. */
	static File configFile = new File("config.json");
	private final ModuleManager2 registry = new ModuleManager2();
	private final DelegatingAction dispatcher = new DelegatingAction();
	/** Set when the game closes, so that the unload (ShutdownThread) stops the modules first. */
	public static volatile boolean closing;
	/** What this run has started: its threads and its bindings onto the game (SessionHolder.session). */
	final SessionHolder session = new SessionHolder();
	private final AppContext cache = new AppContext();
	private final ClientState state = new ClientState();
	private volatile boolean ready;

	public App() {
		instance = this;
		registry.registerModules();
		registry.startAll();
		loadConfig();
		new CountdownOverlay(dispatcher);
		session.bindAll();
		ready = true;
	}

	/** True once the client has started (modules registered, config loaded). */
	public boolean isReady() {
		return ready;
	}

	/** What the client keeps per host object. */
	public AppContext getCache() {
		return cache;
	}

	/** The game is closing: every enabled module runs its disable hook. */
	public void stopSession() {
		registry.stopAll();
	}

	/** What the client's hooks keep for this run. */
	public ClientState getState() {
		return state;
	}

	/** The game's font renderer, which the GUI draws its text with. */
	public FontRenderer getFontRenderer() {
		return GameClient.getFontRenderer();
	}

	/** The module registry. */
	public ModuleManager2 getRegistry() {
		return registry;
	}

	public ChatModule getChat() {
		return registry.getModule(ChatModule.class);
	}

	public WorldModule getWorld() {
		return registry.getModule(WorldModule.class);
	}

	/** Hands the game's events on to the client's handlers (the tick pump among them). */
	public DelegatingAction getDispatcher() {
		return dispatcher;
	}

	/** Debug mode (the start option -Dlinkage.debug=true) shows the overlay countdown. */
	public boolean isDebugMode() {
		return Boolean.getBoolean("linkage.debug");
	}

	/** Puts back the saved settings, enabled modules and windows; a missing or broken file leaves the defaults. */
	public void loadConfig() {
		try (Reader reader = new FileReader(configFile)) {
			JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
			getRegistry().applySettingsArray(config.getAsJsonArray("modules"));
			getRegistry().applySettings(config.getAsJsonObject("enabled"));
			JsonObject windows = config.getAsJsonObject("windows");
			for (FloatingWindow window : Client2.getWindows()) {
				if (windows.has(window.getTitle())) {
					window.fromJson(windows.getAsJsonObject(window.getTitle()));
				}
			}
		} catch (Exception e) {
			// no config saved yet, or one that can't be read: the defaults stay
		}
	}

	/** Saves every module's settings, the enabled modules and the windows (on unload: SessionHolder.saveAll). */
	public void saveConfig() {
		JsonObject config = new JsonObject();
		config.add("modules", getRegistry().settingsToJson());
		config.add("enabled", getRegistry().enabledToJson());
		JsonObject windows = new JsonObject();
		for (FloatingWindow window : Client2.getWindows()) {
			windows.add(window.getTitle(), window.toJson());
		}
		config.add("windows", windows);
		try (Writer writer = new FileWriter(configFile)) {
			new GsonBuilder().setPrettyPrinting().create().toJson(config, writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
