package app.linkage;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Assumptions;
import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

// The render modules' tests share one GL window (under Xvfb), a small stand-in scene like the start's, and
// the client; a frame is the start's world pass: the world, the per-entity events, then the render event.
final class RenderScene {
	static final int WIDTH = 427;
	static final int HEIGHT = 240;
	private static World.Level world;
	private static App app;

	private RenderScene() {
	}

	// skipped, with a message, where LWJGL's native library can't load or no window can open
	static void start() {
		try {
			if (!Display.isCreated()) {
				Display.setDisplayMode(new DisplayMode(WIDTH, HEIGHT));
				Display.create();
			}
		} catch (Throwable e) {
			Assumptions.assumeTrue(false, "no GL window here (LWJGL's native library or the display is missing: " + e + "); GL test skipped");
		}
		// other tests load scenes and clients of their own in the same JVM: this scene comes back when they have
		if (world == null || GameClient.getWorld().getHandle() != world || App.instance != app) {
			world = new World.Level();
			GameClient.load(world, new GameEntity.Local("Player", 0.5, 64, 0.5));
			world.entities.add(new GameEntity.Remote("Alice", 3.5, 64, 8.5));
			world.entities.add(new GameEntity.Remote("Bob", -6.5, 64, 14.5));
			world.entities.add(new GameEntity.Monster("zombie", -3.5, 64, 6.5));
			world.entities.add(new GameEntity.Dropped(new GameItem.Stack(GameItem.BREAD, 3), 1.5, 64, 4.5));
			world.setBlock(1, 64, 5, GameBlock.GRASS);
			app = new App();
		}
	}

	// the mouse at a point of the GUI
	static void mouseAt(double x, double y) {
		int scale = RectRenderer.getScale();
		Mouse.setCursorPosition((int) (x * scale), Display.getHeight() - 1 - (int) (y * scale));
	}

	// one frame of the world pass, read back from the window
	static int[] frame() {
		int width = Display.getWidth();
		int height = Display.getHeight();
		GL11.glViewport(0, 0, width, height);
		GL11.glClearColor(0.35f, 0.55f, 0.85f, 1f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		float ticks = GameClient.getPartialTicks();
		GameRenderer renderer = GameClient.getRenderer();
		renderer.renderWorld(ticks);
		renderer.beginRender(ticks);
		Camera camera = GameClient.getCamera();
		for (Object entity : GameClient.getWorld().getLoadedEntities()) {
			if (entity instanceof GameEntity.Local) {
				continue;
			}
			PropertyHandle handle = new PropertyHandle(entity);
			new RenderEntityEvent(handle, handle.getX() - camera.getX(), handle.getY() - camera.getY(), handle.getZ() - camera.getZ()).fire();
			if (entity instanceof GameEntity.Player) {
				new RenderPlayerEvent(new ValueProperty(entity), ticks, PlayerRenderer.DEFAULT).fire();
				new RenderPlayerPostEvent(new ValueProperty(entity)).fire();
			}
		}
		new RenderEvent(ticks).fire();
		renderer.endRender(ticks);
		ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 3);
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
		GL11.glReadPixels(0, 0, width, height, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (buffer.get() & 255) << 16 | (buffer.get() & 255) << 8 | buffer.get() & 255;
		}
		return pixels;
	}

	// a frame with the module on, against one with it off
	static int changedBy(Module3 module) {
		module.setEnabled(false);
		int[] before = frame();
		module.setEnabled(true);
		try {
			frame();
			int[] after = frame();
			int changed = 0;
			for (int i = 0; i < before.length; i++) {
				if (before[i] != after[i]) {
					changed++;
				}
			}
			return changed;
		} finally {
			module.setEnabled(false);
		}
	}

	static <T extends Module3> T module(Class<T> type) {
		return App.instance.getRegistry().getModule(type);
	}
}
