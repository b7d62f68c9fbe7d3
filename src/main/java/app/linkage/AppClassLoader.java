package app.linkage;

// Stands for the client's own classes: its class loader is the one that loaded the client, which the unload
// (ShutdownThread) lets go of.
final class AppClassLoader {

	private AppClassLoader() {
	}
}
