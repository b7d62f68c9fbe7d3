package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The client's hooks onto classes (AbstractHook), kept as they are made; release() drops them at the unload.
public final class Callback {

	private Callback() {
	}

	static final List<AbstractHook> hooks = new CopyOnWriteArrayList<>();

	public static void release() {
		hooks.clear();
	}
}
