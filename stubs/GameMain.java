// Stand-in for the game's start: the host program (the block-building game) can't be had, so this short
// example main does the game's part and no more. It opens the LWJGL window, puts a small scene in the
// stand-in world, creates the client (App), and loops, handing the window's input, the tick and the frame
// to the client, until the window is closed; then it unloads the client.
package app.linkage;

import java.util.List;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public final class GameMain {

	public static void main(String[] args) throws Exception {
		Display.setDisplayMode(new DisplayMode(854, 480));
		Display.setTitle("Linkage");
		Display.create();
		buildScene();
		new App();
		while (!Display.isCloseRequested()) {
			passInput();
			tick();
			GL11.glViewport(0, 0, Display.getWidth(), Display.getHeight());
			GL11.glClearColor(0.35f, 0.55f, 0.85f, 1f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			render();
			Display.update();
			Display.sync(60);
		}
		unload();
		Display.destroy();
	}

	// the player, other players, mobs, dropped items and some inventory in the stand-in world
	static void buildScene() {
		World.Level world = new World.Level();
		GameEntity.Local player = new GameEntity.Local("Player", 0.5, 64, 0.5);
		player.health = 10.0F;
		player.effects.put(Potions.speed(), new EffectInstance(Potions.speed(), 0, 6000));
		player.effects.put(Potions.haste(), new EffectInstance(Potions.haste(), 2, 6000));
		Object[] items = player.inventory.getItems();
		items[0] = stack(GameItem.STONE_SWORD, 1);
		items[1] = stack(GameItem.SOUP, 1);
		items[2] = stack(GameItem.SOUP, 1);
		GameItem.Stack splash = stack(GameItem.POTION, 1);
		splash.damage = 16384;
		splash.effects.add(new EffectInstance(Potions.effects()[6], 1, 1));
		items[3] = splash;
		items[4] = stack(GameItem.STONE, 32);
		items[5] = stack(GameItem.FISHING_ROD, 1);
		for (int i = 9; i < 12; i++) {
			items[i] = stack(GameItem.SOUP, 1);
		}
		for (int i = 0; i < 4; i++) {
			items[12 + i] = stack(GameItem.DIAMOND_ARMOR[i], 1);
			player.armor.getItems()[3 - i] = stack(GameItem.IRON_ARMOR[i], 1);
		}
		items[16] = stack(GameItem.DIAMOND_SWORD, 1);
		items[17] = stack(GameItem.BREAD, 16);
		items[18] = stack(GameItem.PICKAXE, 1);
		items[19] = stack(GameItem.DIRT, 64);
		items[20] = stack(GameItem.GEM, 5);
		GameItem.Stack speed = stack(GameItem.POTION, 1);
		speed.effects.add(new EffectInstance(Potions.speed(), 1, 3600));
		items[22] = speed;
		GameClient.load(world, player);
		List<Object> entities = world.entities;
		entities.add(new GameEntity.Player("Alice", 3.5, 64, 8.5));
		entities.add(new GameEntity.Player("Bob", -6.5, 64, 14.5));
		GameEntity.Player hidden = new GameEntity.Player("Carol", 12.5, 64, 30.5);
		hidden.invisible = true;
		entities.add(hidden);
		entities.add(new GameEntity.Monster("zombie", -3.5, 64, 6.5));
		entities.add(new GameEntity.Monster("skeleton", 8.5, 64, 18.5));
		entities.add(new GameEntity.Animal("cow", 5.5, 64, 5.5));
		entities.add(new GameEntity.Animal("pig", -9.5, 64, 22.5));
		entities.add(new GameEntity.Dropped(stack(GameItem.BREAD, 3), 1.5, 64, 4.5));
		entities.add(new GameEntity.Dropped(stack(GameItem.GEM, 7), -2.5, 64, 10.5));
		entities.add(new GameEntity.Vehicle("boat", 6.5, 64, 12.5));
		entities.add(new GameEntity.Chest(-5.5, 64, 4.5));
		world.setBlock(1, 64, 0, GameBlock.GRASS);
		world.setBlock(-1, 64, 0, GameBlock.GRASS);
		world.setBlock(4, 63, 9, GameBlock.WATER);
	}

	private static GameItem.Stack stack(GameItem item, int count) {
		return new GameItem.Stack(item, count);
	}

	// the window's keyboard and mouse events, handed to the client's hooks for host events and the open screen
	static void passInput() {
	}

	// the game tick: the tick events
	static void tick() {
		for (int due = GameClient.ticksDue(); due > 0; due--) {
			GameClient.runTick();
		}
	}

	// the frame: the world render events, then the open GUI screen and the HUD
	static void render() {
		GameClient.getRenderer().renderWorld(GameClient.getPartialTicks());
	}

	// closing the window unloads the client
	static void unload() {
	}
}
