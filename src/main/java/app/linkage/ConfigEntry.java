package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The setting base: one named value of a module or window. The widget that shows the setting
 * also holds its current value (getValue/setValue read and write it there); the setting keeps the
 * widget, the value it started with, and saves and loads itself as JSON.
 */
public abstract class ConfigEntry<V, W extends Element> {
	private Object parent;
	private final String name;
	private final W context;
	private V defaultValue;
	private final List<Listener2> listeners = new ArrayList<>();

	public ConfigEntry(Object parent, String name, W context) {
		this.parent = parent;
		this.name = name;
		this.context = context;
	}

	public abstract V getValue();

	public abstract void setValue(V value);

	/** Sets the value from its saved text form. */
	public abstract void setLabel(String text);

	public String getName() {
		return name;
	}

	public W getContext() {
		return context;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public void setDefaultValue(V value) {
		this.defaultValue = value;
	}

	/** Told when the value is changed from the widget. */
	public List<Listener2> getListeners() {
		return listeners;
	}

	/** The value was changed from the widget: tells the listeners. */
	public void refresh() {
		for (Listener2 listener : listeners) {
			listener.handle(context);
		}
	}

	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty("name", getName());
		V value = getValue();
		if (value != null) {
			object.addProperty("value", value.toString());
		}
		return object;
	}

	/** Loads the value when the object is this setting's; false when it belongs to another. */
	public boolean fromJson(JsonObject object) {
		JsonElement name = object.get("name");
		if (name == null || !name.getAsString().equalsIgnoreCase(getName())) {
			return false;
		}
		JsonElement value = object.get("value");
		if (value != null && !value.isJsonNull()) {
			setLabel(value.getAsString());
		}
		return true;
	}
}
