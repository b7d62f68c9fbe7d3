package app.linkage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The numbered field-access table behind MemberAccessor: t/u find a field by name, descriptor and
// staticness and file it under the accessor's number (t also searches the superclasses, u only the class
// itself); the others read or write the field filed under a number. A number with no field filed (the
// lookup failed) throws IllegalStateException.
final class AccessBridge {

	private static final Map<Integer, Field> fields = new ConcurrentHashMap<>();

	private AccessBridge() {
	}

	static void t(int handle, Class cls, String name, String signature, boolean isStatic) throws NoSuchFieldException {
		file(handle, cls, name, signature, isStatic, true);
	}

	static void u(int handle, Class cls, String name, String signature, boolean isStatic) throws NoSuchFieldException {
		file(handle, cls, name, signature, isStatic, false);
	}

	private static void file(int handle, Class cls, String name, String signature, boolean isStatic, boolean inherited) throws NoSuchFieldException {
		for (Class c = cls; c != null; c = inherited ? c.getSuperclass() : null) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name) && DescriptorEncoder.descriptorOf(f.getType()).equals(signature)
						&& Modifier.isStatic(f.getModifiers()) == isStatic) {
					f.setAccessible(true);
					fields.put(handle, f);
					return;
				}
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name + " " + signature);
	}

	static void clear() {
		fields.clear();
	}

	static String gfn(int handle) {
		Field f = fields.get(handle);
		return f == null ? null : f.getName();
	}

	private static Field field(int handle) {
		Field f = fields.get(handle);
		if (f == null) throw new IllegalStateException("no field bound under " + handle);
		return f;
	}

	private static Object get(int handle, Object object) {
		try {
			return field(handle).get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(int handle, Object object, Object value) {
		try {
			field(handle).set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean v(int handle, Object object) { return (Boolean) get(handle, object); }
	static char w(int handle, Object object) { return (Character) get(handle, object); }
	static short x(int handle, Object object) { return (Short) get(handle, object); }
	static int y(int handle, Object object) { return (Integer) get(handle, object); }
	static long z(int handle, Object object) { return (Long) get(handle, object); }
	static float aa(int handle, Object object) { return (Float) get(handle, object); }
	static double bb(int handle, Object object) { return (Double) get(handle, object); }
	static Object cc(int handle, Object object) { return get(handle, object); }

	static boolean[] dd(int handle, Object object) { return (boolean[]) get(handle, object); }
	static char[] ee(int handle, Object object) { return (char[]) get(handle, object); }
	static short[] ff(int handle, Object object) { return (short[]) get(handle, object); }
	static int[] gg(int handle, Object object) { return (int[]) get(handle, object); }
	static long[] hh(int handle, Object object) { return (long[]) get(handle, object); }
	static float[] ii(int handle, Object object) { return (float[]) get(handle, object); }
	static double[] jj(int handle, Object object) { return (double[]) get(handle, object); }
	static Object[] kk(int handle, Object object) { return (Object[]) get(handle, object); }

	static void ll(int handle, Object object, boolean value) { set(handle, object, value); }
	static void mm(int handle, Object object, char value) { set(handle, object, value); }
	static void nn(int handle, Object object, short value) { set(handle, object, value); }
	static void oo(int handle, Object object, int value) { set(handle, object, value); }
	static void pp(int handle, Object object, long value) { set(handle, object, value); }
	static void qq(int handle, Object object, float value) { set(handle, object, value); }
	static void rr(int handle, Object object, double value) { set(handle, object, value); }
	static void ss(int handle, Object object, Object value) { set(handle, object, value); }

	static void tt(int handle, Object object, boolean[] value) { set(handle, object, value); }
	static void uu(int handle, Object object, char[] value) { set(handle, object, value); }
	static void vv(int handle, Object object, short[] value) { set(handle, object, value); }
	static void ww(int handle, Object object, int[] value) { set(handle, object, value); }
	static void xx(int handle, Object object, long[] value) { set(handle, object, value); }
	static void yy(int handle, Object object, float[] value) { set(handle, object, value); }
	static void zz(int handle, Object object, double[] value) { set(handle, object, value); }
	static void aaa(int handle, Object object, Object[] value) { set(handle, object, value); }
}
