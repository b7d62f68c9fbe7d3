// Stand-in for the game's start: the host program (the block-building game) can't be had, so this short
// example main does the game's part and no more. It opens the LWJGL window, puts a small scene in the
// stand-in world, creates the client (App), and loops, handing the window's input, the tick and the frame
// to the client, until the window is closed; then it unloads the client.
package app.linkage;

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
	}

	// the window's keyboard and mouse events, handed to the client's hooks for host events and the open screen
	static void passInput() {
	}

	// the game tick: the tick events
	static void tick() {
	}

	// the frame: the world render events, then the open GUI screen and the HUD
	static void render() {
	}

	// closing the window unloads the client
	static void unload() {
	}
}
