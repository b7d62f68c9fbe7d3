package app.linkage;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, one for each hotbar slot, edited in a list of text fields that each hold the
 * number of the item type wanted in that slot (empty or 0: none).
 */
public class ItemListSetting extends ConfigEntry<List<Item>, Container> {
	private static final int SLOTS = 9;
	private final List<Button> fields = new ArrayList<>();

	public ItemListSetting(Object parent, String name, Container context) {
		super(parent, name, context);
	}

	public static ItemListSetting create(Object parent, String name) {
		Container editor = new Container(false) {
			// the fields span the width the module's row gives its settings
			@Override
			public void setWidth(double width) {
				super.setWidth(width);
				for (Element field : getChildren()) {
					field.setWidth(width);
				}
			}
		};
		editor.setLayout(new GridLayout(0.0, 1.0, SLOTS, 1, new java.awt.Insets(0, 0, 0, 0)));
		ItemListSetting setting = new ItemListSetting(parent, name, editor);
		editor.setConfigEntry(setting);
		for (int i = 0; i < SLOTS; i++) {
			Button field = new Button(5);
			field.setHeight(8.0);
			field.setPlaceholder(String.valueOf(i + 1));
			setting.fields.add(field);
			editor.addChild(field);
		}
		setting.setDefaultValue(setting.getValue());
		return setting;
	}

	@Override
	public List<Item> getValue() {
		List<Item> items = new ArrayList<>();
		for (Button field : fields) {
			int id;
			try {
				id = Integer.parseInt(field.getText().trim());
			} catch (NumberFormatException e) {
				id = 0;
			}
			items.add(new Item(id));
		}
		return items;
	}

	@Override
	public void setValue(List<Item> items) {
		for (int i = 0; i < fields.size(); i++) {
			int id = i < items.size() ? items.get(i).getId() : 0;
			fields.get(i).setText(id == 0 ? "" : String.valueOf(id));
		}
	}

	/** Takes the item numbers as the saved text gives them, separated by commas. */
	@Override
	public void setLabel(String text) {
		List<Item> items = new ArrayList<>();
		for (String id : text.split(",")) {
			items.add(new Item(id.trim().isEmpty() ? 0 : Integer.parseInt(id.trim())));
		}
		setValue(items);
	}

	@Override
	public JsonObject toJson() {
		JsonObject object = super.toJson();
		StringBuilder ids = new StringBuilder();
		for (Item item : getValue()) {
			ids.append(ids.length() == 0 ? "" : ",").append(item.getId());
		}
		object.addProperty("value", ids.toString());
		return object;
	}
}
