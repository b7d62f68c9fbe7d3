package app.linkage;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AppStartTest {

	@Test
	void appStartsAsTheSingleton() {
		App app = new App();
		assertSame(app, App.instance);
	}
}
