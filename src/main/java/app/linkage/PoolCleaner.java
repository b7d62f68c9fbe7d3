package app.linkage;

// Empties AccessBridge's numbered table of bound fields at the unload.
public final class PoolCleaner {

	private PoolCleaner() {
	}

	public static void clean() {
		AccessBridge.clear();
	}
}
