package app.linkage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The client's bindings onto the game, each kept by its class as it is made; the unload drops them.
public final class ClassCache {

	private ClassCache() {
	}

	public static Map<Class, MemberBinding> cache = new ConcurrentHashMap<>();
}
