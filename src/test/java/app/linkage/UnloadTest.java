package app.linkage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class UnloadTest {

	// closing the game runs the client's teardown: the config is saved and the client's state cleared
	@Test
	void closingSavesTheConfigAndClearsTheClient() throws Exception {
		File before = App.configFile;
		App running = App.instance;
		SessionHolder session = SessionHolder.session;
		App.configFile = File.createTempFile("config", ".json");
		App.configFile.delete();
		try {
			App app = new App();
			Module3 module = app.getRegistry().getModule(SprintToggleModule.class);
			App.closing = true;
			Thread shutdown = new ShutdownThread(app, false);
			AtomicReference<Throwable> hiddenCall = new AtomicReference<>();
			shutdown.setUncaughtExceptionHandler((thread, error) -> hiddenCall.set(error));
			shutdown.start();
			shutdown.join();
			assertTrue(Files.readString(App.configFile.toPath()).contains("\"" + module.getName() + "\""));
			assertNull(App.instance);
			assertNull(SessionHolder.session);
			assertNull(ClassCache.cache);
			assertTrue(ItemRegistry.items.isEmpty());
			// its last call is a hidden one: it takes its own failure path, after everything else
			assertInstanceOf(BootstrapMethodError.class, hiddenCall.get());
		} finally {
			App.configFile.delete();
			App.configFile = before;
			App.closing = false;
			ClassCache.cache = new ConcurrentHashMap<>();
			App.instance = running;
			SessionHolder.session = session;
		}
	}
}
