package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class SavedHotbarTest {

	// a saved hotbar keeps the player's nine items and puts them back when pressed; its cap button removes it
	@Test
	void aSavedHotbarKeepsItsNineItems() {
		Controller hotbars = GuiWindows.of(Controller.class);
		Object[] slots = GameClient.getPlayer().getInventory().getItems();
		GameItem[] items = { GameItem.STONE_SWORD, GameItem.BREAD, GameItem.STONE, null, GameItem.BOW, GameItem.DIRT, GameItem.SOUP, GameItem.AXE, GameItem.GEM };
		for (int i = 0; i < 9; i++) {
			slots[i] = items[i] == null ? null : new GameItem.Stack(items[i], 1);
		}
		Hotbar saved = hotbars.save();
		assertEquals(9, saved.getItems().size());
		for (int i = 0; i < 9; i++) {
			slots[i] = new GameItem.Stack(GameItem.PICKAXE, 1);
		}
		new PressListener(saved, hotbars).onChange(0, 0, 0);
		for (int i = 0; i < 9; i++) {
			assertEquals(items[i] == null ? 0 : items[i].id, new ItemStack(slots[i]).getItem().indexOfSelf());
		}
		new ClickListener(saved, hotbars).onChange(0, 0, 0);
		assertFalse(hotbars.getContent().getChildren().contains(saved));
	}
}
