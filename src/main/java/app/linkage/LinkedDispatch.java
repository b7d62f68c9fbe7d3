package app.linkage;

// Looks up the text the context's text table holds for a host object.
public final class LinkedDispatch {

	private LinkedDispatch() {
	}

	public static Object dispatchOn(FloatStore texts, Object key) {
		return texts.valueOf(key);
	}
}
