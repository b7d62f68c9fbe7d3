package app.linkage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EntityBoxEspTest {

	// the entity settings module draws its 2-D mode: outlines, health bars and labels of the marked players
	@Test
	void outlinesTheMarkedPlayersOnTheScreen() {
		RenderScene.start();
		assertTrue(RenderScene.changedBy(RenderScene.module(ModuleSettings.class)) > 100);
	}
}
