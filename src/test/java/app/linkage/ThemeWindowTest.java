package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ThemeWindowTest {

	// the theme window's button tints the windows' parts in the theme colour
	@Test
	void theThemeWindowTintsTheWindows() {
		ThemePanel theme = GuiWindows.of(ThemePanel.class);
		ScrollPanel2 friends = GuiWindows.of(ScrollPanel2.class);
		Color color = App.instance.getChat().colorSetting.getColor();
		new BootstrapLinker2(theme).onChange(0, 0, 0);
		assertEquals(color, ((Widget) friends.getContent().getChildren().get(0)).getColor());
	}
}
