package app.linkage;

import com.google.gson.JsonObject;

/**
 * One entry of an item filter (SettingGroup): an item named by its type's number or by its name,
 * with a meta (-1: any) and a count (-1: none shown), switched on or off by its row's box.
 */
public class Setting {
	private String name;
	private int count;
	private int meta = -1;
	private boolean enabled = true;

	public Setting(String name, int count) {
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public int getMeta() {
		return meta;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The stack is of this entry's item, and the entry is on. */
	public boolean matches(ItemStack stack) {
		if (!enabled || stack.isEmpty()) return false;
		try {
			return stack.getItem().indexOfSelf() == Integer.parseInt(name);
		} catch (NumberFormatException e) {
			return stack.getName().equalsIgnoreCase(name);
		}
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		json.addProperty("count", count);
		json.addProperty("meta", meta);
		json.addProperty("enabled", enabled);
		return json;
	}

	public void fromJson(JsonObject json) {
		name = json.get("name").getAsString();
		count = json.get("count").getAsInt();
		meta = json.get("meta").getAsInt();
		enabled = json.get("enabled").getAsBoolean();
	}
}
