package app.linkage;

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
}
