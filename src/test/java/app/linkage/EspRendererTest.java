package app.linkage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EspRendererTest {

	@Test
	void boxesThePlayers() {
		RenderScene.start();
		assertTrue(RenderScene.changedBy(RenderScene.module(EspRenderer.class)) > 100);
	}
}
