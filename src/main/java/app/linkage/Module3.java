package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module base: a named feature of the client with a category, a colour, settings and a key
 * that toggles it. {@link ModuleManager2} holds every module as one.
 */
public abstract class Module3 extends KeyBinding2 {
	// each module class's public one-argument methods that take an event, found once
	private static final Map<Class<?>, List<Method>> handlers = new ConcurrentHashMap<>();

	private final String name;
	private final String description;
	private final Category category;
	private final int color;
	private boolean enabled;
	private final List<ConfigEntry> settings = new ArrayList<>();
	private ModulePanel panel;
	// never set: ModuleManager2 registers its later modules while it is null (like KeyBinding2's string cache)
	private static ObjectHolder[] hooks;

	public Module3(String name, int key, int color, Category category, String description) {
		this.name = name;
		this.color = color;
		this.category = category;
		this.description = description;
		// no key below 1 (KeyBinding2 gives the click GUI's module its default key then)
		setKeyCodes(key > 0 ? Arrays.asList(key) : Collections.emptyList());
	}

	public Module3(String name, int color, Category category, String description) {
		this(name, 0, color, category, description);
	}

	public Module3(String name, int color, Category category) {
		this(name, 0, color, category, null);
	}

	public Module3(String name, String description) {
		this(name, 0, -1, Category.DEFAULT, description);
	}

	public Module3(Category category, String name) {
		this(name, 0, -1, category, null);
	}

	public static ObjectHolder[] getHooks() {
		return hooks;
	}

	/** Called by the registry when the module is registered (nothing reads the startup flag). */
	public void setup(boolean startup) {
		onLoad();
	}

	/** At the client's start, once every module is registered and before the saved config is applied. */
	public void start() {
	}

	/** At the client's stop: an enabled module runs its disable hook. */
	public void stop() {
		if (enabled) {
			onDisable();
		}
	}

	public void onLoad() {
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	/** Called every tick on every module, enabled or not. */
	public void tick() {
	}

	/** Told when any module was switched on or off, while this one is enabled. */
	public void onModuleToggled(Module3 module) {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		} else {
			onDisable();
		}
		App.instance.getRegistry().updateEnabledState(this);
	}

	public void toggle() {
		setEnabled(!enabled);
	}

	public void disable() {
		setEnabled(false);
	}

	public boolean isActive() {
		return isEnabled();
	}

	public void setActive(boolean active) {
		setEnabled(active);
	}

	/** The module's key toggles it. */
	@Override
	public void onTrigger() {
		toggle();
	}

	/**
	 * Hands the event to each public one-argument method of this module whose parameter type the
	 * event is an instance of.
	 */
	public void onEvent(Event event) {
		for (Method handler : handlers.computeIfAbsent(getClass(), Module3::findHandlers)) {
			if (handler.getParameterTypes()[0].isInstance(event)) {
				try {
					handler.invoke(this, event);
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static List<Method> findHandlers(Class<?> type) {
		List<Method> found = new ArrayList<>();
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (params.length == 1 && Event.class.isAssignableFrom(params[0]) && !Modifier.isStatic(method.getModifiers())
					&& !(method.getName().equals("onEvent") && params[0] == Event.class)) {
				method.setAccessible(true);
				found.add(method);
			}
		}
		return found;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public Category getCategory() {
		return category;
	}

	public int getColor() {
		return color;
	}

	/** The module's row in the click GUI, once built. */
	public ModulePanel getPanel() {
		return panel;
	}

	public void setPanel(ModulePanel panel) {
		this.panel = panel;
	}

	/** Whether the module can run here; the click GUI switches off one that can't. */
	public boolean isAvailable() {
		return true;
	}

	public List<ConfigEntry> getSettings() {
		return settings;
	}

	public void addSettings(ConfigEntry... entries) {
		settings.addAll(Arrays.asList(entries));
	}

	/** The module as JSON: its name (under each of the three keys the registry's loader reads), its settings and its key. */
	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty(Strings.get(1851), name);
		object.addProperty(Strings.get(1852), name);
		object.addProperty(Strings.get(1853), name);
		JsonArray array = new JsonArray();
		for (ConfigEntry setting : settings) {
			array.add(setting.toJson());
		}
		object.add("settings", array);
		object.add("keys", keysToJson());
		return object;
	}

	/** Loads what {@link #toJson()} wrote; a setting missing from the object keeps its value. */
	public void loadSettings(JsonObject object) {
		JsonElement array = object.get("settings");
		if (array != null && array.isJsonArray()) {
			for (JsonElement element : array.getAsJsonArray()) {
				if (!element.isJsonObject()) {
					continue;
				}
				for (ConfigEntry setting : settings) {
					try {
						if (setting.fromJson(element.getAsJsonObject())) {
							break;
						}
					} catch (RuntimeException e) {
						// another setting's object: the next setting is offered it
					}
				}
			}
		}
		JsonElement keys = object.get("keys");
		if (keys != null && keys.isJsonArray()) {
			fromJson(keys.getAsJsonArray());
		}
	}
}
