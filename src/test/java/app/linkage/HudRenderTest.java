package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class HudRenderTest {

	// with the click GUI closed the pinned HUD windows draw each frame: the player list shows the scene's two
	// other players; with the GUI open the HUD pass draws nothing
	@Test
	void theHudWindowsDrawWithTheClickGuiClosed() {
		PlayerListHud list = GuiWindows.of(PlayerListHud.class);
		Client2 gui = RenderScene.module(Client2.class);
		gui.setEnabled(false);
		GuiWindows.frame();
		double top = list.getY() + 2.0D;
		assertEquals(top + 2 * 10.0D, list.topY);
		gui.setEnabled(true);
		try {
			list.topY = 0.0D;
			gui.renderHud();
			assertEquals(0.0D, list.topY);
		} finally {
			gui.setEnabled(false);
		}
	}

	// the HUD style window's text colour starts white
	@Test
	void theHudTextStartsWhite() {
		assertEquals(Color.WHITE, GuiWindows.of(StyleWindow.class).getColor());
	}
}
