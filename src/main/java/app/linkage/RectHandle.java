package app.linkage;

import org.lwjgl.opengl.GL11;

/**
 * The fog state of the frame being drawn: switching it on or off enables GL fog.
 */
public class RectHandle {
	public void setEnabled(boolean enabled) {
		if (enabled) {
			GL11.glEnable(GL11.GL_FOG);
		} else {
			GL11.glDisable(GL11.GL_FOG);
		}
	}
}
