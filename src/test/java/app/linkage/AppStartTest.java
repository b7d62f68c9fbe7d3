package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppStartTest {

	@Test
	void appStartsWithEveryModuleAndHiddenNamesGivePlaceholders() {
		App app = new App();
		assertSame(app, App.instance);
		assertTrue(app.getRegistry().getModules().size() >= 66);
		// the modules take their names from the string table: placeholders only
		assertEquals("#2802", app.getRegistry().getModule(FogModule.class).getName());
		assertEquals("#1866", app.getRegistry().getModule(EspRenderer.class).getName());
		assertEquals("#1263", app.getRegistry().getModule(TimerModule.class).getName());
	}
}
