package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The method invokers the bindings made, kept as they are made; the unload drops them.
public final class ItemRegistry {

	private ItemRegistry() {
	}

	public static final List<Invoker> items = new CopyOnWriteArrayList<>();
}
