package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

// The panic key, the effect keys FogModule presses each tick, and the clamp ViewDistanceLimiter keeps.
class ClientControlTest {
	private GameEntity.Local player;

	@BeforeEach
	void scene() {
		player = new GameEntity.Local("Player", 0.5, 64, 0.5);
		GameClient.load(new World.Level(), player);
		new App();
	}

	private static void pressPanicKey() {
		new KeyPressEvent(Keyboard.KEY_P, true).fire();
		new KeyPressEvent(Keyboard.KEY_P, false).fire();
	}

	@Test
	void panicKeySwitchesTheOtherModulesOffAndBackOn() {
		ModuleManager2 registry = App.instance.getRegistry();
		ToggleModule panic = registry.getModule(ToggleModule.class);
		panic.setKeyCodes(Collections.singletonList(Keyboard.KEY_P));
		((BooleanSetting) panic.getSettings().get(0)).setValue(true);
		FogModule fog = registry.getModule(FogModule.class);
		ViewDistanceLimiter limiter = registry.getModule(ViewDistanceLimiter.class);
		fog.setEnabled(true);
		limiter.setEnabled(true);

		pressPanicKey();
		assertFalse(fog.isEnabled());
		assertFalse(limiter.isEnabled());
		assertFalse(panic.isEnabled(), "it switches itself off too");

		pressPanicKey();
		assertTrue(fog.isEnabled());
		assertTrue(limiter.isEnabled());
	}

	@Test
	void withoutItsSettingThePanicKeyOnlySwitchesOff() {
		ModuleManager2 registry = App.instance.getRegistry();
		ToggleModule panic = registry.getModule(ToggleModule.class);
		panic.setKeyCodes(Collections.singletonList(Keyboard.KEY_P));
		FogModule fog = registry.getModule(FogModule.class);
		fog.setEnabled(true);
		pressPanicKey();
		pressPanicKey();
		assertFalse(fog.isEnabled());
	}

	@Test
	void fogModulePressesTheEffectKeysEachTick() {
		player.effects.put(Potions.effects()[9], new EffectInstance(Potions.effects()[9], 0, 600));
		player.effects.put(Potions.effects()[2], new EffectInstance(Potions.effects()[2], 0, 600));
		player.effects.put(Potions.speed(), new EffectInstance(Potions.speed(), 0, 600));
		App.instance.getRegistry().getModule(FogModule.class).setEnabled(true);
		GameMain.runTick();
		assertFalse(player.effects.containsKey(Potions.effects()[9]));
		assertFalse(player.effects.containsKey(Potions.effects()[2]), "slowness goes while speed is on");
		assertTrue(player.effects.containsKey(Potions.speed()));
	}

	@Test
	void viewDistanceLimiterClampsWhileTheHeldItemPassesItsFilter() {
		ViewDistanceLimiter limiter = App.instance.getRegistry().getModule(ViewDistanceLimiter.class);
		limiter.setEnabled(true);
		GameClient.setViewDistance(8);
		GameMain.runTick();
		assertEquals(1, GameClient.getViewDistance());

		// adaptive mode: a held block that places no solid block is let be
		((ValueSetting) limiter.getSettings().get(0)).setLabel(Strings.get(1759));
		player.inventory.getItems()[0] = new GameItem.Stack(new GameItem.Block("tall grass", GameBlock.GRASS), 4);
		GameClient.setViewDistance(8);
		GameMain.runTick();
		assertEquals(8, GameClient.getViewDistance());

		player.inventory.getItems()[0] = new GameItem.Stack(GameItem.STONE, 4);
		GameMain.runTick();
		assertEquals(1, GameClient.getViewDistance());
	}
}
