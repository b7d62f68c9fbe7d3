package app.linkage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerHighlightTest {

	// only-when-hidden draws each player twice more, in its colours, the first time through walls
	@Test
	void drawsThePlayersAgainInItsColours() {
		RenderScene.start();
		PlayerHighlight highlight = RenderScene.module(PlayerHighlight.class);
		((BooleanSetting) highlight.getSettings().get(1)).setValue(true);
		assertTrue(RenderScene.changedBy(highlight) > 100);
	}
}
