package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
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
			row.update();
			row.update();
			assertEquals(filter.panel.getWidth(), row.getWidth());
			assertTrue(row.getHeight() >= 12);
		} finally {
			filter.removeSetting(bob);
		}
	}

	// HUD windows keep out of each other's way themselves and may refuse a place
	private static boolean shown(FloatingWindow window) {
		return window.isVisible() && !window.isCollapsed() && !(window instanceof FloatingWindow2);
	}
}
