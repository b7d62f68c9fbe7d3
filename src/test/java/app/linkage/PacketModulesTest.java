package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The modules on the game's connection: what the game sends passes their packet handlers first, what the
// server sends reaches them before the game handles it.
class PacketModulesTest {
	private GameEntity.Local player;
	private NetworkHandler network;

	@BeforeEach
	void scene() {
		player = new GameEntity.Local("Player", 0.5, 64, 0.5);
		GameClient.load(new World.Level(), player);
		network = GameClient.getNetworkHandler();
		new App();
		// one game tick: the game hands its packets to the client from its start on
		GameMain.runTick();
		network.sent.clear();
	}

	private static Object movement() {
		return new GamePacket.Movement(0.5, 64, 0.5, true);
	}

	private List<Object> sent() {
		return new ArrayList<>(network.sent);
	}

	@Test
	void packetDelayHoldsEachPacketForItsDelayAndSendsThemInOrder() throws Exception {
		App.instance.getRegistry().getModule(PacketDelay.class).setEnabled(true);
		Object first = movement();
		Object second = movement();
		network.sendPacket(new Packet(first));
		network.sendPacket(new Packet(second));
		assertTrue(network.sent.isEmpty(), "held");
		Thread.sleep(150);
		Object third = movement();
		network.sendPacket(new Packet(third));
		assertEquals(Arrays.asList(first, second), sent());
		// switched off, it lets go of the packet it still holds
		App.instance.getRegistry().getModule(PacketDelay.class).setEnabled(false);
		assertEquals(Arrays.asList(first, second, third), sent());
	}

	// the game's tick finds the player's feet in water, and sends its movement packet
	@Test
	void packetFilterCancelsMovementPacketsWhileThePlayerStandsStillInWaterNearOthers() {
		App.instance.getRegistry().getModule(PacketFilterModule.class).setEnabled(true);
		GameClient.getWorld().getLoadedEntities().add(new GameEntity.Player("Alice", 3.5, 64, 0.5));
		((World.Level) GameClient.getWorld().getIdentity()).setBlock(0, 64, 0, GameBlock.WATER);
		GameMain.runTick();
		assertTrue(network.sent.isEmpty());

		player.motionX = 0.2;
		Object moving = movement();
		network.sendPacket(new Packet(moving));
		assertEquals(Arrays.asList(moving), sent());
	}

	@Test
	void rotationAssistReelsInOnABitePacket() {
		player.inventory.getItems()[0] = new GameItem.Stack(GameItem.FISHING_ROD, 1);
		GameClient.getInteractionManager().windowClick(GameClient.getPlayer(), 0, GameClient.getPlayer().getHeldItem());
		GameEntity.Hook hook = player.hook;
		assertNotNull(hook);
		App.instance.getRegistry().getModule(RotationAssist.class).setEnabled(true);
		// the server plays the bite's sound at the float (the client knows it by its own hidden name), then pulls
		// the float down
		network.receive(new GamePacket.Sound(Strings.get(273), hook.x, hook.y, hook.z));
		assertNotNull(player.hook, "a sound alone reels nothing in");
		network.receive(new GamePacket.Velocity(hook.id, 0, -2000, 0));
		assertNull(player.hook);
	}

	@Test
	void sliderModuleSendsItsValuesWorthOfMovementPacketsEachTick() {
		SliderModule module = App.instance.getRegistry().getModule(SliderModule.class);
		((DoubleSetting) module.getSettings().get(0)).setValue(3.0);
		module.setEnabled(true);
		new UpdateEvent(GameClient.getCurrent(), EventType.PRE).fire();
		assertEquals(3, network.sent.size());
		for (Object packet : network.sent) {
			assertTrue(packet instanceof GamePacket.Movement);
		}
	}
}
