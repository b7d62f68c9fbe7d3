package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockSearchTest {

	// a block name submitted in the block-search editor becomes a TracerOverlay entry and a row; its remove button drops both
	@Test
	void theEditorAddsAnEntryToTheTracerOverlay() throws Exception {
		ChatOverlay editor = GuiWindows.of(ChatOverlay.class);
		TracerOverlay overlay = RenderScene.module(TracerOverlay.class);
		Field field = TracerOverlay.class.getDeclaredField("entities");
		field.setAccessible(true);
		List<ChatLine> entries = (List<ChatLine>) field.get(overlay);
		int before = entries.size();
		ChatOverlay.getHistoryView(editor).setText("stone");
		new HandleListener(editor).onChange(0, 0, 0);
		assertEquals(before + 1, entries.size());
		ChatLine line = entries.get(before);
		assertEquals("stone", line.getText());
		Field row = ChatLine.class.getDeclaredField("marker");
		row.setAccessible(true);
		OverlayMarker marker = (OverlayMarker) row.get(line);
		assertTrue(marker.getHost().isVisible());
		marker.remove();
		assertEquals(before, entries.size());
	}
}
