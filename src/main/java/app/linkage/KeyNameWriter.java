/*
 * Sets a text label to a prefix plus the name of the selected key each time handle runs. Each
 * prefix comes from a lazily linked call site. The rest is reflective linkage support:
 * decodeString XOR-decodes cached constants into nameCache, classUnion, fieldUnion and methodUnion
 * turn decoded entries into Class, Field and Method objects, and resolveHandle, resolveAndInvoke
 * and bootstrap turn those into method handles behind mutable call sites. Linkage keeps each
 * created site or handle once in an atomic array, together with any linkage error raised while
 * making it.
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

import org.lwjgl.input.Keyboard;

class KeyNameWriter implements Listener2
{
	/**
	 * Supplies the selected key index and the names of negative indices.
	 */
	final Module3 keySource;
	final TextLabel2 output;
	final SettingsPanel listener;
	
	/**
	 * Slot table shared by the resolvers. Each entry starts as a String or a Class and is replaced
	 * in place by the resolved Class, Field or Method, so later lookups skip the work.
	 */
	private static final Object[] constantCache = new Object[5];
	/**
	 * Decoded text for each constantCache slot, written once by decodeString. A slot that is
	 * already set is reused as it is.
	 */
	private static final String[] nameCache = new String[5];
	
	static
	{
		// Runs in the static initializer so both caches are filled before any resolver reads them.
		initArrays();
	}
	
	KeyNameWriter(final SettingsPanel settings, final Module3 keys, final TextLabel2 text)
	{
		this.listener = settings;
		this.keySource = keys;
		this.output = text;
	}
	
	@Override
	public void handle(final Element e)
	{
		// A negative index is named by the key source itself, and any other index by LWJGL's
		// Keyboard. Each branch uses its own helper and id, so each prefix comes from a separate
		// cached call site.
		if (this.keySource.getIndex() < 0) this.output.setText(linkedString0(293, 305522182006037L) + this.keySource.keyNameOf(this.keySource.getIndex()));
		else this.output.setText(linkedString1(294, 305522182006037L) + Keyboard.getKeyName(this.keySource.getIndex()));
	}
	
	// Decodes the cached entry whose slot is held in the top bits of the key, XOR-ing it with key-derived values
	private static int decodeString(final long l) {
        int base;
        // The top 18 bits pick the slot. With five slots the key must yield 0 to 4, or the array
        // access throws.
        final int i = (int)(l >>> 46);
        // A slot that is already decoded returns at once, so repeated calls cost one array read.
        if (nameCache[i] != null) {
            return i;
        }
        final Object object = constantCache[i];
        // Slots that hold a resolved object, such as the preset Class in slot 1, have nothing to
        // decode.
        if (!(object instanceof String)) {
            return i;
        }
        base = 0;
        // Bits 42 to 47 select an offset from a fixed table.
        switch ((int)(l >>> 42 & 0x3FL)) {
            case 0: base = 0; break;
            case 1: base = 16; break;
            case 2: base = 56; break;
            case 3: base = 33; break;
            case 4: base = 5; break;
            case 5: base = 23; break;
            case 6: base = 60; break;
            case 7: base = 26; break;
            case 8: base = 28; break;
            case 9: base = 20; break;
            case 10: base = 53; break;
            case 11: base = 38; break;
            case 12: base = 50; break;
            case 13: base = 15; break;
            case 14: base = 10; break;
            case 15: base = 55; break;
            case 16: base = 6; break;
            case 17: base = 7; break;
            case 18: base = 3; break;
            case 19: base = 62; break;
            case 20: base = 40; break;
            case 21: base = 45; break;
            case 22: base = 46; break;
            case 23: base = 1; break;
            case 24: base = 58; break;
            case 25: base = 47; break;
            case 26: base = 30; break;
            case 27: base = 42; break;
            case 28: base = 52; break;
            case 29: base = 22; break;
            case 30: base = 59; break;
            case 31: base = 35; break;
            case 32: base = 17; break;
            case 33: base = 19; break;
            case 34: base = 63; break;
            case 35: base = 48; break;
            case 36: base = 51; break;
            case 37: base = 49; break;
            case 38: base = 4; break;
            case 39: base = 34; break;
            case 40: base = 44; break;
            case 41: base = 9; break;
            case 42: base = 25; break;
            case 43: base = 41; break;
            case 44: base = 43; break;
            case 45: base = 18; break;
            case 46: base = 29; break;
            case 47: base = 13; break;
            case 48: base = 27; break;
            case 49: base = 14; break;
            case 50: base = 12; break;
            case 51: base = 57; break;
            case 52: base = 36; break;
            case 53: base = 11; break;
            case 54: base = 31; break;
            case 55: base = 37; break;
            case 56: base = 8; break;
            case 57: base = 54; break;
            case 58: base = 2; break;
            case 59: base = 21; break;
            case 60: base = 24; break;
            case 61: base = 61; break;
            case 62: base = 39; break;
            default: base = 32; break;
        }
        final int offset = base;
        final int[] array = new int[6];
        int pos = 0;
        // Six 7-bit groups taken from the low 42 bits, each minus the offset and wrapped into
        // 0..127, form the XOR key. For example, a group of 10 with offset 16 gives 10 - 16 + 128
        // = 122.
        while (pos < 6) {
            array[pos] = (int)(l >>> 7 * (5 - pos) & 0x7FL) - offset;
            if (array[pos] < 0) {
                array[pos] += 128;
            }
            ++pos;
        }
        final char[] charArray = ((String)object).toCharArray();
        pos = 0;
        // The key repeats every six characters. A zero key value stops decoding and leaves the
        // remaining characters unchanged.
        while (pos < charArray.length) {
            final int key = array[pos % array.length];
            if (key == 0) break;
            charArray[pos] ^= key;
            ++pos;
        }
        nameCache[i] = new String(charArray);
        return i;
    }
	
	private static void initArrays()
	{
		// Slot 1 starts as a resolved Class with its name preset, so decodeString and classUnion
		// return it without decoding. Slots 0, 2, 3 and 4 hold strings.
		final Object[] cache = constantCache;
		cache[0] = "";
		cache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}
	
	private static Class classUnion(final long key)
	{
		// Decoding first guarantees nameCache holds the name. An entry that is still a String is
		// loaded with Class.forName and cached in place, and later calls return the stored Class.
		final int slot = decodeString(key);
		final Object cached = constantCache[slot];
		try
		{
			if (cached instanceof String) {
				final Class clazz = Class.forName(nameCache[slot]);
				constantCache[slot] = clazz;
				return clazz;
			}
		}
		catch (Exception ex)
		{
			// A load failure such as ClassNotFoundException becomes an unchecked exception that
			// keeps only its text.
			throw new RuntimeException(ex.toString());
		}
		return (Class)cached;
	}
	
	private static Field fieldUnion(final Class clazz, final String s, final Class fieldType) {
        // Looks only at fields declared directly on the class and requires both the name and the
        // exact type to match. Returns null when nothing matches.
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(s)) {
                if (field.getType() != fieldType) {
                    continue;
                }
                return field;
            }
        }
        return null;
    }
	
	private static Field fieldUnion2(final Class clazz, final String s, final Class fieldType) {
        final Field fieldUnion = fieldUnion(clazz, s, fieldType);
        if (fieldUnion != null) {
            return fieldUnion;
        }
        // Otherwise searches the superinterfaces depth first and returns the first match.
        final Class[] interfaces = clazz.getInterfaces();
        int i = 0;
        while (interfaces != null && i < interfaces.length) {
            final Field fieldUnion2 = fieldUnion2(interfaces[i], s, fieldType);
            if (fieldUnion2 != null) {
                return fieldUnion2;
            }
            ++i;
        }
        return null;
    }
	
	private static Field fieldUnion(final long key) {
        final int slot = decodeString(key);
        final Object cached = constantCache[slot];
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        final String s = nameCache[slot];
        // The decoded entry is owner, name and type separated by char 8. Owner and type are
        // base-36 keys resolved recursively through classUnion.
        int index = s.indexOf(8);
        final Class owner = classUnion(Long.parseLong(s.substring(0, index), 36));
        ++index;
        int end = s.indexOf(8, index);
        final String name = s.substring(index, end);
        ++end;
        final Class fieldType = classUnion(Long.parseLong(s.substring(end), 36));
        Class clazz = owner;
        // Walks up from the owner, trying declared fields and then interface fields at each level.
        // The first hit is cached in the slot.
        while (true) {
            final Field field = fieldUnion(clazz, name, fieldType);
            if (field != null) {
                constantCache[slot] = field;
                return field;
            }
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    final Field inherited = fieldUnion2(interfaces[k], name, fieldType);
                    if (inherited != null) {
                        constantCache[slot] = inherited;
                        return inherited;
                    }
                }
            }
            // Reaching Object without a match is fatal, and the message names the owner, type and
            // field.
            if (clazz.getName().equals("java.lang.Object")) {
                final StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
            clazz = clazz.getSuperclass();
            // When getSuperclass returns null, for example for an interface, the class resolved
            // from a fixed key takes its place so the walk can continue.
            if (clazz == null) {
                clazz = classUnion(212418723014522L);
            }
        }
    }
	
	private static Method methodUnion(final Class clazz, final String s, final Class returnType, final int count, final Class[] params) {
		for (final Method method : clazz.getDeclaredMethods()) {
			// Requires an exact name, return type and parameter list in order. The count must
			// match the length of params.
			if (method.getName().equals(s) && method.getReturnType() == returnType) {
				final Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == count) {
					int k = 0;
					while (true) {
						if (k >= count) {
							return method;
						}
						if (parameterTypes[k] != params[k]) break;
						++k;
					}
				}
			}
		}
		return null;
    }
	
	private static Method methodUnion2(final Class clazz, final String s, final Class returnType, final int count, final Class[] params) {
        final Method methodUnion = methodUnion(clazz, s, returnType, count, params);
        if (methodUnion != null) {
            return methodUnion;
        }
        // Same interface fallback as fieldUnion2, applied to methods.
        final Class[] interfaces = clazz.getInterfaces();
        int i = 0;
        while (interfaces != null && i < interfaces.length) {
            final Method methodUnion2 = methodUnion2(interfaces[i], s, returnType, count, params);
            if (methodUnion2 != null) {
                return methodUnion2;
            }
            ++i;
        }
        return null;
    }
	
	private static Method methodUnion(final long key) {
		final int slot = decodeString(key);
		final Object cached = constantCache[slot];
		if (!(cached instanceof String)) {
			return (Method)cached;
		}
		final String s = nameCache[slot];
		// Layout: owner, then name, then each parameter type, then the return type. Every entry
		// after the name ends with a char 8, and type keys are base 36.
		int index = s.indexOf(8);
		final Class owner = classUnion(Long.parseLong(s.substring(0, index), 36));
		++index;
		final int end = s.indexOf(8, index);
		final String name = s.substring(index, end);
		// Counts the separators after the name, one per parameter plus one for the return type.
		// For example, two parameters give parts 3 and count 2.
		int parts = -1;
		int pos = end;
		do {
			parts++;
			pos++;
		} while ((pos = s.indexOf(8, pos)) > -1);
		final int count = parts - 1;
		final Class[] params = new Class[count];
		// the entry after the parameter types is the return type
		Class type = null;
		int start = end + 1;
		// Every entry goes through classUnion. Only the first count entries are stored in params,
		// so type is left holding the last one.
		for (int k = 0; k < parts; k++) {
			final int next = s.indexOf(8, start);
			type = classUnion(Long.parseLong(s.substring(start, next), 36));
			if (k < count) {
				params[k] = type;
			}
			start = next + 1;
		}
		Class clazz = owner;
		// The first pass checks declared methods up the superclass chain as far as Object. Only
		// after that does a second pass check superinterfaces at each level.
		while (true) {
			final Method method = methodUnion(clazz, name, type, count, params);
			if (method != null) {
				constantCache[slot] = method;
				return method;
			}
			if (clazz.getName().equals("java.lang.Object")) {
				break;
			}
			// A null superclass is replaced by the class from a fixed key, and the search retries
			// from there.
			if ((clazz = clazz.getSuperclass()) == null) {
				clazz = classUnion(212418723014522L);
				continue;
			}
		}
		Class current = owner;
		while (true) {
			final Class[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int k = 0; k < interfaces.length; k++) {
					final Method method = methodUnion2(interfaces[k], name, type, count, params);
					if (method != null) {
						constantCache[slot] = method;
						return method;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			if ((current = current.getSuperclass()) == null) {
				current = classUnion(212418723014522L);
			}
		}
		// With no match anywhere, the message lists owner, return type, name and parameters, for
		// example "foo(int, java.lang.String)".
		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
		int k = 0;
		while (k < count) {
			sb.append(params[k].getName());
			if (++k < count) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}
	
	// The first character of the name selects the access kind: field get/set, static field get/set, virtual, static or special call
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final long key)
	{
		final char kind = s.charAt(0);
		Field field = null;
		Method method = null;
		try
		{
			MethodHandle handle;
			// The four field markers take the field path and every other character resolves a
			// method. Method kinds other than the virtual and static markers use findSpecial with
			// the caller class.
			if (kind != '\u00f0' && kind != '\u00d8' && kind != '\u00e4' && kind != '\u00ff') {
				method = methodUnion(key);
				final Class declaringClass = method.getDeclaringClass();
				final String name = method.getName();
				final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00e2') {
					handle = lookup.findVirtual(declaringClass, name, methodType);
				} else if (kind == '\u00cb') {
					handle = lookup.findStatic(declaringClass, name, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
				}
			} else {
				field = fieldUnion(key);
				final Class declaringClass = field.getDeclaringClass();
				final String name = field.getName();
				final Class fieldType = field.getType();
				if (kind == '\u00f0') {
					handle = lookup.findGetter(declaringClass, name, fieldType);
				} else if (kind == '\u00d8') {
					handle = lookup.findSetter(declaringClass, name, fieldType);
				} else if (kind == '\u00e4') {
					handle = lookup.findStaticGetter(declaringClass, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, fieldType);
				}
			}
			// The site's last parameter is the long key, so it is dropped from the handle's view.
			// For example, a site of type (Object, long) with a one-argument getter passes on only
			// the Object.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e)
		{
			// The message names whichever member was resolved before the failure, or " null " if
			// none was.
			final StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}
	
	// Resolves the target on first call, relinks the call site to it and invokes it with the given arguments
	private static Object resolveAndInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String s, final MethodType type, final Object[] args)
	{
		try
		{
			// The key arrives as the final boxed argument.
			final MethodHandle handle = resolveHandle(lookup, site, s, type, ((Long) args[args.length - 1]).longValue());
			// Relinking means later calls go straight to the cast handle and never reach this
			// resolver again.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The first call is still answered here by spreading the whole argument array, key
			// included, into the handle, which ignores the key.
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable thrown)
		{
			// rethrow lets checked throwables pass out unchanged without a throws clause.
			throw rethrow(thrown);
		}
	}
	
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type)
	{
		// The starting target is the resolver handle with lookup, site, name and type bound in
		// front and the call's arguments collected into an Object array, cast to the site type.
		final MutableCallSite site = new MutableCallSite(type);
		try
		{
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
			return site;
		}
		catch (Exception e)
		{
			// The wrapped failure carries the name and type so the failing site can be identified.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}
	
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		// The unchecked cast lets any Throwable, checked or not, leave without being declared. The
		// return type exists only so callers can write throw.
		throw (T) thrown;
	}
	
	private static String linkedString0(final int id, final long key)
	{
		// Cell 0 caches a call site from the bootstrap handle with type (int, long) String. Racing
		// first calls may each build one, but keep makes them all use the first one stored.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				// A linkage failure is cached as well, so every later call rethrows the same error
				// from get.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly the (int, long) String shape, which Linkage.site checked
			// while linking.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 caches the static bootstrap method of Strings. Reflective failures become
		// matching LinkageErrors before they are cached.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType bootstrapType()
	{
		// Matches the standard invokedynamic bootstrap shape: lookup, name and type, returning a
		// CallSite.
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType stringSiteType()
	{
		final Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	
	private static String linkedString1(final int id, final long key)
	{
		// Same as linkedString0 but on cell 2, so the second prefix has its own call site.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle resolverHandle()
	{
		// Cell 3 caches the resolver looked up on this class with the resolverType signature.
		// bootstrap binds it into each new site.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, MethodHandles.lookup().findStatic(KeyNameWriter.class, "", resolverType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(3, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType resolverType()
	{
		// The Object array collects the call-site arguments, with the long key as the last
		// element.
		final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
	
	// Caches each linked call site or handle once, together with any linkage error raised while creating it
	private static final class Linkage
	{
		/**
		 * Four cells: 0 and 2 hold string call sites, 1 the string bootstrap handle, and 3 the
		 * resolver handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		
		Linkage(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		
		static Linkage keep(final int cell, final Object value, final LinkageError error)
		{
			// compareAndSet keeps whatever was stored first. Reading the cell back returns that
			// winner, which may not be the object just built.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		
		Object get()
		{
			// A stored error is thrown on every access, so a failed link keeps failing the same
			// way.
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		static Object site(final MethodHandle bootstrap, final Object... arguments)
		{
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				// Accepts only a CallSite whose target type equals the requested type in
				// arguments[2]. Errors pass through, and any other throwable becomes a
				// BootstrapMethodError.
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		static Object constant(final MethodHandle bootstrap, final Object... arguments)
		{
			try {
				// Requires at least two parameters with a Lookup first. It then runs the bootstrap
				// and passes the result through an identity handle for the class in arguments[2],
				// which converts it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		
		static LinkageError failure(final ReflectiveOperationException thrown)
		{
			// An existing LinkageError cause is kept as it is.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// Defaults to IncompatibleClassChangeError and is narrowed for IllegalAccess,
			// NoSuchMethod and NoSuchField exceptions. The original cause, or the exception
			// itself, is attached.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
		
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
		{
			// Same unchecked rethrow as the outer rethrow method.
			throw (T) thrown;
		}
	}
}
