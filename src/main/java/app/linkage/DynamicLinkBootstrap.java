/*
 * Reacts to change events on a ScrollPanel2 by turning its title text into a NamePair kept in the
 * App world and in the panel list. The separators used for splitting come from helpers that each
 * link a call site once, cache it in a shared LinkageCell slot and invoke it with an int token and
 * a long seed. This class's own bootstrap builds MutableCallSites whose first call runs
 * bootstrapInvoke, which resolves a Field or Method from the trailing long, installs a direct
 * handle and calls it. resolvedCache and encryptedNames are static tables that are filled lazily
 * for each slot.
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

class DynamicLinkBootstrap implements ChangeListener {
	final ScrollPanel2 host;

	DynamicLinkBootstrap(ScrollPanel2 host) {
		this.host = host;
	}

	/**
	 * Empty title text does nothing. The first split piece becomes the user name and the second,
	 * when there is one, the custom name, so text without a separator maps a name to itself. A
	 * pair that findPair returns for the user is removed from the world and from the host before
	 * the new pair is added to both, so entering a user again replaces that pair instead of adding
	 * a second one.
	 */
	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		String label = ScrollPanel2.getTitleLabel(host).getText();

		if(label.isEmpty()) return;

		String sep = splitSeparator(967,333233716423235L);
		String[] parts = label.split(sep);

		// When the text contains this pattern, the split is redone with another separator, and
		// that result replaces the first one.
		if(label.contains(containsSeparator(968,333233716423235L))) {
			parts = label.split(altSplitSeparator(969,333233716423235L));
		}

		String user = parts[0];
		String custom = parts.length > 1 ? parts[1] : parts[0];
		// The title is cleared before the world is updated, so the text is gone even if a later
		// step throws.
		ScrollPanel2.getTitleLabel(host).setText("");

		NamePair existing = App.instance.getWorld().findPair(user);

		if(existing != null) {
			App.instance.getWorld().removePair(existing);
			host.removeItem(user);
		}

		existing = new NamePair(user, custom);
		App.instance.getWorld().addPair(existing);
		host.addItem(existing);
	}

	/**
	 * Uses call-site cell 2 and creates the site on first use. A LinkageError raised while
	 * creating it is stored in the cell, so every later call throws that error again instead of
	 * retrying.
	 */
	private static String containsSeparator(final int token, final long seed) {
		final int cell = 2;
		LinkageCell linked = LinkageCell.cells.get(cell);
		if(linked == null) {
			try { linked = LinkageCell.store(cell, LinkageCell.makeSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringDecodeType()), null); }
			catch(LinkageError le) { linked = LinkageCell.store(cell, null, le); }
		}
		// invokeExact needs the target type to be exactly (int, long) returning String, which
		// makeSite checks against stringDecodeType when the site is linked.
		try { return (String)((CallSite)linked.get()).getTarget().invokeExact(token, seed); }
		catch (Throwable ex) { throw LinkageCell.rethrowUnchecked(ex); }
	}

	/**
	 * Works the same way as containsSeparator but uses cell 3.
	 */
	private static String altSplitSeparator(final int token, final long seed) {
		final int cell = 3;
		LinkageCell linked = LinkageCell.cells.get(cell);
		if(linked == null) {
			try { linked = LinkageCell.store(cell, LinkageCell.makeSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringDecodeType()), null); }
			catch(LinkageError le) { linked = LinkageCell.store(cell, null, le); }
		}
		try { return (String)((CallSite)linked.get()).getTarget().invokeExact(token, seed); }
		catch (Throwable ex) { throw LinkageCell.rethrowUnchecked(ex); }
	}

	/**
	 * Each slot holds either a String that is still unresolved or the Class, Field or Method
	 * already resolved from it, and that object replaces the string after the first resolution.
	 */
	final static private Object[] resolvedCache;
	/**
	 * Holds the decoded text for each slot once decodeName has run; resolveField and resolveMethod
	 * parse their specs from here.
	 */
	final static private String[] encryptedNames;
	static {
		resolvedCache = new Object[5];
		encryptedNames = new String[5];
		// Must run after both arrays are allocated, because it writes into them.
		initTables();
	};

	// XOR-decodes the cached string of the slot held in the top bits, once per slot
	private static int decodeName(final long encoded) {
		// The slot comes from bits 46 and up, and the key flavor from the six bits 42 to 47. For
		// example, an encoded value in the range 2^46 to 2^47 gives slot 1, which initTables has
		// already filled, so the method returns at once.
		int slot = (int)(encoded >>> 46);
		// Returns early when the text is already decoded or the slot already holds a resolved
		// object, so a slot's string is normally decoded only on its first use.
		if(encryptedNames[slot] != null) return slot;
		Object cached = resolvedCache[slot];
		if(!(cached instanceof String)) return slot;
		// The flavor ranges from 0 to 63. Cases 0 to 62 pick a base value from the switch, and 63
		// falls to the default.
		int flavor = (int)((encoded >>> 42) & 0x3F);
		int baseKey;
		switch(flavor) {
			case 0: baseKey = 0; break;
			case 1: baseKey = 50; break;
			case 2: baseKey = 41; break;
			case 3: baseKey = 2; break;
			case 4: baseKey = 61; break;
			case 5: baseKey = 51; break;
			case 6: baseKey = 38; break;
			case 7: baseKey = 46; break;
			case 8: baseKey = 28; break;
			case 9: baseKey = 12; break;
			case 10: baseKey = 33; break;
			case 11: baseKey = 39; break;
			case 12: baseKey = 27; break;
			case 13: baseKey = 18; break;
			case 14: baseKey = 6; break;
			case 15: baseKey = 60; break;
			case 16: baseKey = 58; break;
			case 17: baseKey = 30; break;
			case 18: baseKey = 43; break;
			case 19: baseKey = 19; break;
			case 20: baseKey = 53; break;
			case 21: baseKey = 59; break;
			case 22: baseKey = 63; break;
			case 23: baseKey = 11; break;
			case 24: baseKey = 9; break;
			case 25: baseKey = 37; break;
			case 26: baseKey = 13; break;
			case 27: baseKey = 31; break;
			case 28: baseKey = 45; break;
			case 29: baseKey = 22; break;
			case 30: baseKey = 49; break;
			case 31: baseKey = 25; break;
			case 32: baseKey = 48; break;
			case 33: baseKey = 1; break;
			case 34: baseKey = 52; break;
			case 35: baseKey = 62; break;
			case 36: baseKey = 5; break;
			case 37: baseKey = 56; break;
			case 38: baseKey = 3; break;
			case 39: baseKey = 26; break;
			case 40: baseKey = 15; break;
			case 41: baseKey = 21; break;
			case 42: baseKey = 29; break;
			case 43: baseKey = 42; break;
			case 44: baseKey = 17; break;
			case 45: baseKey = 35; break;
			case 46: baseKey = 4; break;
			case 47: baseKey = 10; break;
			case 48: baseKey = 24; break;
			case 49: baseKey = 7; break;
			case 50: baseKey = 44; break;
			case 51: baseKey = 16; break;
			case 52: baseKey = 55; break;
			case 53: baseKey = 57; break;
			case 54: baseKey = 36; break;
			case 55: baseKey = 23; break;
			case 56: baseKey = 32; break;
			case 57: baseKey = 8; break;
			case 58: baseKey = 20; break;
			case 59: baseKey = 34; break;
			case 60: baseKey = 47; break;
			case 61: baseKey = 54; break;
			case 62: baseKey = 14; break;
			default: baseKey = 40; break;
		}
		int[] keyBytes = new int[6];
		for(int i = 0; i < keyBytes.length; i++) {
			// Takes six 7-bit groups from bits 35 down to 0, the highest group first, subtracts
			// the base value and wraps the result into 0 to 127. For example, a group of 5 with
			// base 9 gives -4, which becomes 124.
			int b = (int)((encoded >>> (7 * (5 - i))) & 0x7F) - baseKey;
			keyBytes[i] = b < 0 ? b + 0x80 : b;
		}
		char[] chars = ((String)cached).toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int k = keyBytes[i % keyBytes.length];
			// A zero key stops the loop, so every character from there on stays as it is.
			if(k == 0) break;
			chars[i] ^= k;
		}
		encryptedNames[slot] = new String(chars);
		return slot;
	}

	/**
	 * Presets slot 1 to int.class with its text already filled in, so decodeName returns
	 * immediately for that slot and loadClass returns the class directly.
	 */
	private static void initTables() {
		Object[] opcodes = resolvedCache;
		opcodes[0] = "";
		opcodes[1] = int.class;
		encryptedNames[1] = "java/lang/Integer";
		opcodes[2] = "";
		opcodes[3] = "";
		opcodes[4] = "";
	}

	/**
	 * The first call for a slot loads the class by its decoded name and caches the Class object in
	 * the slot. A loading failure becomes a RuntimeException that carries only the exception's
	 * text. A slot that already holds a Field or Method would fail the cast at the end.
	 */
	private static Class loadClass(final long encoded) {
		Class ret = null;

		int idx = decodeName(encoded);

		Object cached = resolvedCache[idx];

		try {
			if(cached instanceof String) {
				ret = Class.forName(encryptedNames[idx]);

				resolvedCache[idx] = ret;
				return ret;
			}
		}
		catch(Exception e) {
			throw new RuntimeException(e.toString());
		}

		ret = (Class)cached;
		return ret;
	}

	/**
	 * Matches only members declared directly on target, with an equal name and the identical field
	 * type, so inherited fields are not found here.
	 */
	private static Field findDeclaredField(Class target, String name, Class type) {
		Field[] fields = target.getDeclaredFields();
		for(Field f : fields) {
			if(f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Searches depth-first, first the class's own declared fields and then each interface in
	 * declaration order, returning the first match.
	 */
	private static Field findFieldRecursive(Class cur, String name, Class type) {
		Field recurs = findDeclaredField(cur, name, type);

		if(recurs != null) return recurs;

		Class[] interfaces = cur.getInterfaces();
		if(interfaces != null) {
			for(int i=0; i<interfaces.length; i++) {
				recurs = findFieldRecursive(interfaces[i], name, type);
				if(recurs != null) return recurs;
			}
		}

		return null;
	}

	/**
	 * The spec reads as a base-36 owner code, '\b', the field name, '\b', then a base-36 type
	 * code. Owner and type are resolved through loadClass, which decodes their own slots. The walk
	 * checks each class's declared fields, then its interfaces, then moves to the superclass, and
	 * stops after java.lang.Object. A found field replaces the string in the slot.
	 */
	private static Field resolveField(final long encoded) {
		Field field = null;

		int idx = decodeName(encoded);
		Object cached = resolvedCache[idx];

		if(cached instanceof String) {
			String spec = encryptedNames[idx];
			int j = 0;
			int k = 0;
			Class owner = null;
			Class type = null;
			String name = null;

			k = spec.indexOf('\b');
			owner = loadClass(Long.parseLong(spec.substring(j, k), 36));
			j = k + 1;
			k = spec.indexOf('\b', j);
			name = spec.substring(j, k);
			j = k + 1;
			type = loadClass(Long.parseLong(spec.substring(j), 36));

			Class ownerIt = owner;
			do {
				field = findDeclaredField(ownerIt, name, type);
				if(field != null) {
					resolvedCache[idx] = field;
					return field;
				}

				Class[] interfaces = ownerIt.getInterfaces();
				if(interfaces != null) {
					for(int i=0; i < interfaces.length; i++) {
						field = findFieldRecursive(interfaces[i], name, type);
						if(field != null) {
							resolvedCache[idx] = field;
							return field;
						}
					}
				}

				if(ownerIt.getName().equals("java.lang.Object")) {
					break;
				}

				ownerIt = ownerIt.getSuperclass();

				// When getSuperclass gives null, as for an interface, the walk continues from the
				// class that loadClass returns for the fixed code.
				if(ownerIt == null) {
					ownerIt = loadClass(267377071750196L);
				}
			} while(true);

			// Reached only when the walk passes java.lang.Object without a match.
			StringBuffer msg = new StringBuffer();
			msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
			throw new RuntimeException(msg.toString());
		}
		else {
			field = (Field)cached;
		}

		return field;
	}

	private static Method findDeclaredMethod(Class target, String name, Class ret, int nParams, Class[] params) {
		Method[] methods = target.getDeclaredMethods();
		for(Method m : methods) {
			if(m.getName().equals(name) && m.getReturnType() == ret) {
				Class params2[] = m.getParameterTypes();
				if(params2.length == nParams) {
					boolean found = true;
					for(int i=0; i<nParams; i++) {
						if(params2[i] != params[i]) {
							found = false;
							break;
						}
					}
					if(found) {
						return m;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodRecursive(Class cur, String name, Class ret, int nParams, Class[] params) {
		Method recurs = findDeclaredMethod(cur, name, ret, nParams, params);

		if(recurs != null) return recurs;

		Class[] interfaces = cur.getInterfaces();
		if(interfaces!=null) {
			for(int i=0; i<interfaces.length; i++) {
				recurs = findMethodRecursive(interfaces[i], name, ret, nParams, params);
				if(recurs != null) return recurs;
			}
		}

		return null;
	}

	/**
	 * After the owner and the name, the spec needs a base-36 type code ended by '\b' for each
	 * entry, the last entry being the return type. For example, owner\bname\bA\bB\bR\b counts
	 * three entries, so params becomes [A, B] and the return type is R. A missing final delimiter
	 * makes a substring call fail.
	 */
	private static Method resolveMethod(final long encoded) {
		Method method = null;

		int idx = decodeName(encoded);
		Object cached = resolvedCache[idx];

		if(cached instanceof String) {
			String spec = encryptedNames[idx];
			int j = 0;
			int k = 0;
			int l = 0;

			Class owner = null;
			String name = null;
			Class returnType = null;
			int nParams = -1;
			Class[] params = null;

			k = spec.indexOf('\b');
			owner = loadClass(Long.parseLong(spec.substring(j, k), 36));
			j = k + 1;
			k = spec.indexOf('\b', j);
			name = spec.substring(j, k);

			// count the type entries after the name, each one terminated by a delimiter
			l = k;
			do {
				++nParams;
				++l;
			}
			while((l = spec.indexOf('\b', l)) > -1);

			// the last entry is the return type, the others are the parameters
			int paramOffset = nParams;
			--nParams;
			params = new Class[nParams];
			j = k + 1;
			for(l=0; l<paramOffset; l++) {
				k = spec.indexOf('\b', j);

				// after the last iteration this holds the return type
				returnType = loadClass(Long.parseLong(spec.substring(j, k), 36));

				if(l < nParams) params[l] = returnType;
				j = k + 1;
			}

			// The first pass checks only methods declared on the superclass chain, and the second
			// pass checks the interfaces of each class in the chain, so a class method is chosen
			// over an interface method with the same signature. A match needs the identical return
			// type and parameter classes.
			Class ownerIt = owner;
			do {
				method = findDeclaredMethod(ownerIt, name, returnType, nParams, params);
				if(method != null) {
					resolvedCache[idx] = method;
					return method;
				}

				if(ownerIt.getName().equals("java.lang.Object")) {
					break;
				}

				ownerIt = ownerIt.getSuperclass();

				if(ownerIt == null) {
					ownerIt = loadClass(267377071750196L);
					continue;
				}
			} while(true);

			ownerIt = owner;
			do {
				Class[] interfaces = ownerIt.getInterfaces();
				if(interfaces != null) {
					for(int i=0; i < interfaces.length; i++) {
						method = findMethodRecursive(interfaces[i], name, returnType, nParams, params);
						if(method != null) {
							resolvedCache[idx] = method;
							return method;
						}
					}
				}
				if(ownerIt.getName().equals("java.lang.Object")) {
					break;
				}
				ownerIt = ownerIt.getSuperclass();
				if(ownerIt == null) {
					ownerIt = loadClass(267377071750196L);
				}
			} while(true);

			// The message lists the owner, the return type, the name and the parameter classes.
			StringBuffer msg = new StringBuffer();
			msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for(int i = 0; i < nParams; i++) {
				msg.append(params[i].getName());
				if((i+1) < nParams) msg.append(", ");
			}
			msg.append(')');
			throw new RuntimeException(msg.toString());
		}
		else {
			method = (Method)cached;
		}

		return method;
	}

	/**
	 * The first character of callDesc picks the handle kind. 's' gives an instance getter, 0xA3 a
	 * setter, 'V' a static getter and 0xC7 a static setter. For the other characters, 0xE6 gives a
	 * virtual method, 0xD9 a static method, and anything else a special method with the lookup
	 * class as caller.
	 */
	@SuppressWarnings("fallthrough")
	private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String callDesc, java.lang.invoke.MethodType callType, final long encoded) {
		MethodHandle ret = null;
		Field f = null;
		Method m = null;
		try {
			switch(callDesc.charAt(0)) {
				// Getters and setters.
				case 's':
				case (char)0xA3:
				case 'V':
				case (char)0xC7: {
					f = resolveField(encoded);

					Class clazz = f.getDeclaringClass();
					String fname = f.getName();
					Class type = f.getType();

					switch(callDesc.charAt(0)) {
						case 's': {
							ret = lookup.findGetter(clazz, fname, type);
							break;
						}
						case (char)0xA3: {
							ret = lookup.findSetter(clazz, fname, type);
							break;
						}
						case 'V': {
							ret = lookup.findStaticGetter(clazz, fname, type);
							break;
						}
						default:
							ret = lookup.findStaticSetter(clazz, fname, type);
							break;
					}
					// Adds a long parameter in last position so the handle accepts and ignores the
					// encoded value that each call site passes last. For example, a getter of type
					// (owner) becomes (owner, long), which matches a two-parameter call type.
					ret = MethodHandles.dropArguments(ret, callType.parameterCount()-1, long.class);
					break;
				}

				// All other method types
				default: {
					m = resolveMethod(encoded);
					Class clazz = m.getDeclaringClass();
					String name = m.getName();
					java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());

					switch(callDesc.charAt(0)) {
						case (char)0xE6: {
							ret = lookup.findVirtual(clazz, name, methodType);
							break;
						}
						case (char)0xD9: {
							ret = lookup.findStatic(clazz, name, methodType);
							break;
						}
						default: {
							ret = lookup.findSpecial(clazz, name, methodType, lookup.lookupClass());
							break;
						}
					}
					ret = MethodHandles.dropArguments(ret, callType.parameterCount()-1, long.class);
					break;
				}
			}
		}
		catch(Exception ex) {
			// Any lookup failure becomes a RuntimeException naming the exception class, the
			// resolved member if there is one, and the exception text.
			StringBuilder sb = new StringBuilder();

			sb.append(ex.getClass().getName()).append(" : ");
			sb.append(f!=null ? f.toString() : (m != null ? m.toString() : " null "));
			sb.append(" : ");
			sb.append(ex.toString());

			throw new RuntimeException(sb.toString());
		}
		return ret;
	}

	/**
	 * Runs on the first call through a site. The encoded long is taken from the last argument, the
	 * resolved handle is cast to the call type and installed so that later calls go straight to
	 * it, and this call is then completed by spreading linkArgs into that handle. Any throwable is
	 * rethrown unchanged.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String callDesc, java.lang.invoke.MethodType callType, Object[] linkArgs) {
		MethodHandle ret = null;
		try {
			ret = makeHandle(lookup, callSite, callDesc, callType, (Long)linkArgs[linkArgs.length-1]);

			callSite.setTarget(MethodHandles.explicitCastArguments(ret, callType));
			ret = ret.asSpreader(Object[].class, linkArgs.length);

			return ret.invoke(linkArgs);
		}
		catch(Throwable ex) { throw rethrow(ex); }
	}

	/**
	 * The site's first target collects every call argument into an Object[] and passes it to the
	 * handle from invokeBootstrapHandle, with the lookup, the site, callDesc and callType bound in
	 * front. That handle's type is invokeBootstrapType, which has the same parameter list as
	 * bootstrapInvoke.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String callDesc, java.lang.invoke.MethodType callType) {
		MutableCallSite ret = new MutableCallSite(callType);
		try {
			final MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, callType.parameterCount()), 0, lookup, ret, callDesc, callType), callType);
			ret.setTarget(target);
		}
		catch(Exception e) {
			throw new RuntimeException(""+" : "+callDesc+" : "+callType.toString(), e);
		}

		return ret;
	}

	/**
	 * The unchecked cast lets a checked throwable leave the method without being declared. The
	 * RuntimeException return type lets callers write throw rethrow(ex) so the compiler sees the
	 * path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw (T)ex;
	}

	/**
	 * Cells 0, 2 and 3 hold call sites and cells 1 and 4 hold method handles, all in one array, so
	 * a new user must take a free index. Each cell keeps either a value or the LinkageError from
	 * creating it.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);
		final Object value; final LinkageError error;
		LinkageCell(Object v, LinkageError b) { value = v; error = b; }
		/**
		 * Sets the slot only while it is empty and then returns whatever the slot holds, so when
		 * two threads race on first use both get the same cell and the loser's result is
		 * discarded.
		 */
		static LinkageCell store(int i, Object v, LinkageError b) {
			cells.compareAndSet(i, null, new LinkageCell(v, b));
			return cells.get(i);
		}
		Object get() { if(error != null) throw error; return value; }
		/**
		 * Calls the bootstrap handle with the lookup, name and type, and requires a CallSite whose
		 * target type equals args[2]. Errors pass through unchanged and other throwables are
		 * wrapped in a BootstrapMethodError.
		 */
		static Object makeSite(MethodHandle bsm, Object... args) {
			try {
				Object r = bsm.invokeWithArguments(args);
				if(!(r instanceof CallSite)) throw new ClassCastException();
				if(!((CallSite)r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return r;
			}
			catch(Error ym) { throw ym; } catch(Throwable t) { throw new BootstrapMethodError(t); }
		}
		static Object makeConstant(MethodHandle bsm, Object... args) {
			try {
				if(bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
			}
			catch(Error ym) { throw ym; } catch(Throwable t) { throw new BootstrapMethodError(t); }
		}
		/**
		 * Returns the cause when it is already a LinkageError. Otherwise it picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, or
		 * IncompatibleClassChangeError for any other type, and attaches the original cause or the
		 * exception itself.
		 */
		static LinkageError toLinkageError(ReflectiveOperationException r) {
			if(r.getCause() instanceof LinkageError) return (LinkageError)r.getCause();
			LinkageError t = new IncompatibleClassChangeError(r.getMessage());
			if(r instanceof IllegalAccessException) t = new IllegalAccessError(r.getMessage());
			if(r instanceof NoSuchMethodException) t = new NoSuchMethodError(r.getMessage());
			if(r instanceof NoSuchFieldException) t = new NoSuchFieldError(r.getMessage());
			t.initCause(r.getCause()==null ? r : r.getCause());
			return t;
		}
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T)t; }
	}

	/**
	 * Works the same way as containsSeparator but uses cell 0.
	 */
	private static String splitSeparator(final int token, final long seed) {
		final int cell = 0;
		LinkageCell linked = LinkageCell.cells.get(cell);
		if(linked == null) {
			try { linked = LinkageCell.store(cell, LinkageCell.makeSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringDecodeType()), null); }
			catch(LinkageError le) { linked = LinkageCell.store(cell, null, le); }
		}
		try { return (String)((CallSite)linked.get()).getTarget().invokeExact(token, seed); }
		catch (Throwable ex) { throw LinkageCell.rethrowUnchecked(ex); }
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	/**
	 * Looks up the static bootstrap method on Strings once and keeps it in cell 1. A failed lookup
	 * is stored as a LinkageError and thrown again on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(1);
		if(linked == null) {
			try { linked = LinkageCell.store(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null); }
			catch(ReflectiveOperationException r) { linked = LinkageCell.store(1, null, LinkageCell.toLinkageError(r)); }
			catch(LinkageError le) { linked = LinkageCell.store(1, null, le); }
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Caches its handle in cell 4 and stores lookup failures the same way as bootstrapHandle does.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		LinkageCell linked = LinkageCell.cells.get(4);
		if(linked == null) {
			try { linked = LinkageCell.store(4, MethodHandles.lookup().findStatic(DynamicLinkBootstrap.class, "", invokeBootstrapType()), null); }
			catch(ReflectiveOperationException r) { linked = LinkageCell.store(4, null, LinkageCell.toLinkageError(r)); }
			catch(LinkageError le) { linked = LinkageCell.store(4, null, le); }
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Every separator call site must have exactly this type, because the helpers call it through
	 * invokeExact.
	 */
	private static MethodType stringDecodeType() {
		return MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class });
	}

	private static MethodType invokeBootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}
}
