package app.linkage;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

// The click GUI's tests: the render tests' scene and client (RenderScene), a frame of the start's render, and a
// window of the registry by type.
final class GuiWindows {

	private GuiWindows() {
	}

	// one frame of the start's render (the world, then the HUD and the open screen), read back
	static ByteBuffer frame() {
		GL11.glViewport(0, 0, Display.getWidth(), Display.getHeight());
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
		GameMain.render();
		ByteBuffer pixels = BufferUtils.createByteBuffer(Display.getWidth() * Display.getHeight() * 3);
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
		GL11.glReadPixels(0, 0, Display.getWidth(), Display.getHeight(), GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
		return pixels;
	}

	static <T extends FloatingWindow> T of(Class<T> type) {
		RenderScene.start();
		for (FloatingWindow window : Client2.getWindows()) {
			if (type.isInstance(window)) {
				return type.cast(window);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in the window registry");
	}
}
