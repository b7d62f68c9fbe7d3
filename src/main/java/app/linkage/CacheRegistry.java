package app.linkage;

import java.util.HashMap;
import java.util.Map;

// The classes looked up by name while values are read, loaded once each.
class CacheRegistry {
	private final Map<String, Class<?>> classes = new HashMap<>();

	Class<?> lookup(String name, ClassLoader loader) throws ClassNotFoundException {
		Class<?> found = classes.get(name);
		if (found == null) {
			found = Class.forName(name.replace('/', '.'), false, loader);
			classes.put(name, found);
		}
		return found;
	}
}
