package app.linkage;

import java.util.Map;
import java.util.WeakHashMap;

// A table of values filed per host object (held weakly, so a dropped object leaves the table). A game tick
// event's value is the game client it belongs to; current() is the client now running.
public class FloatStore {

	private final Map<Object, Object> values = new WeakHashMap<>();

	public Object current() {
		return GameClient.getCurrent();
	}

	public synchronized Object valueOf(Object key) {
		if (key instanceof HostTickEvent) return ((HostTickEvent) key).getClient();
		return values.get(key);
	}

	public float floatOf(Object key) {
		return ((Number) valueOf(key)).floatValue();
	}

	public ResultBox get(Object key) {
		return new ResultBox(valueOf(key));
	}

	public synchronized void set(Object key, Object value) {
		values.put(key, value);
	}

	synchronized void clear() {
		values.clear();
	}

	// an object's x, y and z, filed as one float[3]
	private static synchronized float[] xyz(FloatStore store, Object key) {
		Object v = store.values.get(key);
		if (!(v instanceof float[])) {
			v = new float[3];
			store.values.put(key, v);
		}
		return (float[]) v;
	}

	public static float readX(FloatStore store, Object key) { return xyz(store, key)[0]; }
	public static float readY(FloatStore store, Object key) { return xyz(store, key)[1]; }
	public static float readZ(FloatStore store, Object key) { return xyz(store, key)[2]; }
	public static void writeX(FloatStore store, Object key, float to) { xyz(store, key)[0] = to; }
	public static void writeY(FloatStore store, Object key, float to) { xyz(store, key)[1] = to; }
	public static void writeZ(FloatStore store, Object key, float to) { xyz(store, key)[2] = to; }
}
