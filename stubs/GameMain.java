// Stand-in for the game's start: the host program (the block-building game) can't be had, so this short
// example main does the game's part and no more. It opens the LWJGL window, creates the client (App),
// and loops, handing the window's input and the frame to the client, until the window is closed.
package app.linkage;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public final class GameMain {

	public static void main(String[] args) throws Exception {
		Display.setDisplayMode(new DisplayMode(854, 480));
		Display.setTitle("Linkage");
		Display.create();
		new App();
		while (!Display.isCloseRequested()) {
			GL11.glViewport(0, 0, Display.getWidth(), Display.getHeight());
			GL11.glClearColor(0.35f, 0.55f, 0.85f, 1f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			Display.update();
			Display.sync(60);
		}
		Display.destroy();
	}
}
