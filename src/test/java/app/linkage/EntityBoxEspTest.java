package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class EntityBoxEspTest {

	// the entity settings module draws its 2-D mode: outlines, health bars and labels of the marked players
	@Test
	void outlinesTheMarkedPlayersOnTheScreen() {
		RenderScene.start();
		assertTrue(RenderScene.changedBy(RenderScene.module(ModuleSettings.class)) > 100);
	}

	// "Hide invisible" (on by default) leaves an invisible player unmarked; switched off, it is marked
	@Test
	void leavesOutAnInvisiblePlayerWhileHideInvisibleIsOn() {
		RenderScene.start();
		ModuleSettings settings = RenderScene.module(ModuleSettings.class);
		GameEntity.Player carol = new GameEntity.Remote("Carol", 12.5, 64, 30.5);
		carol.invisible = true;
		assertNull(settings.colorOf(carol));
		BooleanSetting hideInvisible = (BooleanSetting) settings.getSettings().get(5);
		hideInvisible.setValue(false);
		try {
			assertEquals(Color.RED, settings.colorOf(carol));
		} finally {
			hideInvisible.setValue(true);
		}
	}
}
