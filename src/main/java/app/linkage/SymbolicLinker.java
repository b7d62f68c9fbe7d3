/*
 * Turns packed long keys into classes, fields and methods at run time and links them into method
 * handles for call sites. A key picks a slot in a shared static table and carries the XOR key that
 * turns the slot's stored string into a descriptor. Descriptors name further keys in base 36,
 * separated by character 8, so resolving a field or method first resolves its owner and type keys.
 * Resolved objects replace the string in the table, so later lookups are direct. Call sites start
 * at a collector that resolves the member, retargets the site and performs the first call.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SymbolicLinker extends MemberBinding {

	/**
	 * The name comes from objectMemberName, so creating an instance links cell slot 0 first, and a
	 * cached linkage failure there surfaces from the constructor.
	 */
	private final MemberAccessor	objectHandle		= bindField(objectMemberName(584, 332066732469128L), BindMode.DEFAULT, TypeConstants.valueClass);

	/**
	 * Built like objectHandle, but through cell slot 2 via booleanMemberName, and read with
	 * getBoolean.
	 */
	private final MemberAccessor	booleanHandle		= bindField(booleanMemberName(585, 332066732469128L), BindMode.DEFAULT, boolean.class);

	// resolved classes, fields and methods, or the encoded entry while it is still unresolved
	private static final Object		resolvedCache9[]	= new Object[5];

	// decoded entries, indexed like resolvedCache9
	private static final String		classNames[]		= new String[5];

	static {
		// Runs after both arrays above exist, because static initializers execute in textual
		// order; placed above their declarations, initTable would write into null arrays.
		initTable();
	};

	public SymbolicLinker() {
		super(TypeConstants.linkerType);
	}

	private final Object invokeObject(Object o) {
		return objectHandle.getObject(o);
	}

	private final boolean invokeBoolean(Object o) {
		return booleanHandle.getBoolean(o);
	}

	/**
	 * Static bridges that let callers holding a linker instance reach the private readers.
	 */
	static Object accessObject(SymbolicLinker linker, Object o) {
		return linker.invokeObject(o);
	}

	static boolean accessBoolean(SymbolicLinker linker, Object o) {
		return linker.invokeBoolean(o);
	}

	// decodes the entry at the key's index once and returns that index
	private final static int decodeEntry(long fc) {
		// The top 18 bits pick the table slot, and bits 42 to 47 pick a shift u from the fixed
		// switch below; the low 42 bits hold six 7-bit key values.
		int x = (int) (fc >>> 46), y, u;
		// A non-null name means the slot was decoded before, so repeated calls return without
		// work.
		if ((classNames[x]) != null) return x;
		// A slot already holding a Class, Field or Method has been resolved and needs no decoding.
		if (!(resolvedCache9[x] instanceof String)) return x;
		switch ((int) (fc >>> 42 & 63)) {
			case 0:
				u = 9;
				break;
			case 1:
				u = 42;
				break;
			case 2:
				u = 28;
				break;
			case 3:
				u = 44;
				break;
			case 4:
				u = 57;
				break;
			case 5:
				u = 47;
				break;
			case 6:
				u = 29;
				break;
			case 7:
				u = 27;
				break;
			case 8:
				u = 24;
				break;
			case 9:
				u = 20;
				break;
			case 10:
				u = 33;
				break;
			case 11:
				u = 59;
				break;
			case 12:
				u = 45;
				break;
			case 13:
				u = 21;
				break;
			case 14:
				u = 39;
				break;
			case 15:
				u = 36;
				break;
			case 16:
				u = 2;
				break;
			case 17:
				u = 8;
				break;
			case 18:
				u = 23;
				break;
			case 19:
				u = 54;
				break;
			case 20:
				u = 11;
				break;
			case 21:
				u = 5;
				break;
			case 22:
				u = 15;
				break;
			case 23:
				u = 46;
				break;
			case 24:
				u = 52;
				break;
			case 25:
				u = 13;
				break;
			case 26:
				u = 61;
				break;
			case 27:
				u = 31;
				break;
			case 28:
				u = 49;
				break;
			case 29:
				u = 50;
				break;
			case 30:
				u = 10;
				break;
			case 31:
				u = 4;
				break;
			case 32:
				u = 6;
				break;
			case 33:
				u = 58;
				break;
			case 34:
				u = 12;
				break;
			case 35:
				u = 43;
				break;
			case 36:
				u = 62;
				break;
			case 37:
				u = 38;
				break;
			case 38:
				u = 19;
				break;
			case 39:
				u = 55;
				break;
			case 40:
				u = 7;
				break;
			case 41:
				u = 51;
				break;
			case 42:
				u = 41;
				break;
			case 43:
				u = 14;
				break;
			case 44:
				u = 48;
				break;
			case 45:
				u = 37;
				break;
			case 46:
				u = 53;
				break;
			case 47:
				u = 22;
				break;
			case 48:
				u = 32;
				break;
			case 49:
				u = 17;
				break;
			case 50:
				u = 40;
				break;
			case 51:
				u = 60;
				break;
			case 52:
				u = 34;
				break;
			case 53:
				u = 26;
				break;
			case 54:
				u = 56;
				break;
			case 55:
				u = 16;
				break;
			case 56:
				u = 25;
				break;
			case 57:
				u = 18;
				break;
			case 58:
				u = 63;
				break;
			case 59:
				u = 0;
				break;
			case 60:
				u = 3;
				break;
			case 61:
				u = 35;
				break;
			case 62:
				u = 30;
				break;
			default:
				u = 1;
		}
		// Each key value is the 7-bit field minus u, wrapped into 0..127; for example a field of 5
		// with u of 9 gives -4, stored as 124.
		int[] p = new int[6];
		for (int a = 0; a < p.length; a++) {
			// a = 0 reads bits 35 to 41 and a = 5 reads bits 0 to 6, so p holds the six fields
			// from most to least significant.
			y = (int) (fc >>> 7 * (5 - a) & 127) - u;
			p[a] = y < 0 ? 128 + y : y;
		}
		char cs[] = ((String) resolvedCache9[x]).toCharArray();
		for (y = 0; y < cs.length; y++) {
			u = p[y % p.length];
			// The six values repeat cyclically over the characters, and a zero value ends
			// decoding, leaving the remaining characters as stored.
			if (u == 0) break;
			cs[y] = (char) (cs[y] ^ u);
		}
		// Decoded text goes to classNames, while resolvedCache9 keeps the encoded string until
		// resolution replaces it.
		classNames[x] = new String(cs);
		return x;
	}

	// fills the table with its encoded entries
	private static final void initTable() {
		// Slot 1 is preset with both a resolved class and a name, so decodeEntry returns at once
		// and resolveClass returns int.class without Class.forName.
		resolvedCache9[0] = "";
		resolvedCache9[1] = int.class;
		classNames[1] = "java/lang/Integer";
		resolvedCache9[2] = "";
		resolvedCache9[3] = "";
		resolvedCache9[4] = "";
	}

	// resolves and caches the class of an entry
	private static Class resolveClass(long fc) {
		// Class.forName loads by the decoded text, and the loaded class overwrites the string so
		// later calls take the final return.
		int x = decodeEntry(fc);
		Object s = resolvedCache9[x];
		try {
			if (s instanceof String) return (Class) (resolvedCache9[x] = Class.forName(classNames[x]));
		} catch (Exception e) {
			// Any lookup failure, such as ClassNotFoundException, becomes an unchecked
			// RuntimeException carrying the original exception's text.
			throw new RuntimeException(e.toString());
		}
		return (Class) s;
	}

	// return a field if it exists
	private static Field findDeclaredField(Class c, String f, Class t) {
		// A match needs both the name and the exact field type, so a same-named field of another
		// type is skipped.
		for (Field d: c.getDeclaredFields())
			if (d.getName().equals(f) && d.getType() == t) return d;
		return null;
	}

	// recurse over interfaces to find field
	private static Field findField(Class c, String f, Class t) {
		Field d = findDeclaredField(c, f, t);
		if (d != null) return d;

		// Depth-first over superinterfaces, returning the first match; superclasses are walked by
		// resolveField, not here.
		Class[] i = c.getInterfaces();
		if (i != null) {
			for (int w = 0; w < i.length; w++) {
				if ((d = findField(i[w], f, t)) != null) return d;
			}
		}
		return null;
	}

	// find <class> <name> <type>, searching superclasses and interfaces
	private final static Field resolveField(long fc) {
		int m = decodeEntry(fc);
		Object a = resolvedCache9[m];
		if (a instanceof String) {
			String p = classNames[m];
			// The descriptor is owner key, separator (character 8), field name, separator, type
			// key; both keys are base-36 longs resolved through the same table.
			int x = p.indexOf(8);
			Class owner = resolveClass(Long.parseLong(p.substring(0, x++), 36));
			String n = p.substring(x, x = p.indexOf(8, x));
			Class t = resolveClass(Long.parseLong(p.substring(++x), 36));
			Class c = owner;
			Field d;
			// Walks from the owner up the superclass chain, checking each class's declared fields
			// and then its interfaces, and fails only once java.lang.Object has been checked.
			while (true) {
				if ((d = findDeclaredField(c, n, t)) != null) return (Field) (resolvedCache9[m] = d);
				if ((d = findField(c, n, t)) != null) return (Field) (resolvedCache9[m] = d);
				// When getSuperclass returns null, as for an interface owner, the walk continues
				// from the class resolved from a fixed key.
				if (c.getName().equals("java.lang.Object")) {
					StringBuffer b = new StringBuffer();
					throw new RuntimeException(b.append("NoSuchFieldException in ").append(owner.getName())
							.append(' ').append(t.getName()).append(' ').append(n)
							.toString());
				} else if ((c = c.getSuperclass()) == null) c = resolveClass(259115990286426L);
			}
		}
		return (Field) a;
	}

	// return a declared method matching name, return type and parameter types
	private static Method findDeclaredMethod(Class c, String n, Class t, int l, Class[] i) {
		// l is the expected parameter count, and types are compared position by position by
		// identity; a method is returned only when every position matches.
		for (Method m: c.getDeclaredMethods()) {
			if (m.getName().equals(n) && m.getReturnType() == t) {
				Class[] q = m.getParameterTypes();
				if (q.length == l) {
					int k;
					for (k = 0; k < l; k++) {
						if (q[k] != i[k]) break;
					}
					if (k >= l) return m;
				}
			}
		}
		return null;
	}

	// recurse over interfaces to find method
	private static Method findMethod(Class c, String n, Class r, int l, Class[] i) {
		Method m = findDeclaredMethod(c, n, r, l, i);
		if (m != null) return m;

		Class[] s = c.getInterfaces();
		if (s != null) {
			for (int a = 0; a < s.length; a++) {
				if ((m = findMethod(s[a], n, r, l, i)) != null) return m;
			}
		}
		return null;
	}

	// find <class> <name> <parameter types...> <return type>, searching superclasses, then interfaces
	private final static Method resolveMethod(long fc) {
		int m = decodeEntry(fc);
		Object a = resolvedCache9[m];
		if (a instanceof String) {
			String p = classNames[m];
			// The descriptor is owner key, name, then one key per parameter and one for the return
			// type, each followed by character 8.
			int x = p.indexOf(8), y, o;
			Class owner = resolveClass(Long.parseLong(p.substring(0, x++), 36)), t = null;
			String n = p.substring(x, x = p.indexOf(8, x));
			int start = x;
			// count the type entries after the name; the last one is the return type
			o = -1;
			// Example: after the name come keys P1, P2 and R, each ending in the separator; the
			// searches find the separators after P1, P2 and R, and the fourth search fails,
			// leaving o = 3.
			do {
				o++;
				x++;
			} while ((x = p.indexOf(8, x)) > -1);
			// With o = 3, i holds two parameter classes; the loop resolves all three keys, and t
			// keeps the last one, the return type.
			Class[] i = new Class[o - 1];
			int k = start + 1;
			for (x = 0; x < o; x++) {
				y = p.indexOf(8, k);
				t = resolveClass(Long.parseLong(p.substring(k, y), 36));
				if (x < i.length) i[x] = t;
				k = y + 1;
			}
			Class c = owner;
			Method m0;
			// The first pass checks only declared methods up the superclass chain, so a method
			// declared in a class wins over one found through an interface.
			while (true) {
				if ((m0 = findDeclaredMethod(c, n, t, i.length, i)) != null) return (Method) (resolvedCache9[m] = m0);
				if (c.getName().equals("java.lang.Object")) {
					break;
				} else if ((c = c.getSuperclass()) == null) {
					c = resolveClass(259115990286426L);
					continue;
				}
			}
			// The second pass searches the interfaces of each class in the chain, with findMethod
			// recursing into superinterfaces.
			c = owner;
			while (true) {
				Class[] s = c.getInterfaces();
				if (s != null) {
					for (x = 0; x < s.length; x++) {
						if ((m0 = findMethod(s[x], n, t, i.length, i)) != null) return (Method) (resolvedCache9[m] = m0);
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				} else if ((c = c.getSuperclass()) == null) c = resolveClass(259115990286426L);
			}
			// The message lists the owner, return type, name and parameter types in order.
			StringBuffer b = new StringBuffer();
			b.append("NoSuchMethodException in ")
				.append(owner.getName())
				.append(' ')
				.append(t.getName())
				.append(' ')
				.append(n)
				.append('(');
			for (x = 0; x < i.length;) {
				b.append(i[x].getName());
				if (++x < i.length) b.append(", ");
			}
			b.append(')');
			throw new RuntimeException(b.toString());
		}
		return (Method) a;
	}

	// builds the handle for the member encoded by the key; the first character of the name selects the kind of access
	private final static MethodHandle linkHandle(MethodHandles.Lookup l, MutableCallSite m, String s, MethodType t,
			long e) {
		// The first character of the call-site name is a kind code: 211, 73, 76 and 206 select an
		// instance getter, instance setter, static getter and static setter. For methods, 255
		// means virtual, 226 static, and any other code a special call.
		char a = s.charAt(0);
		Method m0 = null;
		Field f = null;
		MethodHandle h = null;
		try {
			switch (a) {
				default:
					m0 = resolveMethod(e);
					Class c = m0.getDeclaringClass();
					String n = m0.getName();
					MethodType z = MethodType.methodType(m0.getReturnType(),
							m0.getParameterTypes());
					// findSpecial names the lookup's own class as the special caller, so the
					// lookup needs private access to that class.
					if (a == 255)
						h = l.findVirtual(c, n, z);
					else if (a == 226)
						h = l.findStatic(c, n, z);
					else
						h = l.findSpecial(c, n, z, l.lookupClass());
					break;
				case 211:
				case 73:
				case 76:
				case 206:
					f = resolveField(e);
					c = f.getDeclaringClass();
					n = f.getName();
					Class y = f.getType();
					if (a == 211)
						h = l.findGetter(c, n, y);
					else if (a == 73)
						h = l.findSetter(c, n, y);
					else if (a == 76)
						h = l.findStaticGetter(c, n, y);
					else
						h = l.findStaticSetter(c, n, y);
					break;
			}
			// The call site passes the member key as a trailing long, and dropArguments inserts it
			// at the last position so the handle accepts and ignores it; a virtual handle
			// (receiver, arg) becomes (receiver, arg, long).
			return MethodHandles.dropArguments(h, t.parameterCount() - 1, long.class);
		} catch (Exception e1) {
			// The message holds the exception class, the field or method being linked if
			// resolution got that far, and the exception text.
			StringBuilder b = new StringBuilder();
			b.append(e1.getClass().getName())
				.append(" : ")
				.append(f != null ? f.toString() : (m0 != null ? m0.toString() : " null "))
				.append(" : ")
				.append(e1.toString());
			throw new RuntimeException(b.toString());
		}
	}

	// links the call on first use, retargets the call site and performs the call
	private static Object linkAndInvoke(MethodHandles.Lookup l, MutableCallSite m, String s, MethodType t, Object[] p) {
		try {
			// The key is the last collected argument, a boxed Long from the call site's trailing
			// long parameter.
			MethodHandle h = linkHandle(l, m, s, t, ((Long) p[p.length - 1]).longValue());
			// Retargeting, cast to the site's type, sends later calls straight to the member,
			// skipping this method and resolution.
			m.setTarget(MethodHandles.explicitCastArguments(h, t));
			// The first call runs through the uncast handle, with the collected array spread back
			// into arguments.
			return h.asSpreader(Object[].class, p.length).invoke(p);
		} catch (Throwable t2) {
			// Rethrows any Throwable unchanged, including checked exceptions thrown by the target.
			throw sneakyThrow(t2);
		}
	}

	// bootstrap: returns a mutable call site whose first call links the real target
	private static CallSite bootstrap(MethodHandles.Lookup l, String s, MethodType t) {
		// The site is created with the caller's type, so every target set later must match it
		// exactly; explicitCastArguments provides that.
		MutableCallSite m = new MutableCallSite(t);
		try {
			// invokerHandle collects all call arguments into an Object[] and binds the lookup,
			// site, name and type in front, so the call that links the site enters linkAndInvoke
			// with the full context.
			m.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class,
							t.parameterCount()), 0, l, m, s, t),
					t));
			return m;
		} catch (Exception e) {
			// The failure is wrapped with the site's name and type so the failing site can be
			// identified.
			throw new RuntimeException(new StringBuilder().append("")
				.append(" : ")
				.append(s)
				.append(" : ")
				.append(t.toString())
				.toString(), e);
		}
	}

	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
		// Erasure makes the cast unchecked, so a checked Throwable escapes without a throws
		// clause; the return type only lets callers write throw.
		throw (E) t;
	}

	private static final String objectMemberName(int i, long fc) {
		// The first thread to store into slot 0 wins through keep, and a stored LinkageError makes
		// every later call rethrow that error instead of retrying.
		CallSiteCell fe = (CallSiteCell.cells).get(0);
		if (fe == null) {
			try {
				fe = CallSiteCell.keep(0,
						CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (LinkageError e) {
				fe = CallSiteCell.keep(0, null, e);
			}
		}

		try {
			// invokeExact needs the exact (int, long) to String shape, which the int and long
			// arguments and the String cast supply.
			return (String) ((CallSite) fe.get()).getTarget().invokeExact(i, fc);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the static Strings.bootstrap handle taking a Lookup, a name and a
		// MethodType; reflective failures become a LinkageError so they are cached like the
		// others.
		CallSiteCell fe = (CallSiteCell.cells).get(1);
		if (fe == null) {
			try {
				fe = CallSiteCell.keep(1,
						MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException e) {
				fe = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(e));
			} catch (LinkageError e) {
				fe = CallSiteCell.keep(1, null, e);
			}
		}
		return (MethodHandle) fe.get();
	}

	private static MethodType bootstrapType() {
		Class<?> x[] = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, x);
	}

	private static MethodType nameSiteType() {
		Class<?> x[] = { int.class, long.class };
		return MethodType.methodType(String.class, x);
	}

	private static final String booleanMemberName(int i, long fc) {
		// Slot 2 is separate from slot 0, so the two name sites link and fail independently while
		// sharing the bootstrap in slot 1.
		CallSiteCell fe = (CallSiteCell.cells).get(2);
		if (fe == null) {
			try {
				fe = CallSiteCell.keep(2,
						CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
			} catch (LinkageError e) {
				fe = CallSiteCell.keep(2, null, e);
			}
		}

		try {
			return (String) ((CallSite) fe.get()).getTarget().invokeExact(i, fc);
		} catch (Throwable t) {
			throw CallSiteCell.pass(t);
		}
	}

	private static MethodHandle invokerHandle() {
		// Slot 3 caches a static handle of the invokerType shape, which bootstrap turns into each
		// new call site's first target.
		CallSiteCell fe = (CallSiteCell.cells).get(3);
		if (fe == null) {
			try {
				fe = CallSiteCell.keep(3,
						MethodHandles.lookup().findStatic(SymbolicLinker.class, "", invokerType()),
						null);
			} catch (ReflectiveOperationException e) {
				fe = CallSiteCell.keep(3, null, CallSiteCell.toLinkageError(e));
			} catch (LinkageError e) {
				fe = CallSiteCell.keep(3, null, e);
			}
		}
		return (MethodHandle) fe.get();
	}

	private static MethodType invokerType() {
		// Matches linkAndInvoke's parameters, so a change to that signature must be repeated here.
		Class<?> x[] = { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, x);
	}

	private static final class CallSiteCell {

		/**
		 * Slots 0 and 2 hold the name call sites, slot 1 the bootstrap handle and slot 3 the
		 * invoker handle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(4);

		final Object value;

		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCell keep(int i, Object value, LinkageError error) {
			// compareAndSet stores only into an empty slot, and reading the slot back makes a
			// thread that lost the race use the winner's cell.
			cells.compareAndSet(i, null, new CallSiteCell(value, error));
			return cells.get(i);
		}

		Object get() {
			// A cached failure is rethrown on every access, so a slot that failed once stays
			// failed.
			if (error != null) throw error;
			return value;
		}

		static Object linkSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object s;
				// The result must be a CallSite whose target type equals arguments[2], the
				// requested MethodType; any other result becomes a BootstrapMethodError.
				if (!((s = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) throw new ClassCastException();
				if (!(((CallSite) s).getTarget().type().equals(arguments[2]))) throw new WrongMethodTypeException();
				return s;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap with at least two parameters, the first a Lookup; the
				// result passes through an identity of the class in arguments[2], so a value of
				// another type fails and is wrapped.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError toLinkageError(ReflectiveOperationException x) {
			// A LinkageError cause is returned as is; otherwise the exception type picks the
			// error, each matching check replacing the default IncompatibleClassChangeError.
			if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
			LinkageError c = new IncompatibleClassChangeError(x.getMessage());
			if (x instanceof IllegalAccessException) c = new IllegalAccessError(x.getMessage());
			if (x instanceof NoSuchMethodException) c = new NoSuchMethodError(x.getMessage());
			if (x instanceof NoSuchFieldException) c = new NoSuchFieldError(x.getMessage());
			// The cause is the original cause when present, otherwise the exception itself.
			c.initCause(x.getCause() == null ? x : x.getCause());
			return c;
		}

		static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
			// Performs the same unchecked rethrow as sneakyThrow, inside the cell class.
			throw (E) t;
		}
	}

}
