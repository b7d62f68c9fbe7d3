package app.linkage;

// The base of the client's holders: each wraps one host object and reads or writes what the client keeps
// for that object in the App's context (AppContext). Holder, PropertyHolder and LinkBootstrap are this
// class under other names.
public class ObjectHolder {

	private static String[] names;

	protected final Object value;

	public ObjectHolder(Object value) {
		this.value = value;
	}

	// the key the wrapped object's values are kept under
	protected Object key() {
		return value;
	}

	// the names table the registry hands in once its modules are registered
	static void init(String[] table) {
		names = table;
	}
}
