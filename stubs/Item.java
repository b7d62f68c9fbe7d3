// Stand-in for the game: an item named by its type's number and a tag, as the client keeps it in its
// settings (saved as JSON); it stands for every stack of that type.
package app.linkage;

import com.google.gson.JsonObject;

public class Item {

	private int id;
	private String tag;

	public Item(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean hasTemplate() {
		return GameItem.byId(id) != null;
	}

	// the item type it names
	public BaseHandle getTemplate() {
		return BaseHandle.fromIndex(id);
	}

	// the stack is of the item type it names
	public boolean matches(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem().indexOfSelf() == id;
	}

	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("id", id);
		if (tag != null) {
			json.addProperty("tag", tag);
		}
		return json;
	}

	public void fromJson(JsonObject json) {
		id = json.get("id").getAsInt();
		tag = json.has("tag") ? json.get("tag").getAsString() : null;
	}
}
