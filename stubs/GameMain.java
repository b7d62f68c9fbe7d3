// Stand-in for the game's start: the host program (the block-building game) can't be had, so this short
// example main does the game's part and no more. It opens the LWJGL window, puts a small scene in the
// stand-in world, creates the client (App), and loops, handing the window's input, the tick and the frame
// to the client, until the window is closed; then it unloads the client and, as the game does, ends the
// process.
package app.linkage;

import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public final class GameMain {

	// the client's hooks for the game's key and tick events
	private static final KeyPressHandler KEY_HOOK = new KeyPressHandler();
	private static final MouseButtonHandler TICK_HOOK = new MouseButtonHandler();
	private static final ScreenClickHandler SCREEN_HOOK = new ScreenClickHandler();
	private static Object shownScreen;

	// the game hands its packets and the player's move to the client's events
	static {
		NetworkHandler.sending = packet -> new PacketEvent(packet).fire();
		NetworkHandler.receiving = packet -> new PacketEvent2(packet).fire();
		GameClient.beforeMove = player -> {
			GameEntity entity = (GameEntity) player.getHandle();
			PositionEvent move = new PositionEvent(EventType.PRE, entity.motionX, entity.motionY, entity.motionZ);
			move.fire();
			entity.motionX = move.getX();
			entity.motionY = move.getY();
			entity.motionZ = move.getZ();
		};
		GameClient.afterMove = player -> {
			GameEntity entity = (GameEntity) player.getHandle();
			new PositionEvent(EventType.POST, entity.motionX, entity.motionY, entity.motionZ).fire();
		};
	}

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
		System.exit(0);
	}

	// the player, other players, mobs, dropped items and some inventory in the stand-in world
	static void buildScene() {
		World.Level world = new World.Level();
		GameEntity.Local player = new GameEntity.Local("Player", 0.5, 64, -0.5);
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
			items[12 + i] = stack(GameItem.CHAIN_ARMOR[i], 1);
			player.armor.getItems()[3 - i] = stack(GameItem.LEATHER_ARMOR[i], 1);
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
		entities.add(new GameEntity.Remote("Alice", 3.5, 64, 8.5));
		entities.add(new GameEntity.Remote("Bob", -6.5, 64, 14.5));
		GameEntity.Player hidden = new GameEntity.Remote("Carol", 12.5, 64, 30.5);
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
		world.setBlock(1, 63, -1, GameBlock.GRASS);
		// a little water, three blocks ahead
		for (int x = 0; x < 2; x++) {
			for (int z = 2; z < 4; z++) {
				world.setBlock(x, 63, z, GameBlock.WATER);
			}
		}
	}

	private static GameItem.Stack stack(GameItem item, int count) {
		return new GameItem.Stack(item, count);
	}

	// the window's keyboard and mouse events, handed to the client's hooks for host events and the open screen
	static void passInput() {
		// a screen the game opened (or closed) since the last frame: the game's screen event to the client's hook
		Object shown = GameClient.getCurrentScreen().getHandle();
		if (shown != shownScreen) {
			shownScreen = shown;
			SCREEN_HOOK.handle(new HostScreenEvent(shown));
		}
		int scale = GameClient.getResolution().getScaleFactor();
		while (Keyboard.next()) {
			Object screen = GameClient.getCurrentScreen().getHandle();
			// the game's key state, and in the game (no screen open) its key event to the client's hook
			KeyBinding.setPressed(Keyboard.getEventKey(), Keyboard.getEventKeyState());
			if (!(screen instanceof GameScreen)) {
				if (Keyboard.getEventKeyState()) {
					KeyBinding.press(Keyboard.getEventKey());
				}
				KEY_HOOK.handle(null);
			}
			// a typed key goes to the open screen
			if (Keyboard.getEventKeyState() && screen instanceof GameScreen) {
				((GameScreen) screen).onKeyTyped(Keyboard.getEventCharacter(), Keyboard.getEventKey());
			}
		}
		while (Mouse.next()) {
			Object screen = GameClient.getCurrentScreen().getHandle();
			// mouse buttons are the game's key codes button - 100
			int button = Mouse.getEventButton();
			if (button >= 0) {
				KeyBinding.setPressed(button - 100, Mouse.getEventButtonState());
				if (!(screen instanceof GameScreen)) {
					if (Mouse.getEventButtonState()) {
						KeyBinding.press(button - 100);
					}
					new MouseClickEvent(button, Mouse.getEventButtonState()).fire();
				}
			}
			// a pressed button goes to the open screen, at the mouse's place in GUI units (y down)
			if (Mouse.getEventButton() >= 0 && Mouse.getEventButtonState() && screen instanceof GameScreen) {
				((GameScreen) screen).onMouseClicked(Mouse.getEventX() / scale, (Display.getHeight() - Mouse.getEventY() - 1) / scale, Mouse.getEventButton());
			}
		}
	}

	// the game tick: the tick events
	static void tick() {
		for (int due = GameClient.ticksDue(); due > 0; due--) {
			runTick();
		}
	}

	// one game tick with the client's tick events around it
	static void runTick() {
		HostTickEvent start = new HostTickEvent(GameClient.getCurrent(), true);
		TICK_HOOK.handle(start);
		App.instance.getDispatcher().dispatch(start);
		new TickEvent(EventType.PRE).fire();
		GameClient.runTick();
		for (Object entity : GameClient.getWorld().getLoadedEntities()) {
			if (entity instanceof GameEntity.Living) {
				new EntityUpdateEvent(new PropertyHandle(entity)).fire();
			}
		}
		new TickEvent(EventType.POST).fire();
		new TickEvent(EventType.TICK).fire();
		HostTickEvent end = new HostTickEvent(GameClient.getCurrent(), false);
		TICK_HOOK.handle(end);
		App.instance.getDispatcher().dispatch(end);
	}

	// the frame: the world render events, then the open GUI screen and the HUD
	static void render() {
		// the frame's fog, as the game sets it (linear, out to the view distance): its colour (the sky's), then its
		// density, which the client may change
		float distance = GameClient.getViewDistance() * 16.0F;
		GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
		GL11.glFogf(GL11.GL_FOG_START, distance * 0.25F);
		GL11.glFogf(GL11.GL_FOG_END, distance);
		RectHandle fog = new RectHandle();
		fog.setEnabled(true);
		FogEvent fogColor = new FogEvent(fog, 0.35F, 0.55F, 0.85F);
		fogColor.fire();
		GL11.glFog(GL11.GL_FOG_COLOR, BufferUtils.createFloatBuffer(4).put(new float[] {fogColor.getRed(), fogColor.getGreen(), fogColor.getBlue(), 1.0F}).flip());
		Camera eyes = GameClient.getCamera();
		BlockRenderEvent fogDensity = new BlockRenderEvent(GameClient.getWorld(), fog, GameClient.getPlayer(), GameClient.getWorld().getBlockAt(eyes.getX(), eyes.getY() + GameClient.getPlayer().getEyeHeight(), eyes.getZ()), GameClient.getPartialTicks(), 1.0F);
		fogDensity.setForgeEvent(new ForgeEvent());
		fogDensity.fire();
		if (fogDensity.getForgeEvent().isCancelled()) {
			GL11.glFogf(GL11.GL_FOG_DENSITY, fogDensity.getDensity());
		}
		GameClient.getRenderer().renderWorld(GameClient.getPartialTicks());
		// the world pass: the render events, in the world's place relative to the camera
		float ticks = GameClient.getPartialTicks();
		GameClient.getRenderer().beginRender(ticks);
		Camera camera = GameClient.getCamera();
		for (Object entity : GameClient.getWorld().getLoadedEntities()) {
			if (entity instanceof GameEntity.Local) {
				continue;
			}
			PropertyHandle handle = new PropertyHandle(entity);
			if (new RenderEvent2(handle).fire()) {
				continue;
			}
			GameEntity e = (GameEntity) entity;
			new RenderEntityEvent(handle, e.x - camera.getX(), e.y - camera.getY(), e.z - camera.getZ()).fire();
			if (entity instanceof GameEntity.Player) {
				new RenderPlayerEvent(new ValueProperty(entity), ticks, PlayerRenderer.DEFAULT).fire();
				new RenderPlayerPostEvent(new ValueProperty(entity)).fire();
			}
		}
		new RenderEvent(ticks).fire();
		GameClient.getRenderer().endRender(ticks);
		fog.setEnabled(false);
		// the GUI pass: flat, in the scaled resolution's units, y down
		Resolution resolution = GameClient.getResolution();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		GL11.glOrtho(0, resolution.getWidth(), resolution.getHeight(), 0, -1000, 1000);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glLoadIdentity();
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		Client2.instance.renderHud();
		Object screen = GameClient.getCurrentScreen().getHandle();
		if (screen instanceof GameScreen) {
			int scale = resolution.getScaleFactor();
			((GameScreen) screen).drawScreen(Mouse.getX() / scale, (Display.getHeight() - Mouse.getY() - 1) / scale, GameClient.getPartialTicks());
		}
	}

	// closing the window unloads the client
	static void unload() throws InterruptedException {
		if (App.instance == null) return;
		App.closing = true;
		Thread shutdown = new ShutdownThread(App.instance, false);
		shutdown.start();
		shutdown.join();
	}
}
