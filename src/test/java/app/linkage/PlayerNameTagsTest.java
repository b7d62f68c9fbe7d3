package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class PlayerNameTagsTest {

	@Test
	void tagsTheDroppedItems() {
		RenderScene.start();
		assertTrue(RenderScene.changedBy(RenderScene.module(PlayerNameTags.class)) > 20);
	}

	// each tag pops what it pushed: the attribute stack is empty again and GL saw no underflow
	@Test
	void leavesTheGlStacksAsItFoundThem() {
		RenderScene.start();
		PlayerNameTags tags = RenderScene.module(PlayerNameTags.class);
		GL11.glGetError();
		tags.setEnabled(true);
		try {
			RenderScene.frame();
		} finally {
			tags.setEnabled(false);
		}
		assertEquals(0, GL11.glGetInteger(GL11.GL_ATTRIB_STACK_DEPTH));
		assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
	}
}
