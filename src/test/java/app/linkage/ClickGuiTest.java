package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class ClickGuiTest {

	// Right Shift opens the click GUI as the game's screen, its windows draw, and the key closes it again
	@Test
	void rightShiftOpensAndClosesTheClickGui() {
		RenderScene.start();
		Client2 gui = RenderScene.module(Client2.class);
		ByteBuffer closed = GuiWindows.frame();
		assertTrue(gui.triggerIfPressed(Keyboard.KEY_RSHIFT));
		try {
			Object screen = GameClient.getCurrentScreen().getHandle();
			assertInstanceOf(Client2.ClickScreen.class, screen);
			assertNotEquals(closed, GuiWindows.frame());
			((GameScreen) screen).onKeyTyped((char) 0, Keyboard.KEY_RSHIFT);
			assertNull(GameClient.getCurrentScreen().getHandle());
			assertFalse(gui.isEnabled());
		} finally {
			gui.setEnabled(false);
		}
	}

	// the header's buttons fold a window and pin it; the arrange button lays the shown windows out in rows
	@Test
	void windowsCollapsePinAndArrange() {
		PlayerListHud list = GuiWindows.of(PlayerListHud.class);
		ThemePanel theme = GuiWindows.of(ThemePanel.class);
		boolean folded = theme.isEnabled();
		new CollapseListener(theme).onChange(0, 0, 0);
		assertNotEquals(folded, theme.isEnabled());
		boolean pinned = list.isPinned();
		new PinListener(list).onChange(0, 0, 0);
		assertNotEquals(pinned, list.isPinned());
		new PinListener(list).onChange(0, 0, 0);

		new FlowLayout(null, RenderScene.module(Client2.class)).onChange(0, 0, 0);
		List<FloatingWindow> windows = Client2.getWindows();
		for (FloatingWindow a : windows) {
			for (FloatingWindow b : windows) {
				if (a != b && shown(a) && shown(b) && a.getY() == b.getY()) {
					assertTrue(a.getX() + a.getWidth() <= b.getX() || b.getX() + b.getWidth() <= a.getX(), "windows side by side in a row");
				}
			}
		}
	}

	// a module row's description line stays empty for a module without a description
	@Test
	void aRowWithoutADescriptionShowsNone() {
		RenderScene.start();
		TextLabel2 line = new TextLabel2("", Font2.DEFAULT, 0.8D);
		new LabelClickListener(null, line, RenderScene.module(EntityTracers.class)).handle(line);
		assertEquals("", line.getText());
	}

	// the sorter's hotbar-slot fields span its row in its column, so that an item number can be typed into each
	@Test
	void theSortersSlotFieldsSpanItsRow() {
		RenderScene.start();
		InventorySorter sorter = RenderScene.module(InventorySorter.class);
		Container slots = (Container) sorter.getSettings().get(1).getContext();
		assertTrue(sorter.getPanel().getWidth() > 2);
		assertEquals(sorter.getPanel().getWidth() - 2, slots.getChildren().get(0).getWidth());
	}

	// an entry added to an item filter gets a row that shows it: the entry's switch and its remove button span
	// the editor
	@Test
	void anAddedFilterEntryShowsInItsEditor() {
		RenderScene.start();
		SettingGroup filter = (SettingGroup) RenderScene.module(PlayerNameTags.class).getSettings().stream().filter(SettingGroup.class::isInstance).findFirst().get();
		Setting bob = filter.createSetting("Bob", -1);
		try {
			List<Element> rows = filter.panel.getView().getChildren();
			Container row = (Container) rows.get(rows.size() - 1);
			// the switch takes its width in the first update, the row its own in the second
			row.update();
			row.update();
			assertEquals(filter.panel.getWidth(), row.getWidth());
			assertTrue(row.getHeight() >= 12);
		} finally {
			filter.removeSetting(bob);
		}
	}

	// the sessions window's load button lists the titles of the file named in its field, one a line
	@Test
	void theSessionsLoadButtonListsTheTitlesOfTheNamedFile() throws Exception {
		ScenePanel sessions = GuiWindows.of(ScenePanel.class);
		Path file = Files.write(Paths.get("target", "s.txt"), Arrays.asList("alpha", "beta", "gamma"));
		ScenePanel.getFileField(sessions).setText(file.toString());
		// unfolded, and below the other windows' headers, which would take the click
		double x = sessions.getX();
		double y = sessions.getY();
		sessions.setEnabled(false);
		sessions.setX(2.0D);
		sessions.setY(200.0D);
		Client2 gui = RenderScene.module(Client2.class);
		gui.setEnabled(true);
		try {
			// the window takes a few frames to lay itself out
			for (int i = 0; i < 4; i++) {
				GuiWindows.frame();
			}
			Widget load = (Widget) ((Widget) ((Widget) sessions.getContent().getChildren().get(0)).getChildren().get(0)).getChildren().get(0);
			RenderScene.mouseAt(load.getX() + 6, load.getY() + 6);
			List<Element> rows = sessions.recordList.getView().getChildren();
			int before = rows.size();
			assertTrue(((GameScreen) GameClient.getCurrentScreen().getHandle()).onMouseClicked((int) load.getX() + 6, (int) load.getY() + 6, 0));
			for (int i = 0; i < 200 && rows.size() < before + 3; i++) {
				Thread.sleep(10);
				GuiWindows.frame();
			}
			assertEquals(before + 3, rows.size());
		} finally {
			gui.setEnabled(false);
			sessions.setEnabled(true);
			sessions.setX(x);
			sessions.setY(y);
		}
	}

	// Enter in the Notes field adds the note only while the field has the focus; otherwise it is left to the
	// other windows' fields
	@Test
	void enterAddsANoteOnlyFromTheFocusedNotesField() {
		FormPanel notes = GuiWindows.of(FormPanel.class);
		Button field = (Button) notes.getContent().getChildren().get(0);
		field.setText("memo");
		notes.setEnabled(false);
		try {
			assertFalse(notes.onKeyTyped('\r', Keyboard.KEY_RETURN));
			field.setFocused(true);
			assertTrue(notes.onKeyTyped('\r', Keyboard.KEY_RETURN));
			assertEquals("", field.getText());
		} finally {
			notes.setEnabled(true);
		}
	}

	// a click that another window takes, here a column's title bar, takes the focus from the field: the keys then
	// go to no field, and the first Escape closes the GUI
	@Test
	void aClickInAnotherWindowTakesTheFocusFromAField() {
		FormPanel notes = GuiWindows.of(FormPanel.class);
		ChartLayout column = GuiWindows.of(ChartLayout.class);
		Button field = (Button) notes.getContent().getChildren().get(0);
		String text = field.getText();
		Client2 gui = RenderScene.module(Client2.class);
		notes.setEnabled(false);
		gui.setEnabled(true);
		try {
			GameScreen screen = (GameScreen) GameClient.getCurrentScreen().getHandle();
			field.setFocused(true);
			int x = (int) column.getX() + 10;
			int y = (int) column.getY() + 5;
			RenderScene.mouseAt(x, y);
			assertTrue(screen.onMouseClicked(x, y, 0));
			screen.onKeyTyped('x', Keyboard.KEY_X);
			assertEquals(text, field.getText());
			screen.onKeyTyped((char) 27, Keyboard.KEY_ESCAPE);
			assertFalse(gui.isEnabled());
		} finally {
			field.setFocused(false);
			gui.setEnabled(false);
			notes.setEnabled(true);
		}
	}

	// HUD windows keep out of each other's way themselves and may refuse a place
	private static boolean shown(FloatingWindow window) {
		return window.isVisible() && !window.isCollapsed() && !(window instanceof FloatingWindow2);
	}
}
