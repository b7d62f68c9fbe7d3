/*
 * Reads one value from an argument through an accessor bound in the constructor and returns its
 * text, and carries the static runtime that resolves member names and links call sites. The
 * constructor chooses the field's name and type by major version, getting the name from a lazily
 * linked call site of type (int, long) to String. A long entry selects a slot in the shared
 * constants and names tables: decodeEntry decodes the slot's text once, and loadClass,
 * resolveField41 and resolveMethod41 replace the slot with the resolved Class, Field or Method.
 * bootstrap returns a MutableCallSite whose first call binds a member handle and installs it as
 * the target, while CallLinkage caches each one-time linkage result or failure in four atomic
 * cells.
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

public class CallSiteLinker4 extends MemberBinding {
	/**
	 * Bound once per instance and only read afterwards, by format.
	 */
	private final MemberAccessor formatter;

	public CallSiteLinker4() {
		super(TypeConstants.ownerType);

		// Version 23 and later expect a field of TypeConstants.modernFieldType, older versions a
		// String field, and each branch fetches its name through its own cached call site.
		if (GameVersion.getMajorVersion() >= 23) {
			formatter = bindField(decodeSite(736, 342457706032884L), false, TypeConstants.modernFieldType);
		} else {
			formatter = bindField(linkDecode2(737, 342457706032884L), false, String.class);

		}

	}

	public String format(Object argument) {
		// The value's own toString gives the result; if the accessor yields null, this call throws
		// NullPointerException.
		return formatter.getObject(argument).toString();
	}

	/**
	 * Each slot holds either undecoded text or, after first use, the resolved Class, Field or
	 * Method that later lookups return directly.
	 */
	private static final Object[] constants = new Object[5];

	/**
	 * A non-null entry marks a slot whose text is already decoded, so decodeEntry does the work at
	 * most once per slot.
	 */
	private static final String[] names = new String[5];

	static {
		// Must fill both tables before any decodeEntry, loadClass or resolve call reads them.
		initConstants();
	}

	// The top bits of the entry select the slot, the next six bits select the key offset,
	// and the low 42 bits hold the six XOR key parts.
	private static int decodeEntry(long entry) {
		int index = (int) (entry >>> 46);
		// Several entries may point at one slot; the first decoding wins and later keys are not
		// applied again.
		if (names[index] != null) {
			return index;
		}
		Object constant = constants[index];
		// Slots already resolved, or seeded with a non-string such as int.class, need no decoding
		// and keep their current name.
		if (!(constant instanceof String)) {
			return index;
		}
		// Six bits give 64 keys, so the default case is reached only for key 63; the switch maps
		// each key to a distinct offset in 0..63.
		int key = (int) ((entry >>> 42) & 63L);
		int n = 0;
		switch (key) {
		case 0: {
			n = 21;
			break;
		}
		case 1: {
			n = 9;
			break;
		}
		case 2: {
			n = 14;
			break;
		}
		case 3: {
			n = 26;
			break;
		}
		case 4: {
			n = 56;
			break;
		}
		case 5: {
			n = 3;
			break;
		}
		case 6: {
			n = 29;
			break;
		}
		case 7: {
			n = 46;
			break;
		}
		case 8: {
			n = 33;
			break;
		}
		case 9: {
			n = 54;
			break;
		}
		case 10: {
			n = 23;
			break;
		}
		case 11: {
			n = 36;
			break;
		}
		case 12: {
			n = 58;
			break;
		}
		case 13: {
			n = 51;
			break;
		}
		case 14: {
			n = 0;
			break;
		}
		case 15: {
			n = 52;
			break;
		}
		case 16: {
			n = 25;
			break;
		}
		case 17: {
			n = 5;
			break;
		}
		case 18: {
			n = 20;
			break;
		}
		case 19: {
			n = 22;
			break;
		}
		case 20: {
			n = 63;
			break;
		}
		case 21: {
			n = 18;
			break;
		}
		case 22: {
			n = 34;
			break;
		}
		case 23: {
			n = 60;
			break;
		}
		case 24: {
			n = 48;
			break;
		}
		case 25: {
			n = 28;
			break;
		}
		case 26: {
			n = 19;
			break;
		}
		case 27: {
			n = 37;
			break;
		}
		case 28: {
			n = 24;
			break;
		}
		case 29: {
			n = 30;
			break;
		}
		case 30: {
			n = 8;
			break;
		}
		case 31: {
			n = 47;
			break;
		}
		case 32: {
			n = 59;
			break;
		}
		case 33: {
			n = 27;
			break;
		}
		case 34: {
			n = 31;
			break;
		}
		case 35: {
			n = 35;
			break;
		}
		case 36: {
			n = 32;
			break;
		}
		case 37: {
			n = 41;
			break;
		}
		case 38: {
			n = 45;
			break;
		}
		case 39: {
			n = 11;
			break;
		}
		case 40: {
			n = 50;
			break;
		}
		case 41: {
			n = 13;
			break;
		}
		case 42: {
			n = 7;
			break;
		}
		case 43: {
			n = 62;
			break;
		}
		case 44: {
			n = 6;
			break;
		}
		case 45: {
			n = 55;
			break;
		}
		case 46: {
			n = 15;
			break;
		}
		case 47: {
			n = 57;
			break;
		}
		case 48: {
			n = 53;
			break;
		}
		case 49: {
			n = 43;
			break;
		}
		case 50: {
			n = 17;
			break;
		}
		case 51: {
			n = 16;
			break;
		}
		case 52: {
			n = 10;
			break;
		}
		case 53: {
			n = 4;
			break;
		}
		case 54: {
			n = 40;
			break;
		}
		case 55: {
			n = 2;
			break;
		}
		case 56: {
			n = 1;
			break;
		}
		case 57: {
			n = 39;
			break;
		}
		case 58: {
			n = 61;
			break;
		}
		case 59: {
			n = 38;
			break;
		}
		case 60: {
			n = 49;
			break;
		}
		case 61: {
			n = 44;
			break;
		}
		case 62: {
			n = 12;
			break;
		}
		default: {
			n = 42;
			break;
		}
		}

		int mask = n;

		int[] k = new int[6];

		for (int i = 0; i < k.length; ++i) {
			// Part 0 uses bits 35..41 and part 5 bits 0..6; the offset is subtracted and negatives
			// wrap by 128, so a raw 10 with offset 21 becomes 117.
			int shift = (5 - i) * 7;
			k[i] = ((int) ((entry >>> shift) & 127L)) - mask;
			if (k[i] < 0) {
				k[i] += 128;
			}
		}
		char[] chars = ((String) constant).toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			// Parts repeat every six characters, and a zero part stops the loop, leaving that
			// character and all after it unchanged; with k[2] zero only the first two characters
			// change.
			int j = k[i % k.length];
			if (j == 0)
				break;
			chars[i] ^= j;
		}
		// Cached here so the early return above serves all later calls for this slot.
		names[index] = new String(chars);
		return index;
	}

	private static void initConstants() {
		// Slot 1 is seeded with both a Class and a name, so decodeEntry returns at once and
		// loadClass hands back int.class without reflection.
		constants[0] = "";
		constants[1] = int.class;
		names[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";

	}

	/**
	 * Resolves a slot to a Class, loading it by its decoded name on first use and storing the
	 * Class back into the slot; a failure is rethrown as RuntimeException carrying only the
	 * exception's text.
	 */
	private static Class loadClass(long key) {
		Class res = null;
		int index = decodeEntry(key);
		Object constant = constants[index];
		try {
			if (constant instanceof String) {
				res = Class.forName(names[index]);
				constants[index] = res;
				return res;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		res = (Class) constant;
		return res;
	}

	/**
	 * Checks only this class's declared fields and needs an exact name and identical type, so int
	 * and Integer never match; returns null when nothing matches.
	 */
	private static Field findField33(Class clazz, String name, Class type) {
		Field[] fields = clazz.getDeclaredFields();
		Field field = null;
		for (int i = 0; i < fields.length; ++i) {
			field = fields[i];
			if (field.getName().equals(name)) {
				if (field.getType() == type) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Searches the class itself first, then each superinterface depth first, returning the first
	 * hit.
	 */
	private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
		Field res = findField33(clazz, name, type);
		if (res != null) {
			return res;
		}
		Class[] ifaces = clazz.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; ++i) {
				res = findFieldInInterfaces(ifaces[i], name, type);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	// The signature holds the owner class key, the field name and the field type key,
	// separated by backspace characters.
	private static Field resolveField41(long key) {
		// A slot resolved earlier holds the Field itself, so no parsing or search happens.
		int pointer = decodeEntry(key);
		Object link = constants[pointer];
		if (!(link instanceof String)) {
			return (Field) link;
		}
		String signature = names[pointer];
		int mark = 0;
		int begin = 0;

		// Keys are base-36 text, so a key written "zz" parses to 35 * 36 + 35 = 1295.
		mark = signature.indexOf(8);
		Class owner = loadClass(Long.parseLong(signature.substring(begin, mark), 36));
		begin = mark + 1;

		mark = signature.indexOf(8, begin);
		String name = signature.substring(begin, mark);
		begin = mark + 1;

		// The type key runs to the end of the signature, having no separator after it.
		Class type = loadClass(Long.parseLong(signature.substring(begin), 36));

		Field res = null;
		Class clazz = owner;

		// For each class in the chain, its own fields are tried before its interfaces; the search
		// ends once java.lang.Object has been searched.
		while (true) {
			res = findField33(clazz, name, type);
			if (res != null) {
				constants[pointer] = res;
				return res;
			}
			Class[] ifaces = clazz.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; ++i) {
					res = findFieldInInterfaces(ifaces[i], name, type);
					if (res != null) {
						constants[pointer] = res;
						return res;
					}
				}
			}
			if (clazz.getName().equals("java.lang.Object")) {
				break;
			}
			clazz = clazz.getSuperclass();
			// An owner with no superclass, such as an interface, continues from the class stored
			// under a fixed entry.
			if (clazz == null) {
				clazz = loadClass(266687879744927L);
			}
		}
		// Reached only when no class or interface in the chain declares a matching field.
		StringBuffer buf = new StringBuffer();
		buf.append("NoSuchFieldException in ");
		buf.append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
		throw new RuntimeException(buf.toString());
	}

	/**
	 * Requires the same name, identical return type, exactly n parameters and identical types in
	 * order; the first declared match is returned, else null.
	 */
	private static Method findMethod33(Class clazz, String name, Class returnType, int n, Class[] parameterTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		Method method = null;
		for (int i = 0; i < methods.length; ++i) {
			method = methods[i];
			if (method.getName().equals(name)) {
				if (method.getReturnType() == returnType) {
					Class[] parameters = method.getParameterTypes();
					if (parameters.length == n) {
						boolean eq = true;
						for (int k = 0; k < parameters.length; ++k) {
							if (parameters[k] != parameterTypes[k]) {
								eq = false;
								break;
							}
						}
						if (eq) {
							return method;
						}
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int n,
			Class[] parameterTypes) {
		Method res = findMethod33(clazz, name, returnType, n, parameterTypes);
		if (res != null) {
			return res;
		}
		Class[] ifaces = clazz.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; ++i) {
				res = findMethodInInterfaces(ifaces[i], name, returnType, n, parameterTypes);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	// The signature holds the owner class key, the method name, the parameter type keys and
	// finally the return type key, separated by backspace characters.
	private static Method resolveMethod41(long key) {
		int pointer = decodeEntry(key);
		Object link = constants[pointer];
		if (!(link instanceof String)) {
			return (Method) link;
		}
		String signature = names[pointer];
		int mark = 0;
		int begin = 0;
		int end = 0;

		mark = signature.indexOf(8);
		Class owner = loadClass(Long.parseLong(signature.substring(begin, mark), 36));
		begin = mark + 1;

		mark = signature.indexOf(8, begin);
		String name = signature.substring(begin, mark);

		// Counts separators from the one after the name: for owner, name, P and R separated as
		// shown, two are found, so n is 2 and k is 1, meaning one parameter P and return type R.
		int n = -1;
		end = mark;
		do {
			++n;
			++end;
		} while ((end = signature.indexOf(8, end)) > -1);

		int k = n - 1;

		Class[] parameterTypes = new Class[k];
		Class returnType = null;

		begin = mark + 1;
		for (int i = 0; i < n; ++i) {
			end = signature.indexOf(8, begin);
			returnType = loadClass(Long.parseLong(signature.substring(begin, end), 36));
			if (i < k) {
				parameterTypes[i] = returnType;
			}
			begin = end + 1;
		}
		Class c = owner;

		Method res = null;

		// The class chain is searched first, so a method declared in a superclass is preferred
		// over one found only in an interface.
		do {
			res = findMethod33(c, name, returnType, k, parameterTypes);
			if (res != null) {
				constants[pointer] = res;
				return res;
			}
			if (c.getName().equals("java.lang.Object")) {
				c = null;
				break;
			}
			c = c.getSuperclass();
			if (c == null) {
				c = loadClass(266687879744927L);
				continue;
			}
		} while (c != null);

		// Second pass: the interfaces of each class in the chain, searched depth first.
		c = owner;
		Class[] ifaces = null;

		do {
			ifaces = c.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; ++i) {
					res = findMethodInInterfaces(ifaces[i], name, returnType, k, parameterTypes);
					if (res != null) {
						constants[pointer] = res;
						return res;
					}
				}
			}
			if (c.getName().equals("java.lang.Object")) {
				c = null;
				break;
			}
			c = c.getSuperclass();
			if (c == null) {
				c = loadClass(266687879744927L);
			}
		} while (c != null);

		// The message lists owner, return type, name and parameter types in the order they were
		// parsed.
		StringBuffer buf = new StringBuffer();
		buf.append("NoSuchMethodException in ");
		buf.append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name);
		buf.append('(');
		for (int i = 0; i < k; ++i) {
			buf.append(parameterTypes[i].getName());
			if (i + 1 < k) {
				buf.append(", ");
			}
		}
		buf.append(')');
		throw new RuntimeException(buf.toString());
	}

	// The first character of the name selects the handle kind: field getter/setter
	// (instance or static), or a virtual, static or special method.
	private static MethodHandle bindHandle(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, long key) {
		char kind = name.charAt(0);
		MethodHandle handle = null;
		Method method = null;
		Field field = null;
		try {
			// The char with code 229 gives an instance getter, 'B' an instance setter, 'c' a
			// static getter and 'b' the static setter of the default branch.
			if (kind == 'c' || kind == 'b' || kind == 'B' || kind == 229) {
				field = resolveField41(key);
				// The handle is looked up again through the caller's Lookup, so the caller's
				// access rules decide whether binding succeeds.
				Class owner = field.getDeclaringClass();
				String fname = field.getName();
				Class ftype = field.getType();
				switch (kind) {
				case 229:
					handle = caller.findGetter(owner, fname, ftype);
					break;
				case 'B':
					handle = caller.findSetter(owner, fname, ftype);
					break;
				case 'c':
					handle = caller.findStaticGetter(owner, fname, ftype);
					break;
				default:
					handle = caller.findStaticSetter(owner, fname, ftype);
				}
			} else {
				method = resolveMethod41(key);
				Class owner = method.getDeclaringClass();
				String fname = method.getName();
				MethodType ftype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'T' gives a virtual call, 'W' a static one; any other kind binds a special call
				// with the caller's lookup class as the special caller.
				if (kind == 'T') {
					handle = caller.findVirtual(owner, fname, ftype);
				} else if (kind == 'W') {
					handle = caller.findStatic(owner, fname, ftype);
				} else {
					handle = caller.findSpecial(owner, fname, ftype, caller.lookupClass());
				}
			}
			// The call site passes the entry as a trailing long, which the member never takes; a
			// member of type (String)Object becomes (String, long)Object here.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ");
			builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
			builder.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
		return handle;
	}

	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, Object[] arguments) {
		try {
			// The collector boxes the trailing long, so the last array element is a Long holding
			// the entry.
			MethodHandle handle = bindHandle(caller, site, name, type, ((Long) arguments[arguments.length - 1]));
			// Later calls go straight to the bound member; only this first call takes the
			// bootstrap path.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// Serves the current call by spreading the collected arguments into the newly bound
			// handle.
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			// rethrow always throws, so the cast only satisfies the compiler and checked
			// throwables escape unwrapped.
			throw ((java.lang.RuntimeException) (rethrow(thrown)));
		}
	}

	/**
	 * The initial target gathers every call argument into an Object[] and calls invokeBootstrap
	 * with caller, site, name and type bound in front, so the first call links the site.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite site = null;
		site = new MutableCallSite(type);
		try {
			MethodHandle handle = MethodHandles.insertArguments(
					invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name,
					type);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append("").append(" : ").append(name).append(" : ").append(type.toString());
			throw new RuntimeException(builder.toString(), e);
		}
		return site;
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, is thrown as is.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Cell 0 and cell 2 hold decoding call sites, cell 1 the bootstrap handle and cell 3 the
	 * invokeBootstrap handle.
	 */
	private final static class CallLinkage {

		private final static AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);

		private final Object value;

		private final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int index, Object value, LinkageError error) {
			// Under a race the first stored result wins and every caller gets that stored cell, so
			// all threads see one outcome.
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A failed linkage is cached too, so each later call throws the same LinkageError instead
		 * of retrying.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Accepts the result only if it is a CallSite whose target type equals the MethodType
		 * passed as the third argument; Errors pass through, other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle kit, Object... args) {
			try {
				Object res = kit.invokeWithArguments(args);
				if (!(res instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				Object expectedType = args[2];
				MethodType foundType = ((java.lang.invoke.CallSite) res).getTarget().type();
				if (!foundType.equals(expectedType))
					throw new WrongMethodTypeException();
				return res;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Requires a handle taking a Lookup first and at least two parameters, then adapts its
		 * result to the Class passed as the third argument.
		 */
		static Object constant(MethodHandle kit, Object... args) {
			try {
				java.lang.invoke.MethodType type = kit.type();
				if (type.parameterCount() < 2 || type.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class ptype = (Class) args[2];
				return MethodHandles.identity(ptype).invoke(kit.invokeWithArguments(args));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is; otherwise
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError, and any other
		 * becomes IncompatibleClassChangeError, each with the same message.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof LinkageError)
				return (LinkageError) cause;
			LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
				le = new IllegalAccessError(ex.getMessage());
			if (ex instanceof NoSuchMethodException)
				le = new NoSuchMethodError(ex.getMessage());
			if (ex instanceof NoSuchFieldException)
				le = new NoSuchFieldError(ex.getMessage());
			le.initCause(ex.getCause() == null ? ex : ex.getCause());
			return le;
		}

		/**
		 * Like rethrow, lets any Throwable out unwrapped.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			throw (T) ex;
		}

	}

	/**
	 * Matches invokeBootstrap's signature: Lookup, MutableCallSite, String, MethodType and
	 * Object[] to Object.
	 */
	private static MethodType invokeBootstrapType() {
		Class<?>[] types = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class,
				java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class,
				Object[].class };
		return MethodType.methodType(java.lang.Object.class, types);
	}

	/**
	 * Resolves a static method of this class with that type once and caches the handle, or the
	 * mapped failure, in cell 3.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallLinkage link = CallLinkage.cells.get(3);
		if (link == null) {
			try {
				MethodHandle h = java.lang.invoke.MethodHandles.lookup().findStatic(CallSiteLinker4.class, "",
						invokeBootstrapType());
				link = CallLinkage.keep(3, h, null);
			} catch (ReflectiveOperationException ex) {
				link = CallLinkage.keep(3, null, CallLinkage.failure(ex));
			} catch (LinkageError ex) {
				link = CallLinkage.keep(3, null, ex);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] types = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
				java.lang.invoke.MethodType.class };
		return MethodType.methodType(java.lang.invoke.CallSite.class, types);
	}

	/**
	 * Resolves Strings.bootstrap with type (Lookup, String, MethodType) to CallSite once, caching
	 * it or its failure in cell 1.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage link = CallLinkage.cells.get(1);
		if (link == null) {
			try {
				MethodHandle h = java.lang.invoke.MethodHandles.lookup().findStatic(Strings.class, "bootstrap",
						bootstrapType());
				link = CallLinkage.keep(1, h, null);
			} catch (ReflectiveOperationException ex) {
				link = CallLinkage.keep(1, null, CallLinkage.failure(ex));
			} catch (LinkageError ex) {
				link = CallLinkage.keep(1, null, ex);
			}
		}
		return (MethodHandle) link.get();
	}

	/**
	 * The (int, long) to String shape is both the requested site type and the exact type
	 * invokeExact uses below.
	 */
	private static MethodType decodeType() {
		Class<?>[] types = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(java.lang.String.class, types);
	}

	/**
	 * Links its site once through Strings.bootstrap, caching it in cell 0; invokeExact needs the
	 * target to be exactly (int, long) to String, which CallLinkage.site checked when linking.
	 */
	private static String decodeSite(int n, long key) {
		CallLinkage link = CallLinkage.cells.get(0);
		if (link == null) {
			try {
				link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError ex) {
				link = CallLinkage.keep(0, null, ex);
			}
		}
		try {
			CallSite site = (CallSite) link.get();
			MethodHandle mh = site.getTarget();
			return (String) mh.invokeExact(n, key);
		} catch (Throwable t) {
			// Any failure of the decoding call is rethrown unchanged.
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Same as decodeSite but with its own site in cell 2, so the two decoders never share a linked
	 * target.
	 */
	private static String linkDecode2(int n, long key) {
		CallLinkage link = CallLinkage.cells.get(2);
		if (link == null) {
			try {
				link = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError ex) {
				link = CallLinkage.keep(2, null, ex);
			}
		}
		try {
			CallSite site = (CallSite) link.get();
			MethodHandle mh = site.getTarget();
			return (String) mh.invokeExact(n, key);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

}
