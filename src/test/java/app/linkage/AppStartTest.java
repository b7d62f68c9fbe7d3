package app.linkage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppStartTest {

	@Test
	void appStartsWithEveryModule() {
		App app = new App();
		assertTrue(app.getRegistry().getModules().size() >= 66);
	}
}
