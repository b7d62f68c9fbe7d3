package app.linkage;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

// The GL state switches that the render modules and HUD items use around their drawing.
public class RenderStateHelper {

	public static void begin() {
		GL11.glEnable(GL11.GL_BLEND);
	}

	public static void end() {
		GL11.glDisable(GL11.GL_BLEND);
	}

	public static void setDepthMask(boolean flag) {
		GL11.glDepthMask(flag);
	}

	public static void disableDepth() {
		GL11.glDisable(GL11.GL_DEPTH_TEST);
	}

	public static void enableDepth() {
		GL11.glEnable(GL11.GL_DEPTH_TEST);
	}

	public static void pushAttributes() {
		GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
	}

	public static void popAttributes() {
		GL11.glPopAttrib();
	}

	public static void setBlendFunc(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
		GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
	}

	public static void disableTexture() {
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	public static void enableTexture() {
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

	public static void setColor(float red, float green, float blue, float alpha) {
		GL11.glColor4f(red, green, blue, alpha);
	}

	// after item drawing: back to the flat, unlit, blended state that 2-D drawing expects
	public static void restoreLighting() {
		GL11.glDisable(GL11.GL_LIGHTING);
	}

	public static void restoreDepth() {
		GL11.glDisable(GL11.GL_DEPTH_TEST);
	}

	public static void restoreBlend() {
		GL11.glEnable(GL11.GL_BLEND);
	}
}
