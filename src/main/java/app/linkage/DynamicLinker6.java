/*
 * Reads two boolean members of target objects through accessors, and links fields and methods
 * lazily for dynamic call sites through a packed long key per member. The key's low 42 bits hold
 * six 7-bit values that are XORed, cyclically, over a cached String to recover a descriptor, which
 * is parsed into a Class, Field or Method; `valueCache` then swaps that String for the resolved
 * object. On its first call, a call site built by `bootstrap` picks a getter, setter or invoker
 * from the first char of its name, installs that handle and runs it. `LinkCell` slots keep each
 * lazily linked handle or call site, or the `LinkageError` raised while linking it.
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

public class DynamicLinker6 extends MemberBinding
{
	/**
	 * The member name comes from a string call site (slot 0) keyed by the site id and long shown,
	 * so building each instance goes through `linkString0`; any linkage error stored there is
	 * thrown here again.
	 */
	private final MemberAccessor positiveCheck =
		bindField(DynamicLinker6.linkString0(494, 326160399203098L), true, boolean.class);
	/**
	 * Same as `positiveCheck`, but the name is fetched through the separate call-site slot 2 via
	 * `linkString1`.
	 */
	private final MemberAccessor negativeCheck =
		bindField(DynamicLinker6.linkString1(495, 326160399203098L), true, boolean.class);
	private static boolean initialized;
	/**
	 * Indexed by slot id: holds a String until the slot is first resolved, then the Class, Field
	 * or Method that replaced it.
	 */
	private static final Object[] valueCache = new Object[5];
	/**
	 * Decoded names per slot; a non-null entry tells `resolveName` the slot needs no further
	 * decoding.
	 */
	private static final String[] nameCache = new String[5];

	static
	{
		// Must run before any resolve call, and it relies on the two cache arrays above having
		// been created first, since static initialisers run in text order.
		DynamicLinker6.initStrings();
		if (!DynamicLinker6.isInitialized())
		{
			DynamicLinker6.setInitialized(true);
		}
	}

	public DynamicLinker6()
	{
		super(TypeConstants.DYNAMIC_LINKER);
	}

	private boolean checkPositive(final Object target)
	{
		return positiveCheck.getBoolean(target);
	}

	private boolean checkNegative(final Object target)
	{
		return negativeCheck.getBoolean(target);
	}

	/**
	 * Static bridge so code holding a `DynamicLinker6` instance can run its private check against
	 * any target.
	 */
	static boolean checkPositiveOn(final DynamicLinker6 binding, final Object target)
	{
		return binding.checkPositive(target);
	}

	static boolean checkNegativeOn(final DynamicLinker6 binding, final Object target)
	{
		return binding.checkNegative(target);
	}

	public static void setInitialized(final boolean value)
	{
		initialized = value;
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Returns the inverse of the `initialized` flag: false once the static block has run, unless
	 * `setInitialized(false)` is called later.
	 */
	public static boolean isEnabled()
	{
		final boolean initialized_value = DynamicLinker6.isInitialized();
		try
		{
			if(!initialized_value)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (final GameException r)
		{
			// `passThrough` hands back the same exception, so it is rethrown unchanged.
			throw DynamicLinker6.passThrough(r);
		}
	}

	private static GameException passThrough(final GameException r)
	{
		return r;
	}

	// Decodes the cached name for the slot encoded in the entry key and returns that slot.
	private static int resolveName(final long entry)
	{
		// The slot id is the top 18 bits of the key and must be below 5, the cache length, or the
		// array accesses throw.
		final int id = (int)(entry >>> 46);
		if (nameCache[id] != null)
		{
			return id;
		}
		// A slot that already holds a Class or member has nothing to decode, so its id is returned
		// at once.
		final Object name = valueCache[id];
		if (!(name instanceof String))
		{
			return id;
		}
		final int dummy = 0;
		final int offset;
		// Bits 42 to 47 pick one of 64 bases; every value has its own case and 63 falls to the
		// default.
		switch ((int)(entry >>> 42 & 0x3fL))
		{
			case 0:
				offset = 42;
				break;
			case 1:
				offset = 31;
				break;
			case 2:
				offset = 9;
				break;
			case 3:
				offset = 49;
				break;
			case 4:
				offset = 38;
				break;
			case 5:
				offset = 23;
				break;
			case 6:
				offset = 25;
				break;
			case 7:
				offset = 48;
				break;
			case 8:
				offset = 17;
				break;
			case 9:
				offset = 27;
				break;
			case 10:
				offset = 53;
				break;
			case 11:
				offset = 43;
				break;
			case 12:
				offset = 16;
				break;
			case 13:
				offset = 22;
				break;
			case 14:
				offset = 62;
				break;
			case 15:
				offset = 52;
				break;
			case 16:
				offset = 19;
				break;
			case 17:
				offset = 32;
				break;
			case 18:
				offset = 7;
				break;
			case 19:
				offset = 39;
				break;
			case 20:
				offset = 28;
				break;
			case 21:
				offset = 8;
				break;
			case 22:
				offset = 47;
				break;
			case 23:
				offset = 18;
				break;
			case 24:
				offset = 36;
				break;
			case 25:
				offset = 57;
				break;
			case 26:
				offset = 44;
				break;
			case 27:
				offset = 59;
				break;
			case 28:
				offset = 63;
				break;
			case 29:
				offset = 5;
				break;
			case 30:
				offset = 55;
				break;
			case 31:
				offset = 40;
				break;
			case 32:
				offset = 56;
				break;
			case 33:
				offset = 12;
				break;
			case 34:
				offset = 11;
				break;
			case 35:
				offset = 0;
				break;
			case 36:
				offset = 30;
				break;
			case 37:
				offset = 41;
				break;
			case 38:
				offset = 54;
				break;
			case 39:
				offset = 61;
				break;
			case 40:
				offset = 20;
				break;
			case 41:
				offset = 33;
				break;
			case 42:
				offset = 1;
				break;
			case 43:
				offset = 46;
				break;
			case 44:
				offset = 21;
				break;
			case 45:
				offset = 60;
				break;
			case 46:
				offset = 24;
				break;
			case 47:
				offset = 35;
				break;
			case 48:
				offset = 45;
				break;
			case 49:
				offset = 34;
				break;
			case 50:
				offset = 14;
				break;
			case 51:
				offset = 10;
				break;
			case 52:
				offset = 15;
				break;
			case 53:
				offset = 4;
				break;
			case 54:
				offset = 2;
				break;
			case 55:
				offset = 51;
				break;
			case 56:
				offset = 13;
				break;
			case 57:
				offset = 3;
				break;
			case 58:
				offset = 26;
				break;
			case 59:
				offset = 37;
				break;
			case 60:
				offset = 58;
				break;
			case 61:
				offset = 29;
				break;
			case 62:
				offset = 6;
				break;
			default:
				offset = 50;
				break;
		}
		final int base = offset;
		final int[] encoded = new int[6];
		// Pulls six 7-bit fields from bits 35–41 down to bits 0–6 and subtracts the base modulo
		// 128, e.g. a field of 5 with base 9 gives 5 - 9 + 128 = 124.
		for (int i = 0; i < 6; i++)
		{
			int c = (int)(entry >>> 7 * (5 - i) & 0x7fL) - base;
			if (c < 0)
			{
				c += 128;
			}
			encoded[i] = c;
		}
		final char[] chars = ((String)name).toCharArray();
		// Each char is XORed with keys[i mod 6], so chars 0 and 6 share a key; a key of zero ends
		// the loop and leaves the rest of the chars as they were.
		for (int i = 0; i < chars.length; i++)
		{
			final int key = encoded[i % encoded.length];
			if (key == 0)
			{
				break;
			}
			chars[i] ^= key;
		}
		// Caching the decoded name means a second call for this slot returns at the `nameCache`
		// check and never XORs twice.
		nameCache[id] = new String(chars);
		return id;
	}

	private static void initStrings()
	{
		valueCache[0] = "";
		// Slot 1 is filled with the primitive int class and a matching name, so resolving it skips
		// both decoding and `Class.forName`.
		valueCache[1] = (Class)Integer.TYPE;
		nameCache[1] = "java/lang/Integer";
		valueCache[2] = "";
		valueCache[3] = "";
		valueCache[4] = "";
	}

	/**
	 * Resolves the slot through `resolveName`, then loads the class by the decoded name and caches
	 * it, so each slot is looked up only once.
	 */
	private static Class resolveClass(final long entry)
	{
		final Class owner = null;
		final int id = DynamicLinker6.resolveName(entry);
		final Object resolved = valueCache[id];
		Class clazz2 = null;
		try
		{
			if (resolved instanceof String)
			{
				final Class clazz = Class.forName(nameCache[id]);
				valueCache[id] = clazz;
				return clazz;
			}
		}
		catch (final Exception ex)
		{
			// Only the exception's text survives; the original stack trace and cause are not
			// attached.
			throw new RuntimeException(ex.toString());
		}
		clazz2 = (Class)resolved;
		return clazz2;
	}

	/**
	 * Matches on both name and exact type identity, so a field of a subtype or supertype is not
	 * found; only fields declared directly on `owner` are checked.
	 */
	private static Field findField(final Class owner, final String name, final Class type)
	{
		final Field[] fields = owner.getDeclaredFields();
		for (final Field field : fields)
		{
			if (field.getName().equals(name) && field.getType() == type)
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Searches `owner`, then each of its interfaces depth-first in declared order, returning the
	 * first match.
	 */
	private static Field findFieldDeep(final Class owner, final String name, final Class type)
	{
		final Field field = DynamicLinker6.findField(owner, name, type);
		if (field != null)
		{
			return field;
		}
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int id = 0; id < interfaces.length; ++id)
			{
				final Field deep = DynamicLinker6.findFieldDeep(interfaces[id], name, type);
				if (deep != null)
				{
					return deep;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded descriptor has three parts separated by char code 8: the owner key in base 36,
	 * the field name, and the type key in base 36 running to the end of the string.
	 */
	private static Field resolveField(final long entry)
	{
		final int id = DynamicLinker6.resolveName(entry);
		final Object resolved = valueCache[id];
		if (resolved instanceof String)
		{
			final String encoded = nameCache[id];
			int start = encoded.indexOf(8);
			final long declId = Long.parseLong(encoded.substring(0, start), 36);
			// The owner and type keys are themselves slot keys, so each resolves, and is cached,
			// through `resolveClass` in its own slot.
			final Class owner = DynamicLinker6.resolveClass(declId);
			start++;
			int end = encoded.indexOf(8, start);
			final String name = encoded.substring(start, end);
			final long typeId = Long.parseLong(encoded.substring(end = end + 1), 36);
			final Class type = DynamicLinker6.resolveClass(typeId);
			// Walks up the class chain; at each level it checks declared fields, then that class's
			// interfaces, and stops after `java.lang.Object`.
			Class current = owner;
			while (true)
			{
				final Field field = DynamicLinker6.findField(current, name, type);
				if (field != null)
				{
					valueCache[id] = field;
					return field;
				}
				final Class[] interfaces = current.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; ++i)
					{
						final Field deep = DynamicLinker6.findFieldDeep(interfaces[i], name, type);
						if (deep != null)
						{
							valueCache[id] = deep;
							return deep;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				// A null superclass (for example when `current` is an interface) switches the walk
				// to the class held by this fixed key instead of ending it.
				if ((current = current.getSuperclass()) == null)
				{
					current = DynamicLinker6.resolveClass(253124691326486L);
				}
			}
			throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
		}
		return (Field)resolved;
	}

	/**
	 * Needs the exact name, return type and parameter count, plus identity of each parameter
	 * class, and returns the first hit in `getDeclaredMethods` order.
	 */
	private static Method findMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
	{
		final Method[] methods = owner.getDeclaredMethods();
		for (final Method method : methods)
		{
			if (method.getName().equals(name) && method.getReturnType() == returnType)
			{
				final Class[] candidate = method.getParameterTypes();
				if (candidate.length != parameterCount)
				{
					continue;
				}
				boolean matches = true;
				for (int i = 0; i < parameterCount; ++i)
				{
					if (candidate[i] != parameterTypes[i])
					{
						matches = false;
						break;
					}
				}
				if (!matches)
				{
					continue;
				}
				return method;
			}
		}
		return null;
	}

	/**
	 * Checks `owner`, then recurses through its interfaces depth-first.
	 */
	private static Method findMethodDeep(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
	{
		final Method method = DynamicLinker6.findMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null)
		{
			return method;
		}
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; ++i)
			{
				final Method deep = DynamicLinker6.findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (deep != null)
				{
					return deep;
				}
			}
		}
		return null;
	}

	/**
	 * After the owner key and name, the descriptor lists type keys in base 36, each ended by char
	 * code 8; the last one is the return type.
	 */
	private static Method resolveMethod(final long entry)
	{
		final int id = DynamicLinker6.resolveName(entry);
		final Object resolved = valueCache[id];
		if (resolved instanceof String)
		{
			final String encoded = nameCache[id];
			int start = encoded.indexOf(8);
			final long declId = Long.parseLong(encoded.substring(0, start), 36);
			final Class owner = DynamicLinker6.resolveClass(declId);
			start++;
			int end = encoded.indexOf(8, start);
			final String name = encoded.substring(start, end);
			// Counts the separators after the name: for "…name\bP1\bP2\bR\b" it finds three, so
			// `parts` is 3 and there are 2 parameters.
			int parts = -1;
			int search = end;
			do
			{
				++parts;
				++search;
			}
			while ((search = encoded.indexOf(8, search)) > -1);
			final Class[] parameterTypes = new Class[parts - 1];
			Class returnType = null;
			int index = end + 1;
			// The last listed type is the return type, the ones before it are the parameters.
			for (int i = 0; i < parts; ++i)
			{
				final int left = encoded.indexOf(8, index);
				final long typeId = Long.parseLong(encoded.substring(index, left), 36);
				returnType = DynamicLinker6.resolveClass(typeId);
				if (i < parts - 1)
				{
					parameterTypes[i] = returnType;
				}
				index = left + 1;
			}
			// First pass looks only at methods declared on the owner and its superclasses, so a
			// class method wins over an interface method with the same signature.
			Class current = owner;
			while (true)
			{
				final Method method = DynamicLinker6.findMethod(current, name, returnType, parts - 1, parameterTypes);
				if (method != null)
				{
					valueCache[id] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				if ((current = current.getSuperclass()) == null)
				{
					current = DynamicLinker6.resolveClass(253124691326486L);
					continue;
				}
			}
			// Second pass starts again at the owner and, for each class in the chain, searches its
			// interfaces depth-first.
			current = owner;
			while (true)
			{
				final Class[] interfaces = current.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; ++i)
					{
						final Method deep = DynamicLinker6.findMethodDeep(interfaces[i], name, returnType, parts - 1, parameterTypes);
						if (deep != null)
						{
							valueCache[id] = deep;
							return deep;
						}
					}
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				if ((current = current.getSuperclass()) == null)
				{
					current = DynamicLinker6.resolveClass(253124691326486L);
				}
			}
			// The message lists the owner, return type, name and parameter types, comma-separated,
			// in descriptor order.
			final StringBuffer message = new StringBuffer().append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			int i = 0;
			while (i < parts - 1)
			{
				message.append(parameterTypes[i].getName());
				if (++i < parts - 1)
				{
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method)resolved;
	}

	/**
	 * `entry` selects the member through the resolvers; the call site's name supplies the opcode
	 * as its first char.
	 */
	private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final long entry)
	{
		final MethodHandle contents = null;
		final char opcode = name.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle target = null;
		try
		{
			// The four field opcodes map in order to instance getter, instance setter, static
			// getter and static setter, each looked up from the resolved field's owner, name and
			// type.
			if (opcode == '\u00c1' || opcode == '\u00f1' || opcode == 'K' || opcode == 'A')
			{
				field = DynamicLinker6.resolveField(entry);
				final Class owner = field.getDeclaringClass();
				final String name2 = field.getName();
				final Class returnType = field.getType();
				if (opcode == '\u00c1')
				{
					target = lookup.findGetter(owner, name2, returnType);
				}
				else if (opcode == '\u00f1')
				{
					target = lookup.findSetter(owner, name2, returnType);
				}
				else if (opcode == 'K')
				{
					target = lookup.findStaticGetter(owner, name2, returnType);
				}
				else
				{
					target = lookup.findStaticSetter(owner, name2, returnType);
				}
			}
			else
			{
				method = DynamicLinker6.resolveMethod(entry);
				final Class owner = method.getDeclaringClass();
				final String name2 = method.getName();
				final MethodType descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 'x')
				{
					target = lookup.findVirtual(owner, name2, descriptor);
				}
				else if (opcode == 'r')
				{
					target = lookup.findStatic(owner, name2, descriptor);
				}
				else
				{
					// Any method opcode other than 'x' or 'r' becomes a special (non-virtual) call
					// with the lookup class as caller.
					target = lookup.findSpecial(owner, name2, descriptor, lookup.lookupClass());
				}
			}
			// The trailing long argument is the entry key and is not passed on to the target.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
		}
		catch (final Exception ex)
		{
			// The message names the exception class, the member that was resolved (or " null " if
			// none was), and the exception text.
			throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString()).toString());
		}
	}

	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final MethodType type, final Object[] arguments)
	{
		try
		{
			// The key must be the last call argument and a boxed Long; it was packed into the
			// array together with the real arguments.
			final long key = (long) arguments[(arguments.length - 1)];
			final MethodHandle handle = DynamicLinker6.createHandle(lookup, callSite, name, type, key);
			// Installing the cast handle means later calls on this site go straight to the member
			// and skip this method.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The first call itself still has to be served, so the collected arguments are spread
			// back out and run through the new handle.
			return handle.asSpreader((Class)Object[].class, arguments.length).invoke(arguments);
		}
		catch (final Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	// Creates a call site that resolves and installs its real target on the first call.
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type)
	{
		// The site's first target collects all call arguments into an Object[] and passes them,
		// after the four bound values, to the handle from `linkHandle1`, whose type matches
		// `bootstrapInvoke`'s signature.
		final MutableCallSite callSite = new MutableCallSite(type);
		try
		{
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(DynamicLinker6.linkHandle1().asCollector((Class)Object[].class, type.parameterCount()), 0, (Object[])new Object[] { lookup, callSite, name, type }), type));
			return callSite;
		}
		catch (final Exception ex)
		{
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
		}
	}

	/**
	 * The unchecked generic cast lets any Throwable, checked ones included, pass out without
	 * wrapping or a throws clause.
	 */
	private static <T extends Throwable>RuntimeException rethrow(final Throwable t) throws T
	{
		throw (T)t;
	}

	private static String linkString0(final int siteId, final long key)
	{
		// Slot 0 holds the call site bound by `Strings.bootstrap` with type (int, long) String; it
		// is built once, and a failure is stored there and thrown again on each later call.
		LinkCell site = LinkCell.cells.get(0);
		if (site == null)
		{
			try
			{
				site = LinkCell.keep(0, LinkCell.site(DynamicLinker6.linkHandle0(), MethodHandles.lookup(), "", DynamicLinker6.linkStringType()), null);
			}
			catch (final LinkageError failure)
			{
				site = LinkCell.keep(0, null, failure);
			}
		}
		try
		{
			// `invokeExact` needs the exact symbolic type (int, long) String, so the String cast
			// and the argument types must not change.
			return (String) ((CallSite) site.get()).getTarget().invokeExact(siteId, key);
		}
		catch (final Throwable throwable)
		{
			throw LinkCell.pass(throwable);
		}
	}

	private static MethodHandle linkHandle0()
	{
		// Slot 1 caches the `Strings.bootstrap` handle shared by both string call sites; a
		// reflective failure is stored as the matching `LinkageError`.
		LinkCell handle = LinkCell.cells.get(1);
		if (handle == null)
		{
			try
			{
				handle = LinkCell.keep(1, MethodHandles.lookup().findStatic((Class)Strings.class, "bootstrap", DynamicLinker6.linkType0()), null);
			}
			catch (final ReflectiveOperationException failure)
			{
				handle = LinkCell.keep(1, null, LinkCell.failure(failure));
			}
			catch (final LinkageError failure2)
			{
				handle = LinkCell.keep(1, null, failure2);
			}
		}
		return (MethodHandle) handle.get();
	}

	private static MethodType linkType0()
	{
		final Class<?>[] parameters;
		parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType((Class)CallSite.class, parameters);
	}

	private static MethodType linkStringType()
	{
		final Class<?>[] parameters;
		parameters = new Class[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType((Class)String.class, parameters);
	}

	private static String linkString1(final int siteId, final long key)
	{
		// Same as `linkString0`, but with its own call site in slot 2, so each string call site
		// links on its own.
		LinkCell site = LinkCell.cells.get(2);
		if (site == null)
		{
			try
			{
				site = LinkCell.keep(2, LinkCell.site(DynamicLinker6.linkHandle0(), MethodHandles.lookup(), "", DynamicLinker6.linkStringType()), null);
			}
			catch (final LinkageError failure)
			{
				site = LinkCell.keep(2, null, failure);
			}
		}
		try
		{
			return (String) ((CallSite) site.get()).getTarget().invokeExact(siteId, key);
		}
		catch (final Throwable throwable)
		{
			throw LinkCell.pass(throwable);
		}
	}

	private static MethodHandle linkHandle1()
	{
		// Slot 3 caches the static handle that the call sites built by `bootstrap` use as their
		// first target.
		LinkCell handle = LinkCell.cells.get(3);
		if (handle == null)
		{
			try
			{
				handle = LinkCell.keep(3, MethodHandles.lookup().findStatic((Class)DynamicLinker6.class, "", DynamicLinker6.linkInvokeType()), null);
			}
			catch (final ReflectiveOperationException failure)
			{
				handle = LinkCell.keep(3, null, LinkCell.failure(failure));
			}
			catch (final LinkageError failure2)
			{
				handle = LinkCell.keep(3, null, failure2);
			}
		}
		return (MethodHandle) handle.get();
	}

	private static MethodType linkInvokeType()
	{
		final Class<?>[] parameters;
		parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType((Class)Object.class, parameters);
	}

	private static final class LinkCell
	{
		/**
		 * Four slots: 0 and 2 hold string call sites, 1 and 3 hold bootstrap handles.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(4);
		final Object value;
		final LinkageError error;

		LinkCell(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static LinkCell keep(final int siteId, final Object result, final LinkageError failure)
		{
			// Only the first cell stored in a slot is kept; if threads race, each gets the winner
			// back, so every caller sees the same value or error.
			cells.compareAndSet(siteId, null, new LinkCell(result, failure));
			return cells.get(siteId);
		}

		/**
		 * A stored error is rethrown on every access, not just the first.
		 */
		Object get()
		{
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments)
		{
			try
			{
				final Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// The site's target type must equal the requested type in `arguments[2]`, or a
				// `WrongMethodTypeException` is raised, which the catch below turns into a
				// `BootstrapMethodError`.
				if (!((CallSite) value).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return value;
			}
			catch (final Error error)
			{
				// Errors pass through as they are; any other throwable is wrapped in a
				// `BootstrapMethodError`.
				throw error;
			}
			catch (final Throwable failure)
			{
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments)
		{
			try
			{
				// A bootstrap needs at least two parameters and must take a `Lookup` first.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				// Running the result through an identity handle of the type in `arguments[2]`
				// checks and converts it to that type.
				return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (final Error error)
			{
				throw error;
			}
			catch (final Throwable failure)
			{
				throw new BootstrapMethodError(failure);
			}
		}

		static LinkageError failure(final ReflectiveOperationException failure)
		{
			// Starts as an `IncompatibleClassChangeError`, then picks the closer error for illegal
			// access, a missing method or a missing field.
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(failure.getMessage());
			}
			if (failure instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(failure.getMessage());
			}
			if (failure instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(failure.getMessage());
			}
			// A cause that is already a `LinkageError` is returned as it is; otherwise the new
			// error's cause is the original cause, or the exception itself if it has none.
			if (failure.getCause() instanceof LinkageError)
			{
				return (LinkageError) failure.getCause();
			}
			error.initCause((failure.getCause() == null) ? failure : failure.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as `rethrow`, used so any failure from a string call site keeps
		 * its original type.
		 */
		static <T extends Throwable>RuntimeException pass(final Throwable t) throws T
		{
			throw (T)t;
		}
	}
}
