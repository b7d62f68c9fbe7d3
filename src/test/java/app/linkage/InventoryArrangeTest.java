package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The inventory modules open the game's inventory window with its key and click its slots: InventorySorter
// to its template, InventorySorter2 from the main inventory into the hotbar, SlotCycler the armour sets.
class InventoryArrangeTest {
	private GameEntity.Local player;
	private Object[] items;

	@BeforeEach
	void scene() {
		player = new GameEntity.Local("Player", 0.5, 64, 0.5);
		items = player.inventory.getItems();
		GameClient.load(new World.Level(), player);
		GameClient.getNetworkHandler().sent.clear();
		new App();
	}

	private static void runUntilOff(Module3 module) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (module.isEnabled() && System.currentTimeMillis() < end) {
			GameMain.runTick();
			Thread.sleep(5);
		}
		assertFalse(module.isEnabled(), "the module switches itself off when its job is done");
		assertTrue(GameClient.getCurrentScreen().isNull(), "and the inventory window is closed");
	}

	private static GameItem.Stack worn(GameItem item, int damage) {
		GameItem.Stack stack = new GameItem.Stack(item, 1);
		stack.damage = damage;
		return stack;
	}

	// the template: a sword in the first hotbar slot, nothing asked of the other eight
	private static void swordTemplate(InventorySorter module) {
		List<Item> template = new ArrayList<>();
		template.add(new Item(GameItem.STONE_SWORD.id));
		for (int i = 1; i < 9; i++) {
			template.add(new Item(0));
		}
		((ItemListSetting) module.getSettings().get(1)).setValue(template);
	}

	@Test
	void inventorySorterPutsTheBestStackOfTheTemplatesItemInItsHotbarSlot() throws Exception {
		GameItem.Stack bread = new GameItem.Stack(GameItem.BREAD, 5);
		GameItem.Stack worn = worn(GameItem.STONE_SWORD, 50);
		GameItem.Stack fresh = worn(GameItem.STONE_SWORD, 3);
		items[0] = bread;
		items[10] = worn;
		items[20] = fresh;
		InventorySorter module = App.instance.getRegistry().getModule(InventorySorter.class);
		swordTemplate(module);
		module.setEnabled(true);
		runUntilOff(module);
		assertSame(fresh, items[0], "the least worn sword");
		assertSame(worn, items[10]);
		assertSame(bread, items[20], "the bread it displaced is put back");
	}

	@Test
	void inventorySorterLeavesTheHotbarSlotWhenItAlreadyHoldsTheBestStack() throws Exception {
		GameItem.Stack fresh = worn(GameItem.STONE_SWORD, 3);
		GameItem.Stack worn = worn(GameItem.STONE_SWORD, 50);
		items[0] = fresh;
		items[10] = worn;
		InventorySorter module = App.instance.getRegistry().getModule(InventorySorter.class);
		swordTemplate(module);
		module.setEnabled(true);
		runUntilOff(module);
		assertSame(fresh, items[0]);
		assertSame(worn, items[10]);
		for (Object sent : GameClient.getNetworkHandler().sent) {
			assertFalse(sent instanceof GamePacket.WindowClick, "no slot was clicked");
		}
	}

	@Test
	void inventorySorter2RefillsTheFreeHotbarSlotsFromTheMainInventory() throws Exception {
		items[0] = new GameItem.Stack(GameItem.STONE, 16);
		items[12] = new GameItem.Stack(GameItem.SOUP, 1);
		items[25] = new GameItem.Stack(GameItem.SOUP, 1);
		items[30] = new GameItem.Stack(GameItem.BREAD, 4);
		InventorySorter2 module = App.instance.getRegistry().getModule(InventorySorter2.class);
		module.setEnabled(true);
		runUntilOff(module);
		assertTrue(items[1] instanceof GameItem.Stack && ((GameItem.Stack) items[1]).item == GameItem.SOUP);
		assertTrue(items[2] instanceof GameItem.Stack && ((GameItem.Stack) items[2]).item == GameItem.SOUP);
		assertNull(items[12]);
		assertNull(items[25]);
		assertTrue(items[30] != null, "bread is no healing item");
	}

	@Test
	void inventorySorter2InColumnOrderClicksEachSlotOnce() throws Exception {
		items[0] = new GameItem.Stack(GameItem.STONE, 16);
		items[18] = new GameItem.Stack(GameItem.SOUP, 1);
		items[27] = new GameItem.Stack(GameItem.SOUP, 1);
		InventorySorter2 module = App.instance.getRegistry().getModule(InventorySorter2.class);
		((BooleanSetting) module.getSettings().get(0)).setValue(true);
		module.setEnabled(true);
		runUntilOff(module);
		List<Integer> clicked = new ArrayList<>();
		for (Object sent : GameClient.getNetworkHandler().sent) {
			if (sent instanceof GamePacket.WindowClick) {
				clicked.add(((GamePacket.WindowClick) sent).slot);
			}
		}
		assertEquals(List.of(18, 27), clicked);
	}

	@Test
	void slotCyclerSwapsToTheOtherArmourSet() throws Exception {
		GameItem[] first = new GameItem[4];
		GameItem[] second = new GameItem[4];
		for (int piece = 0; piece < 4; piece++) {
			first[piece] = new GameItem.Armor("first " + piece, piece, 0);
			second[piece] = new GameItem.Armor("second " + piece, piece, 1);
			player.armor.getItems()[3 - piece] = new GameItem.Stack(first[piece], 1);
			items[9 + 2 * piece] = new GameItem.Stack(second[piece], 1);
		}
		SlotCycler module = App.instance.getRegistry().getModule(SlotCycler.class);
		module.setEnabled(true);
		runUntilOff(module);
		for (int piece = 0; piece < 4; piece++) {
			assertSame(second[piece], ((GameItem.Stack) player.armor.getItems()[3 - piece]).item);
			assertSame(first[piece], ((GameItem.Stack) items[9 + 2 * piece]).item);
		}
	}
}
