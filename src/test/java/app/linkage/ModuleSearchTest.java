package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModuleSearchTest {

	// typing part of a module's name moves its row into the search results, shown under the field; clearing the
	// field puts it back and hides the results
	@Test
	void theSearchBarFindsModulesByName() {
		SearchPanel search = GuiWindows.of(SearchPanel.class);
		Module3 module = RenderScene.module(TracerOverlay.class);
		Button field = SearchPanel.getSearchField(search);
		field.setText(module.getName().substring(1));
		RenderScene.frame();
		search.draw(false);
		FloatingWindow results = SearchPanel.getResultsPanel(search);
		assertSame(results, module.getPanel().getWindow());
		assertTrue(results.isVisible());
		assertEquals(field.getParent().getX(), results.getX());
		field.setText("");
		search.draw(false);
		assertNotSame(results, module.getPanel().getWindow());
		assertFalse(results.isVisible());
	}
}
