/*
 * Resolves classes, fields and methods from packed long keys and links call sites lazily through
 * method handles. decodeName turns the top bits of a key into an index into the shared constants
 * and names tables and unmasks the stored text once. loadClass, resolveField and resolveMethod
 * parse that text and overwrite the constants entry with the resolved Class, Field or Method, so
 * later lookups skip the search. bootstrap installs a MutableCallSite whose first target gathers
 * the arguments and calls bootstrapInvokeMethod; that method builds the real handle with
 * createHandle, retargets the site, then performs the first call itself. Linkage keeps three
 * set-once cells for the handles and site used by decodeStringSite.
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

public class DynamicLinker3 extends MemberBinding {
	/**
	 * The member name given to bindStaticField comes from decodeStringSite, so every construction
	 * runs that linkage path and any error it throws surfaces from the constructor.
	 */
	private final MemberAccessor callSite =
		bindStaticField(
			decodeStringSite(2747, 305888651223742L),
			BindMode.DEFAULT,
			TypeConstants.DYNAMIC_LINKER_TYPE);
	
	/**
	 * constants and names are parallel tables indexed by a key's top bits: constants starts as
	 * masked text and is replaced by the resolved object, while names holds the unmasked text.
	 * With five slots, a key whose index is 5 or more throws ArrayIndexOutOfBoundsException.
	 */
	private static final Object[] constants = new Object[5];
	private static final String[] names = new String[5];
	
	static {
		// Has to run before any decodeName call, since decodeName reads constants to decide
		// whether there is text to unmask.
		initConstants();
	}


	public DynamicLinker3() {
		super(TypeConstants.DYNAMIC_LINKER_TYPE);
	}
	
	private Object linkedValue() {
		// The null receiver fits a static field; the value is read on every call, not cached here.
		return callSite.getObject(null);
	}
	
	static Object linkedValueOf(DynamicLinker3 instance) { return instance.linkedValue(); }
	

	// Unmasks the constant whose index sits in the top bits of the key and caches the result in names.
	private static int decodeName(long cKey) {
		// The index is every bit from 46 upward, so only keys whose value is below 5 << 46 address
		// a slot.
		int index = (int)(cKey >>> 46);
		// A cached name means this entry was already unmasked, so repeated calls are cheap and
		// return at once.
		if (names[index] != null)
			return index;
		final Object cons = constants[index];
		// Entries that are not text, such as the preset Integer.TYPE in slot 1, have nothing to
		// unmask.
		if (!(cons instanceof String))
			return index;

		int key0;
		// Bits 42 to 47 form a selector from 0 to 63 that picks the offset key0; the default
		// branch covers selector 63.
		switch((int)(cKey >>> 42) & 0x3f) {
			  case 0:	key0 = 6; break;
			  case 1:	key0 = 26; break;
			  case 2:	key0 = 61; break;
			  case 3:	key0 = 54; break;
			  case 4:	key0 = 51; break;
			  case 5:	key0 = 55; break;
			  case 6:	key0 = 57; break;
			  case 7:	key0 = 18; break;
			  case 8:	key0 = 38; break;
			  case 9:	key0 = 42; break;
			  case 10:	key0 = 37; break;
			  case 11:	key0 = 0; break;
			  case 12:	key0 = 10; break;
			  case 13:	key0 = 4; break;
			  case 14:	key0 = 29; break;
			  case 15:	key0 = 24; break;
			  case 16:	key0 = 9; break;
			  case 17:	key0 = 3; break;
			  case 18:	key0 = 1; break;
			  case 19:	key0 = 50; break;
			  case 20:	key0 = 5; break;
			  case 21:	key0 = 40; break;
			  case 22:	key0 = 23; break;
			  case 23:	key0 = 32; break;
			  case 24:	key0 = 45; break;
			  case 25:	key0 = 11; break;
			  case 26:	key0 = 20; break;
			  case 27:	key0 = 15; break;
			  case 28:	key0 = 21; break;
			  case 29:	key0 = 52; break;
			  case 30:	key0 = 47; break;
			  case 31:	key0 = 14; break;
			  case 32:	key0 = 46; break;
			  case 33:	key0 = 22; break;
			  case 34:	key0 = 13; break;
			  case 35:	key0 = 8; break;
			  case 36:	key0 = 41; break;
			  case 37:	key0 = 33; break;
			  case 38:	key0 = 48; break;
			  case 39:	key0 = 19; break;
			  case 40:	key0 = 60; break;
			  case 41:	key0 = 39; break;
			  case 42:	key0 = 25; break;
			  case 43:	key0 = 58; break;
			  case 44:	key0 = 7; break;
			  case 45:	key0 = 59; break;
			  case 46:	key0 = 30; break;
			  case 47:	key0 = 35; break;
			  case 48:	key0 = 27; break;
			  case 49:	key0 = 28; break;
			  case 50:	key0 = 16; break;
			  case 51:	key0 = 36; break;
			  case 52:	key0 = 63; break;
			  case 53:	key0 = 62; break;
			  case 54:	key0 = 12; break;
			  case 55:	key0 = 53; break;
			  case 56:	key0 = 17; break;
			  case 57:	key0 = 2; break;
			  case 58:	key0 = 34; break;
			  case 59:	key0 = 56; break;
			  case 60:	key0 = 44; break;
			  case 61:	key0 = 31; break;
			  case 62:	key0 = 43; break;
			  default:	key0 = 49; break;
		}
		// The low 42 bits hold six 7-bit fields, taken from bits 35-41 down to bits 0-6; each
		// becomes a key by subtracting key0 and wrapping into 0..127. For example, field 10 with
		// key0 6 gives 4, and field 3 with key0 6 gives -3 + 128 = 125.
		final int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int key = (int)(cKey >>> (7 * (5 - i))) & 0x7f;
			key -= key0;
			if (key < 0)
				key += 128;
			keys[i] = key;
		}
		final char[] value = ((String)cons).toCharArray();
		final int klen = keys.length;
		// Keys repeat every six characters and each character is XORed with its key. A zero key
		// ends the loop early, so with keys {4, 125, 0, ...} only characters 0 and 1 change.
		for (int i = 0, n = value.length; i < n; i++) {
			final int key = keys[i % klen];
			if (key == 0) break;
			value[i] ^= key;
		}
		// Storing the text here is what makes the check at the top return early next time.
		names[index] = new String(value);
		
		return index;
	}
	
	
	private static void initConstants() {
		constants[0] = "";
		constants[1] = Integer.TYPE;
		names[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}
	
	/**
	 * The type is compared by identity, so a field declared with a subtype or supertype of the
	 * wanted type does not match; null means no declared field fits.
	 */
	private static Field findDeclaredField(Class<?> c, String name, Class<?> type) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Searches depth first: the class's own declared fields, then each superinterface recursively
	 * in declaration order. Superclasses are not walked here; resolveField does that.
	 */
	private static Field findFieldInHierarchy(Class<?> c, String name, Class<?> type) {
		Field f = findDeclaredField(c, name, type);

		if (f != null)
			return f;

		final Class<?>[] cv = c.getInterfaces();
		if (cv != null) {
			for (int i = 0; i < cv.length; i++) {
				f = findFieldInHierarchy(cv[i], name, type);
				if (f != null)
					return f;
			}
		}
		return null;
	}
	
	// The decoded entry is "owner\bname\btype", with owner and type as base-36 class keys.
	private static Field resolveField(long cKey) {
		// decodeName must come first so that names[index] holds the unmasked text read below.
		final int index = decodeName(cKey);
		final Object constant = constants[index];
		if (constant instanceof String) {
			final String field = names[index];
			// Character 8 separates the parts. The owner and type parts are base-36 numbers that
			// are passed back through loadClass as keys.
			final int iOwnerEnd = field.indexOf(8);
			final Class<?> owner = loadClass(Long.parseLong(field.substring(0, iOwnerEnd), 36));
			final int iNameEnd = field.indexOf(8, iOwnerEnd + 1);
			final String name = field.substring(iOwnerEnd + 1, iNameEnd);
			final Class<?> type = loadClass(Long.parseLong(field.substring(iNameEnd + 1), 36));
			Field f;
			Class<?> c = owner;
			// Each round checks the class's declared fields, then its interfaces, then moves to
			// the superclass, and the loop stops once java.lang.Object has been searched. When
			// getSuperclass returns null (for an interface owner), the walk goes on from the class
			// that loadClass yields for the fixed key.
			while (true) {
				f = findDeclaredField(c, name, type);
				if (f != null) {
					// Caching the Field in constants sends later calls to the else branch without
					// parsing or searching again.
					constants[index] = f;
					return f;
				}
			
				final Class<?>[] cv = c.getInterfaces();
				if (cv != null) {
					for (int i = 0; i < cv.length; i++) {
						f = findFieldInHierarchy(cv[i], name, type);
						if (f != null) {
							constants[index] = f;
							return f;
						}
					}
				}
			
				if (c.getName().equals("java.lang.Object"))
					break;
			
				c = c.getSuperclass();
				if (c == null) {
					c = loadClass(229403707940491L);
				}
			}
			// The message names the owner, field type and field name that were requested, not the
			// class where the search stopped.
			StringBuffer buffer =
				new StringBuffer()
					.append("NoSuchFieldException in ")
					.append(owner.getName())
					.append(' ')
					.append(type.getName())
					.append(' ')
					.append(name);
			throw new RuntimeException(buffer.toString());
		} else {
			return (Field)constant;
		}
	}
	
	
	/**
	 * Entries that are already resolved, including the preset Integer.TYPE in slot 1, are returned
	 * without calling Class.forName. Any failure is rethrown with only its toString text, so the
	 * original exception is not attached as a cause.
	 */
	private static Class loadClass(long cKey) {
		final int index = decodeName(cKey);
		final Object constant = constants[index];
		try {
			if (constant instanceof String) {
				final Class<?> c = Class.forName(names[index]);
				constants[index] = c;
				return c;
			} else {
				return (Class)constant;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Name, return type, parameter count and each parameter type must all match, with types
	 * compared by identity; the first hit in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class<?> c, String name, Class<?> rtype, int plen, Class<?>[] ptypes) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getReturnType() == rtype) {
				final Class<?>[] mptypes = m.getParameterTypes();
				if (mptypes.length != plen) {
					continue;
				}
				boolean matches = true;
				for (int i = 0; i < plen; i++) {
					if (mptypes[i] != ptypes[i]) {
						matches = false;
						break;
					}
				}
				if (matches) {
					return m;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same depth-first order as findFieldInHierarchy: declared methods first, then each
	 * superinterface recursively.
	 */
	private static Method findMethodInHierarchy(Class<?> c, String name, Class<?> rtype, int plen, Class<?>[] ptypes) {
		Method m = findDeclaredMethod(c, name, rtype, plen, ptypes);
		
		if (m != null)
			return m;
		
		final Class<?>[] cv = c.getInterfaces();
		if (cv != null) {
			for (int i = 0; i < cv.length; i++) {
				m = findMethodInHierarchy(cv[i], name, rtype, plen, ptypes);
				if (m != null)
					return m;
			}
		}
		
		return null;
	}
	
	// The decoded entry is "owner\bname\bparam...\breturn\b", with all types as base-36 class keys.
	private static Method resolveMethod(long cKey) {
		final int index = decodeName(cKey);
		final Object constant = constants[index];
		if (constant instanceof String) {
			final String field = names[index];
			final int iOwnerEnd = field.indexOf(8);
			final Class<?> owner = loadClass(Long.parseLong(field.substring(0, iOwnerEnd), 36));
			
			final int iNameEnd = field.indexOf(8, iOwnerEnd + 1);
			final String name = field.substring(iOwnerEnd + 1, iNameEnd);
			
			// count amount of arguments to allocate enough space
			int ptypeCount = -1; // -1 'cause last is return type
			int ptypeStart = iNameEnd;
			// Counts the separators after the name. Because the text ends with a separator, the
			// count equals the number of type keys: for "o\bn\bp1\bp2\br\b" it reaches 3, which is
			// two parameters plus the return type.
			do {
				ptypeCount++;
				ptypeStart++;
			} while ((ptypeStart = field.indexOf(8, ptypeStart)) > -1);
			
			// One slot fewer than the count, because the last type key is the return type.
			final Class<?>[] ptypes = new Class<?>[ptypeCount - 1];
			Class<?> rtype = null;
			
			int start = iNameEnd + 1;
			// Every key is loaded into rtype in turn; all but the last are also kept as
			// parameters, so rtype ends as the return type.
			for (int i = 0; i < ptypeCount; i++) {
				final int end = field.indexOf(8, start);
				rtype = loadClass(Long.parseLong(field.substring(start, end), 36));
				if (i < ptypeCount - 1) {
					ptypes[i] = rtype;
				}
				start = end + 1;
			}
			
			Method m;
			Class<?> c = owner;
			
			// The first pass searches only the declared methods of the owner and its superclasses.
			// Interfaces are searched in a second pass from the owner again, so a superclass
			// method is preferred over one found in an interface.
			while (true) {
				m = findDeclaredMethod(c, name, rtype, ptypes.length, ptypes);

				if (m != null) {
					constants[index] = m;
					return m;
				}

				if (c.getName().equals("java.lang.Object"))
					break;
				
				c = c.getSuperclass();
				if (c == null) {
					c = loadClass(229403707940491L);
					continue;
				}
			}
			
			c = owner;
			
			while (true) {
				final Class<?>[] cv = c.getInterfaces();
				if (cv != null) {
					for (int i = 0; i < cv.length; i++) {
						m = findMethodInHierarchy(cv[i], name, rtype, ptypes.length, ptypes);
						if (m != null) {
							constants[index] = m;
							return m;
						}
					}
				}
				
				if (c.getName().equals("java.lang.Object"))
					break;
				
				c = c.getSuperclass();
				if (c == null) {
					c = loadClass(229403707940491L);
				}
			}
			
			
			// The message lists the parameter type names, separated by commas, in the requested
			// signature.
			StringBuffer buffer =
				new StringBuffer()
					.append("NoSuchMethodException in ")
					.append(owner.getName())
					.append(' ')
					.append(rtype.getName())
					.append(' ')
					.append(name)
					.append('(');
			int i = 0;
			while (i < ptypeCount - 1) {
				buffer.append(ptypes[i].getName());
				if (++i < ptypeCount - 1)
					buffer.append(", ");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		} else {
			return (Method)constant;
		}
	}
	
	// The first character of accessflag selects the kind of member access.
	private static MethodHandle createHandle(
		MethodHandles.Lookup caller,
		MutableCallSite callSite,
		String accessflag,
		MethodType methodType,
		long cKey
	) {
	    MethodHandle methodHandle;
	    // instance field getter
	    final char field_getter = 234, // 0xea
	    // instance field setter
	               field_setter = 113,
	    // static field getter
	               static_getter = 105,
	    // static field setter
	               static_setter = 66,
	    // virtual call
	               virtual_call = 222,
	    // static call
	               static_call = 192;
	    
	    // Only the first character of the flag matters. Any character that is not one of the four
	    // field kinds resolves a method, and among methods any character other than virtual_call
	    // and static_call is looked up with findSpecial.
	    final char type = accessflag.charAt(0);
	    
		Field field = null;
		Method method = null;

		try {
			if (type == field_getter || type == field_setter || type == static_getter || type == static_setter) {
				field = resolveField(cKey);

				final Class<?> fieldClass = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class<?> fieldType = field.getType();
					
				if (type == field_getter) {
					methodHandle = caller.findGetter(fieldClass, fieldName, fieldType); // method handle getter
				} else if (type == field_setter) {
					methodHandle = caller.findSetter(fieldClass, fieldName, fieldType); // method handle setter
				} else if (type == static_getter) {
					methodHandle = caller.findStaticGetter(fieldClass, fieldName, fieldType); // method handle getter
				} else {
					methodHandle = caller.findStaticSetter(fieldClass, fieldName, fieldType); // method handle setter
				}
			} else {
				
				method = resolveMethod(cKey);
				
				final Class<?> methodOwner = method.getDeclaringClass();
				final String methodName = method.getName();
				// The handle type is built from the reflected method's own signature, not from the
				// call site's type; the caller adapts it afterwards.
				final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (type == virtual_call) {// virtual
					methodHandle = caller.findVirtual(methodOwner, methodName, mt);
				} else if (type == static_call) {
					methodHandle = caller.findStatic(methodOwner, methodName, mt);
				} else {// special
					// Passing caller.lookupClass() as the special caller requires the lookup to
					// have private access to that class.
					methodHandle = caller.findSpecial(methodOwner, methodName, mt, caller.lookupClass());
				}
			}
			// the trailing long key argument is not passed on to the member
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message holds the exception class, the resolved member if one was found, and the
			// exception text; the original exception is not chained.
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(e.getClass().getName()).append(" : ");
			errorMessage.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ");
			errorMessage.append(e.toString());
			throw new RuntimeException(errorMessage.toString());
		}
	}
	
	// Links the call site on first use and then performs the call with the collected arguments.
	private static Object bootstrapInvokeMethod(
		MethodHandles.Lookup caller,
		MutableCallSite callSite,
		String accessflag,
		MethodType methodType,
		Object[] incomingArguments
	) {
		try {
			// The packed key is the last call-site argument and must arrive as a boxed Long,
			// otherwise the cast throws.
			MethodHandle handle = createHandle(caller, callSite, accessflag, methodType,
					((Long) incomingArguments[incomingArguments.length - 1]).longValue());
			// The site is retargeted before the call so that later executions go straight to the
			// member; explicitCastArguments converts the handle to the site's exact type.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			// This first call spreads the collected array over the uncast handle. A site of type
			// (Object, int, long) spreads three elements, and the dropped long receives the key.
			return (Object) handle
				.asSpreader(Object[].class, incomingArguments.length)
				.invoke(incomingArguments);
		} catch (Throwable thrown) {
			// rethrow passes checked exceptions through unchanged without declaring them.
			throw rethrow(thrown);
		}
	}

	private static CallSite bootstrap(
		MethodHandles.Lookup caller,
		String name,
		MethodType methodType
	) {
		// The site starts with the requested type, and its target is replaced before the site is
		// returned.
		final MutableCallSite callSite = new MutableCallSite(methodType);

		try {
			// The caller, the site, the name used as the access flag, and the type are bound as
			// the first four arguments, and asCollector packs every call-site argument into the
			// trailing Object[].
			final MethodHandle bootstrapInvoker =
					MethodHandles.insertArguments(
							bootstrapInvokeMethodHandle()
									.asCollector(Object[].class, methodType.parameterCount()),
							0,
							caller,
							callSite,
							name,
							methodType);

			callSite.setTarget(
					MethodHandles.explicitCastArguments(bootstrapInvoker, methodType));

		} catch (Exception e) {
			// Wraps failures from building the invoker, keeping the cause and adding the name and
			// type.
			throw new RuntimeException(
					"" + " : " + name + " : " + methodType.toString(),
					e);
		}

		return callSite;
	}

	/**
	 * Because of erasure the cast to T is unchecked, which lets any Throwable, checked or not,
	 * leave a method that declares none.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decodeStringSite(int mutatorIndex, long value) {
		// Cell 0 holds the linked call site or the LinkageError from linking it, so a failed link
		// is never retried and later calls rethrow the same error.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact type (int, long)String, which decodeSiteType gives and
			// Linkage.site checks.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(mutatorIndex, value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {

		// Cell 1 caches the bootstrap handle, or the error from finding it, in the same set-once
		// way as cell 0.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				MethodHandles.Lookup caller = MethodHandles.lookup();

				linked = Linkage.keep(1,
						caller.findStatic(Strings.class,
								"bootstrap",
								bootstrapType()),
						null);
			}

			catch (ReflectiveOperationException bootstrap11) {
				// Reflective failures are turned into the matching LinkageError so they can be
				// stored and rethrown by get.
				linked = Linkage.keep(1, null, Linkage.failure(bootstrap11));
			} catch (LinkageError bootstrapN) {
				linked = Linkage.keep(1, null, bootstrapN);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * The standard invokedynamic bootstrap shape: lookup, name, and type, returning a CallSite.
	 */
	private static MethodType bootstrapType() {

		return MethodType.methodType(CallSite.class,
		(MethodHandles.Lookup.class),
		(String.class),
		(MethodType.class));

	}


	private static MethodType decodeSiteType() {
		return MethodType.methodType(String.class,
		(int.class),
		(long.class));
	}

	/**
	 * Cell 2 caches the handle to this class's static invoker, found with bootstrapInvokeType.
	 */
	private static MethodHandle bootstrapInvokeMethodHandle() {

		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				MethodHandles.Lookup caller = MethodHandles.lookup();

				linked = Linkage.keep(2,
						caller.findStatic(DynamicLinker3.class,
								"",
								bootstrapInvokeType()),
						null);
			}

			catch (ReflectiveOperationException bootstrap11) {
				linked = Linkage.keep(2, null, Linkage.failure(bootstrap11));
			} catch (LinkageError bootstrapN) {
				linked = Linkage.keep(2, null, bootstrapN);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Matches bootstrapInvokeMethod's parameters, so asCollector in bootstrap fills the final
	 * Object[].
	 */
	private static MethodType bootstrapInvokeType() {

		return MethodType.methodType(Object.class,
		(MethodHandles.Lookup.class),
		(MutableCallSite.class),
		(String.class),
		(MethodType.class),
		(Object[].class));

	}

	/**
	 * Holds the result of linking one cell, either a value or a LinkageError, shared across
	 * threads through cells.
	 */
	private static final class Linkage {
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null lets the first stored result win; a thread that loses the
			// race drops its own result and returns the winner's, so every caller sees the same
			// outcome.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown again on every call, not only the first one.
			if (error != null)
				throw error;
			else
				return value;
		}

		/**
		 * Rejects a bootstrap that returns something other than a CallSite, or whose target type
		 * differs from args[2]; Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);

				if (!(site instanceof CallSite))
					throw new ClassCastException();

				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();

				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Needs a bootstrap whose first parameter is a Lookup and which takes at least two
		 * parameters, and casts its result to the Class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)


					return MethodHandles.identity((Class<?>) args[2]).invoke(
							bootstrap.invokeWithArguments(args));
				else
					throw new BootstrapMethodError();
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException roe) {
			// A LinkageError cause is returned as is; otherwise the exception kind picks the
			// error, with IncompatibleClassChangeError as the fallback.
			if (roe.getCause() instanceof LinkageError)
				return (LinkageError) roe.getCause();
			else {
				LinkageError le = new IncompatibleClassChangeError(roe.getMessage());

				if (roe instanceof IllegalAccessException)
					le = new IllegalAccessError(roe.getMessage());
				if (roe instanceof NoSuchMethodException)
					le = new NoSuchMethodError(roe.getMessage());
				if (roe instanceof NoSuchFieldException)
					le = new NoSuchFieldError(roe.getMessage());

				// Chains the reflective exception's own cause when it has one, otherwise the
				// exception itself.
				le.initCause((roe.getCause() == null) ? roe : roe.getCause());

				return le;
			}
		}

		/**
		 * Same unchecked-throw trick as rethrow, used by decodeStringSite.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
