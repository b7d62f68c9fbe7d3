package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// AutoPlayer heals from the hotbar, HotbarRefill uses the hotbar items its filters name: both press the game's
// use key from their worker while the game ticks.
class HotbarUseTest {
	private GameEntity.Local player;
	private Object[] hotbar;

	@BeforeEach
	void scene() {
		player = new GameEntity.Local("Player", 0.5, 64, 0.5);
		hotbar = player.inventory.getItems();
		hotbar[0] = new GameItem.Stack(GameItem.STONE, 16);
		hotbar[1] = new GameItem.Stack(GameItem.SOUP, 1);
		hotbar[2] = new GameItem.Stack(GameItem.SOUP, 1);
		hotbar[3] = potion(Potions.effects()[6], 16384);
		GameClient.load(new World.Level(), player);
		new App();
	}

	private static GameItem.Stack potion(Potions.Effect effect, int damage) {
		GameItem.Stack potion = new GameItem.Stack(GameItem.POTION, 1);
		potion.damage = damage;
		potion.effects.add(new EffectInstance(effect, 0, 600));
		return potion;
	}

	// the game ticks (and the client's tick events fire) until the module is off again
	private static void runUntilOff(Module3 module) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (module.isEnabled() && System.currentTimeMillis() < end) {
			GameMain.runTick();
			Thread.sleep(5);
		}
		assertFalse(module.isEnabled(), "the module switches itself off when its job is done");
	}

	@Test
	void autoPlayerHealsUntilTheNextItemWouldPassMaxHealthThenReturnsToTheFirstSlot() throws Exception {
		player.health = 10.0F;
		AutoPlayer module = App.instance.getRegistry().getModule(AutoPlayer.class);
		module.setEnabled(true);
		runUntilOff(module);
		assertEquals(17.0F, player.health, "one soup (cost 8): a second would pass 20");
		assertNull(hotbar[1]);
		assertNotNull(hotbar[2]);
		assertNotNull(hotbar[3], "the potion (cost 4) would pass 20 too");
		assertEquals(0, player.inventory.getSelectedSlot());
	}

	@Test
	void autoPlayerDoesNotStartWhenNothingFits() {
		player.health = 18.0F;
		AutoPlayer module = App.instance.getRegistry().getModule(AutoPlayer.class);
		module.setEnabled(true);
		assertFalse(module.isEnabled(), "at 18 of 20 nothing fits: it switches off at once");
		assertNotNull(hotbar[3]);
	}

	@Test
	void hotbarRefillUsesTheItemsWhoseNamesMatchAnEnabledFilter() throws Exception {
		HotbarRefill module = App.instance.getRegistry().getModule(HotbarRefill.class);
		ConfigEntry filter = module.getSettings().get(1);
		((GameItem.Stack) hotbar[3]).customName = "Splash " + filter.getName();
		hotbar[4] = potion(Potions.speed(), 16384);
		module.setEnabled(true);
		runUntilOff(module);
		assertNull(hotbar[3]);
		assertTrue(player.effects.containsKey(Potions.effects()[6]));
		assertNotNull(hotbar[4], "a potion that no filter names stays");
	}

	@Test
	void hotbarRefillSkipsDisabledFiltersAndTakesOneSlotPerFilterInItsDefaultMode() throws Exception {
		HotbarRefill module = App.instance.getRegistry().getModule(HotbarRefill.class);
		BooleanSetting first = (BooleanSetting) module.getSettings().get(1);
		BooleanSetting second = (BooleanSetting) module.getSettings().get(2);
		((GameItem.Stack) hotbar[3]).customName = first.getName();
		hotbar[4] = potion(Potions.speed(), 16384);
		((GameItem.Stack) hotbar[4]).customName = first.getName();
		hotbar[5] = potion(Potions.haste(), 16384);
		((GameItem.Stack) hotbar[5]).customName = second.getName();
		second.setValue(false);
		module.setEnabled(true);
		runUntilOff(module);
		assertNull(hotbar[3]);
		assertNotNull(hotbar[4], "the first filter already took a slot");
		assertNotNull(hotbar[5], "its filter is off");

		first.setValue(false);
		module.setEnabled(true);
		assertFalse(module.isEnabled(), "no enabled filter matches: it switches off at once");
	}
}
