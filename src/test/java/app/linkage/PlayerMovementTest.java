package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The modules that move the player or place for it, each run by the game's ticks.
class PlayerMovementTest {
	private World.Level world;
	private GameEntity.Local player;

	@BeforeEach
	void scene() {
		world = new World.Level();
		player = new GameEntity.Local("Player", 0.5, 64, -0.5);
		GameClient.load(world, player);
		new App();
	}

	@Test
	void pathWalkerPlacesABlockBesideTheFeetThenSwitchesOff() throws Exception {
		world.setBlock(1, 63, -1, GameBlock.GRASS);
		player.inventory.getItems()[2] = new GameItem.Stack(GameItem.STONE, 8);
		PathWalker module = App.instance.getRegistry().getModule(PathWalker.class);
		module.setEnabled(true);
		assertEquals(2, player.inventory.getSelectedSlot(), "the block stack is taken in hand");
		long end = System.currentTimeMillis() + 3000;
		while (module.isEnabled() && System.currentTimeMillis() < end) {
			GameMain.runTick();
			Thread.sleep(5);
		}
		assertFalse(module.isEnabled());
		assertSame(GameBlock.STONE, world.getBlock(1, 63, -1));
		assertEquals(7, ((GameItem.Stack) player.inventory.getItems()[2]).count);
	}

	@Test
	void pathWalkerSwitchesOffWithoutABlockInTheHotbar() {
		world.setBlock(1, 63, -1, GameBlock.GRASS);
		PathWalker module = App.instance.getRegistry().getModule(PathWalker.class);
		module.setEnabled(true);
		assertFalse(module.isEnabled());
	}

	// falls from 70 over the column at x 0 and this z until the module lifts it; true when it was lifted
	private boolean fallsAndIsLifted(double z) {
		player.setPosition(0.5, 70, z);
		App.instance.getRegistry().getModule(MovementModule.class).setEnabled(true);
		for (int tick = 0; tick < 20; tick++) {
			double before = player.y;
			GameMain.runTick();
			if (player.y > before + 1.0) {
				return true;
			}
		}
		return false;
	}

	// past the ground's edge (z -8) there is nothing below
	@Test
	void movementModuleLiftsThePlayerBackOverTheVoid() {
		assertTrue(fallsAndIsLifted(-8.5));
	}

	@Test
	void movementModuleLeavesAFallOverGroundFarBelow() {
		for (int y = 11; y < 64; y++) {
			world.setBlock(0, y, -1, GameBlock.AIR);
		}
		assertFalse(fallsAndIsLifted(-0.5), "a block at y 10 is ground: no void");
	}

	@Test
	void timerModuleSetsTheMovesSpeedInEachOfItsFourModes() {
		TimerModule module = App.instance.getRegistry().getModule(TimerModule.class);
		ValueSetting modes = TimerModule.getStateMachine(module);
		module.setEnabled(true);
		player.moveForward = 1.0F;
		double base = module.computeSpeed();
		double[] expected = {base, base * 2.149, base, base * 2.149};
		boolean[] jumps = {false, true, false, true};
		for (int mode = 0; mode < 4; mode++) {
			// the modes by their names, as the saved config sets them
			modes.setLabel(Strings.get(1265 + 2 * mode));
			player.onGround = true;
			new TickEvent(EventType.TICK).fire();
			PositionEvent move = new PositionEvent(EventType.PRE, 0, 0, 0);
			move.fire();
			assertEquals(expected[mode], move.getZ(), 1e-9, "mode " + mode + ": forward at yaw 0 is +z");
			assertEquals(0.0, move.getX(), 1e-9);
			assertEquals(jumps[mode], move.getY() == 0.42, "mode " + mode + " jumps");
		}
	}

	@Test
	void timerModuleHopsInChaseModeThroughTheGamesTicks() {
		GameClient.displayScreen(null);
		TimerModule module = App.instance.getRegistry().getModule(TimerModule.class);
		TimerModule.getStateMachine(module).setLabel(Strings.get(1271));
		module.setEnabled(true);
		KeyBinding.setPressed(17, true);
		double top = player.y;
		for (int tick = 0; tick < 4; tick++) {
			GameMain.runTick();
			top = Math.max(top, player.y);
		}
		KeyBinding.setPressed(17, false);
		assertTrue(top > 64.3, "the player hops");
	}

	@Test
	void sprintToggleModuleSprintsInTheGamesMoveAndTellsTheServer() {
		GameClient.displayScreen(null);
		GameClient.getNetworkHandler().sent.clear();
		App.instance.getRegistry().getModule(SprintToggleModule.class).setEnabled(true);
		KeyBinding.setPressed(17, true);
		KeyBinding.setPressed(30, true);
		GameMain.runTick();
		KeyBinding.setPressed(17, false);
		KeyBinding.setPressed(30, false);
		assertEquals(0.13 * Math.sqrt(2), Math.hypot(player.x - 0.5, player.z + 0.5), 1e-9, "W+A at sprint speed");
		assertTrue(GameClient.getNetworkHandler().sent.stream().anyMatch(sent -> sent instanceof GamePacket.Sprint && ((GamePacket.Sprint) sent).sprinting));
	}

	@Test
	void randomEffectTickerTapsAMovementKeyWhileThePlayerStandsIdle() throws Exception {
		RandomEffectTicker module = App.instance.getRegistry().getModule(RandomEffectTicker.class);
		((DoubleSetting) module.getSettings().get(0)).setValue(1.0);
		module.setEnabled(true);
		// the game's tick reads the tapped key as movement input
		boolean tapped = false;
		long end = System.currentTimeMillis() + 7000;
		while (!tapped && System.currentTimeMillis() < end) {
			GameMain.runTick();
			tapped = player.moveForward != 0.0F || player.moveStrafe != 0.0F;
			Thread.sleep(5);
		}
		assertTrue(tapped);
		Thread.sleep(60);
		GameMain.runTick();
		GameMain.runTick();
		assertEquals(0.0F, player.moveForward, "the tap is released within 50 ms");
		assertEquals(0.0F, player.moveStrafe);
	}
}
