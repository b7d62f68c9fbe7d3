package app.linkage;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ModuleSearchTest {

	// typing part of a module's name moves its row into the search results; clearing the field puts it back
	@Test
	void theSearchBarFindsModulesByName() {
		SearchPanel search = GuiWindows.of(SearchPanel.class);
		Module3 module = RenderScene.module(TracerOverlay.class);
		Button field = SearchPanel.getSearchField(search);
		field.setText(module.getName().substring(1));
		RenderScene.frame();
		search.setHovered(false);
		assertSame(SearchPanel.getResultsPanel(search), module.getPanel().getWindow());
		field.setText("");
		search.setHovered(false);
		assertNotSame(SearchPanel.getResultsPanel(search), module.getPanel().getWindow());
	}
}
