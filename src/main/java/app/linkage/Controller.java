package app.linkage;

import java.awt.Insets;

import java.util.ArrayList;
import java.util.List;

// The saved hotbars window: its button saves the player's nine hotbar items as a new row; pressing a row
// puts its items back in the hotbar, and the row's cap button removes it.
public class Controller extends FloatingWindow {
	private final List<Hotbar> hotbars = new ArrayList<>();

	public Controller() {
		super("Hotbars", false);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 0, 0, 0)));
		LabelPanel saveButton = new LabelPanel("Save hotbar", true);
		saveButton.setHeight(12.0D);
		saveButton.setWidth(75.0D);
		saveButton.setAction((mouseX, mouseY, button) -> {
			if (button == 0) {
				save();
			}
		});
		addContent(saveButton);
		setWidth(75.0D);
		setHeight(20.0D);
	}

	// the player's hotbar, slots 0 to 8, as a new saved row
	public Hotbar save() {
		PlayerInventory inventory = GameClient.getPlayer().getInventory();
		List<Item> items = new ArrayList<>();
		for (int i = 0; i < 9; i++) {
			ItemStack stack = inventory.getStack(i);
			Item item = new Item(stack.getItem().indexOfSelf());
			item.setTag(stack.getTag());
			items.add(item);
		}
		Hotbar hotbar = new Hotbar(this, new ArrayList<>());
		hotbar.setItems(items);
		hotbars.add(hotbar);
		addContent(hotbar);
		return hotbar;
	}

	// the saved items go back into the hotbar's nine slots
	public void load(Hotbar hotbar) {
		for (Hotbar other : hotbars) {
			other.setEnabled(other == hotbar);
		}
		Object[] slots = GameClient.getPlayer().getInventory().getItems();
		for (int i = 0; i < 9; i++) {
			Item item = hotbar.getItems().get(i);
			ItemStack stack = ItemStack.of(BaseHandle.fromIndex(item.getId()));
			if (stack.hasItem()) {
				stack.setTag(item.getTag());
			}
			slots[i] = stack.getHandle();
		}
	}

	public void remove(Hotbar hotbar) {
		hotbars.remove(hotbar);
		getContent().removeChild(hotbar);
	}
}
