package app.linkage;

// What the client keeps per host object, in tables the holders read and write: the values filed for an
// object (store), its block, its style, its text and its x/y/z floats. App.getCache() is the one context.
public class AppContext {

	public final FloatStore store = new FloatStore();
	public final FloatStore blocks = new FloatStore();
	public final FloatStore styles = new FloatStore();
	public final FloatStore dispatcher = new FloatStore();
	public final FloatStore floats = new FloatStore();

	void clear() {
		store.clear();
		blocks.clear();
		styles.clear();
		dispatcher.clear();
		floats.clear();
	}

	public static AppContext get() {
		return App.instance.getCache();
	}
}
