package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModuleBrowserTest {

	// choosing a category lists its modules' rows (with their settings) in the browser; others stay in their column,
	// and the rows given back stand in their column's order again, each with its settings
	@Test
	void theChosenCategorysModulesAreListedWithTheirSettings() {
		ResearchPanel browser = GuiWindows.of(ResearchPanel.class);
		TracerOverlay render = RenderScene.module(TracerOverlay.class);
		Module3 other = RenderScene.module(SprintToggleModule.class);
		List<Element> column = new ArrayList<>(render.getPanel().getParent().getChildren());
		ResearchPanel.selectCategory(browser, Category.RENDER);
		try {
			assertSame(browser, render.getPanel().getWindow());
			assertNotSame(browser, other.getPanel().getWindow());
			assertFalse(render.getSettings().isEmpty());
			assertTrue(render.getPanel().getBody().getChildren().contains(render.getSettings().get(0).getContext()));
		} finally {
			browser.reset();
		}
		assertNotSame(browser, render.getPanel().getWindow());
		assertEquals(column, render.getPanel().getParent().getChildren());
		assertSame(render.getPanel(), render.getPanel().getBody().getParent());
	}

	// the open browser keeps its size from frame to frame, listing a category or all modules, and stays on screen
	@Test
	void theBrowserKeepsItsSize() {
		ResearchPanel browser = GuiWindows.of(ResearchPanel.class);
		Client2 gui = RenderScene.module(Client2.class);
		gui.setEnabled(true);
		try {
			browser.showAll();
			GuiWindows.frame();
			GuiWindows.frame();
			double height = browser.getHeight();
			for (int i = 0; i < 4; i++) {
				GuiWindows.frame();
				assertEquals(height, browser.getHeight());
			}
			assertTrue(browser.getY() + height <= Resolution.create(new GameClient(), GameClient.getScreenWidth(), GameClient.getScreenHeight()).getHeight());
		} finally {
			browser.reset();
			gui.setEnabled(false);
		}
	}
}
