package app.linkage;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class IconRendererTest {

	// the icons are found through hidden names: the key site can't bind to the string stand-in, so the
	// lookup fails the way the code's own linkage does
	@Test
	void iconLookupTakesItsFailurePath() {
		RenderScene.start();
		assertThrows(BootstrapMethodError.class, () -> IconRenderer.drawIcon(Color.WHITE, 0.0F, 0.0F, "icon", 8.0F, 8.0F, false));
		GL11.glPopMatrix();
	}
}
