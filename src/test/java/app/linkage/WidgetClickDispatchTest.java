package app.linkage;

import static app.linkage.RenderScene.mouseAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// A click on the open screen goes down the widget tree to the child under the mouse, whose click listeners
// and action are told; the other children lose the keys.
class WidgetClickDispatchTest {

	@BeforeAll
	static void window() {
		RenderScene.start();
	}

	private static LabelPanel button(Container row) {
		LabelPanel panel = new LabelPanel("", true);
		panel.setWidth(20);
		panel.setHeight(10);
		row.addChild(panel);
		return panel;
	}

	private static Container row() {
		Container row = new Container(false);
		row.setLayout(new GridLayout(2.0, 0.0, 1, 2, new Insets(0, 0, 0, 0)));
		row.setX(10);
		row.setY(10);
		return row;
	}

	@Test
	void theChildUnderTheMouseTakesTheClick() {
		Container row = row();
		LabelPanel left = button(row);
		LabelPanel right = button(row);
		row.update();
		List<String> told = new ArrayList<>();
		left.setAction((x, y, button) -> told.add("left " + button));
		left.addListener((x, y, button) -> told.add("left listener " + button));
		right.addListener((x, y, button) -> told.add("right listener " + button));
		right.setAction((x, y, button) -> told.add("right " + button));

		// the right one spans 32 to 52
		mouseAt(40, 15);
		assertTrue(row.onMouseClicked(40, 15, 1));
		assertEquals(List.of("right listener 1", "right 1"), told);

		told.clear();
		mouseAt(60, 15);
		assertFalse(row.onMouseClicked(60, 15, 0));
		assertEquals(List.of(), told);
	}

	@Test
	void aListenerTurnedOffIsNotTold() {
		Container row = row();
		LabelPanel panel = button(row);
		row.update();
		List<Integer> told = new ArrayList<>();
		ChangeListener listener = (x, y, button) -> told.add(button);
		panel.addListener(listener);

		listener.setActive(false);
		mouseAt(15, 15);
		row.onMouseClicked(15, 15, 0);
		assertEquals(List.of(), told);

		listener.setActive(true);
		row.onMouseClicked(15, 15, 0);
		assertEquals(List.of(0), told);
	}
}
