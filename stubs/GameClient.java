// Stand-in for the game: its static facade (one running game): the player, the world, the open screen, the
// settings and key bindings, camera, renderers, scaled resolution, network and interaction, and the tick
// that moves the world on.
package app.linkage;

import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.opengl.Display;

public class GameClient {

	// the client's hands on the player's move in each tick (null: none): before the entities move, after
	public static Consumer<EntityPhysicsHandle> beforeMove, afterMove;
	private static World.Level level;
	private static GameEntity.Local player;
	private static Object screen;
	private static boolean paused, serverSprinting;
	private static float partialTicks;
	private static long lastTick;
	private static final EffectRegistry settings = new EffectRegistry();
	private static final Camera camera = new Camera();
	private static final GameRenderer renderer = new GameRenderer();
	private static final RenderHandle renderHandle = new RenderHandle();
	private static final FontRenderer fontRenderer = FontRenderer.DEFAULT;
	private static final NetworkHandler networkHandler = new NetworkHandler();
	private static final InteractionManager interactionManager = new InteractionManager();
	private static final GameClient current = new GameClient();

	// the running game client: the one its tick events belong to
	public static GameClient getCurrent() {
		return current;
	}

	// the world is loaded with the player in it
	public static void load(World.Level world, GameEntity.Local localPlayer) {
		level = world;
		player = localPlayer;
		serverSprinting = false;
		world.entities.add(localPlayer);
	}

	public static EntityPhysicsHandle getPlayer() {
		return new EntityPhysicsHandle(player);
	}

	public static World getWorld() {
		return new World(level);
	}

	public static CurrentScreen getCurrentScreen() {
		return new CurrentScreen(screen);
	}

	// the screen is shown (null closes it); its stack on the cursor goes back to the inventory
	public static void displayScreen(Object shown) {
		if (shown == null && player != null && player.inventory.cursor != null) {
			player.inventory.add(player.inventory.cursor);
			player.inventory.cursor = null;
		}
		if (screen instanceof GameScreen) {
			((GameScreen) screen).onClosed();
		}
		screen = shown;
		paused = shown instanceof GameScreen.Pause;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static EffectRegistry getSettings() {
		return settings;
	}

	public static Camera getCamera() {
		return camera;
	}

	public static GameRenderer getRenderer() {
		return renderer;
	}

	public static FontRenderer getFontRenderer() {
		return fontRenderer;
	}

	public static NetworkHandler getNetworkHandler() {
		return networkHandler;
	}

	public static InteractionManager getInteractionManager() {
		return interactionManager;
	}

	public static float getPartialTicks() {
		return partialTicks;
	}

	// the game ticks (20 a second) that are due since the last call; the partial ticks become the part of the
	// next tick that has passed
	public static int ticksDue() {
		long now = System.nanoTime();
		if (lastTick == 0) {
			lastTick = now;
		}
		int due = (int) ((now - lastTick) / 50_000_000L);
		lastTick += due * 50_000_000L;
		partialTicks = (now - lastTick) / 50_000_000F;
		return Math.min(due, 10);
	}

	public static int getViewDistance() {
		return settings.viewDistance;
	}

	public static void setViewDistance(int chunks) {
		settings.viewDistance = chunks;
	}

	public static int getScreenWidth() {
		return Display.getWidth();
	}

	public static int getScreenHeight() {
		return Display.getHeight();
	}

	public static RenderHandle getRenderHandle() {
		return renderHandle;
	}

	// the textures the item renderer draws with: the game's renderer holds the GL state
	public static GameRenderer getTextureManager() {
		return renderer;
	}

	// the game's log
	public static void log(String message) {
		System.out.println("[game] " + message);
	}

	public static void logException(Exception e) {
		e.printStackTrace();
	}

	public static Resolution getResolution() {
		return Resolution.create(new GameClient(), getScreenWidth(), getScreenHeight());
	}

	// one game tick: the keys' presses are handled (hotbar slot, inventory, use, drop), the player moves by its input, and
	// every entity moves on (the player is in liquid where its feet are in water); the player's sprint (when it changed)
	// and position are sent
	public static void runTick() {
		if (player == null || paused) {
			return;
		}
		EntityPhysicsHandle handle = getPlayer();
		for (int i = 0; i < 9; i++) {
			while (settings.hotbarKeys[i].isPressed()) {
				if (screen == null) {
					player.inventory.setSelectedSlot(i);
				}
			}
		}
		while (settings.getInventoryKey().isPressed()) {
			if (screen == null) {
				displayScreen(new GameScreen.InventoryWindow(player));
			}
		}
		while (settings.getKeyBinding().isPressed()) {
			ItemStack held = handle.getHeldItem();
			if (screen == null && held.hasItem()) {
				interactionManager.windowClick(handle, handle.getSlot(), held);
			}
		}
		while (settings.getHotbar().isPressed()) {
			if (screen == null && handle.getHeldItem().hasItem()) {
				interactionManager.windowClick(0, 36 + handle.getSlot(), 0, 4, handle);
			}
		}
		if (screen == null) {
			player.moveForward = (settings.getForwardKey().isKeyDown() ? 1 : 0) - (settings.getBackKey().isKeyDown() ? 1 : 0);
			player.moveStrafe = (settings.getLeftKey().isKeyDown() ? 1 : 0) - (settings.getRightKey().isKeyDown() ? 1 : 0);
		}
		double sin = Math.sin(Math.toRadians(player.yaw)), cos = Math.cos(Math.toRadians(player.yaw));
		player.motionX = (player.moveStrafe * cos - player.moveForward * sin) * 0.1;
		player.motionZ = (player.moveForward * cos + player.moveStrafe * sin) * 0.1;
		if (beforeMove != null) {
			beforeMove.accept(handle);
		}
		// the sprint state, read after the client's hands: the server is told when it changes, and a sprint forward
		// goes 1.3 times as fast
		if (player.sprinting != serverSprinting) {
			serverSprinting = player.sprinting;
			networkHandler.sendPacket(new Packet(new GamePacket.Sprint(serverSprinting)));
		}
		if (player.sprinting && player.moveForward > 0) {
			player.motionX *= 1.3;
			player.motionZ *= 1.3;
		}
		World world = getWorld();
		List<Object> entities = world.getLoadedEntities();
		for (Object o : entities.toArray()) {
			GameEntity entity = (GameEntity) o;
			boolean supported = world.getBlockAt(entity.x, entity.y - 0.01, entity.z).isSolid();
			entity.motionY = supported && entity.motionY <= 0 ? 0 : entity.motionY - 0.08;
			entity.tick();
			if (world.getBlockAt(entity.x, entity.y, entity.z).isSolid()) {
				entity.y = Math.floor(entity.y) + 1;
				entity.motionY = 0;
			}
			entity.onGround = world.getBlockAt(entity.x, entity.y - 0.01, entity.z).isSolid();
			if (entity.onGround) {
				entity.fallDistance = 0;
			}
		}
		player.inLiquid = world.getBlockAt(player.x, player.y, player.z).getHandle() == GameBlock.WATER;
		if (afterMove != null) {
			afterMove.accept(handle);
		}
		networkHandler.sendPacket(new Packet(new GamePacket.Movement(player.x, player.y, player.z, player.onGround)));
	}
}
