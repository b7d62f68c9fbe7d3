package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameTagRendererTest {

	@Test
	void tagsThePlayersOnItsList() {
		RenderScene.start();
		NameTagRenderer tags = RenderScene.module(NameTagRenderer.class);
		for (ConfigEntry setting : tags.getSettings()) {
			if (setting instanceof FeatureGroup) {
				((FeatureGroup) setting).addItem("Alice").setChecked(true);
			}
		}
		assertTrue(RenderScene.changedBy(tags) > 20);
	}

	// an entry added in the list's editor spans the editor, so that its name shows and its check box takes clicks
	@Test
	void anAddedEntrySpansTheListEditor() {
		RenderScene.start();
		FeatureGroup players = (FeatureGroup) RenderScene.module(NameTagRenderer.class).getSettings().stream().filter(FeatureGroup.class::isInstance).findFirst().get();
		assertEquals(102, players.addItem("Bob").getWidth());
	}
}
