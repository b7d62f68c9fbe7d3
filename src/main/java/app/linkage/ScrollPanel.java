/*
 * Lays out a scrolling list of elements in a floating window that widens to fit its widest Ranged
 * entry, with a thin bar under the list that counts hidden entries. The bar's texts come from
 * decodeText and decodeCount, which link a call site lazily through a bootstrap handle on Strings
 * and keep it in a Linkage cell. The remaining static code turns packed long codes into reflected
 * members: decodeIndex unpacks a slot and XOR-decodes its stored name. resolveClass, resolveField
 * and resolveMethod turn that name into a member and cache it in the slot. createHandle and
 * bootstrapInvoke then build a method handle and install it on a mutable call site.
 */
package app.linkage;

import java.awt.Insets;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ScrollPanel extends FloatingWindow {
	private final ScrollPane slider;
	private final List<Element> children = new ArrayList<Element>();
	/**
	 * Strip shown under the list to report how many entries are hidden; its starting text comes
	 * from decodeText, and draw replaces it with a count.
	 */
	private final LabelPanel bar = new LabelPanel(decodeText(149, 293524697702052L), true);
	/**
	 * Content width from which the window width is derived; draw only raises it and never lowers
	 * it.
	 */
	private double level;

	public ScrollPanel() {
		super(Strings.get(148), false);
		slider = new ScrollPane(false);
		slider.setWidth(250);
		getContent().addChild(slider);
		bar.setHeight(5);
		bar.getLabel().setScale(0.5);
		bar.setAction(new BarClickHandler(this));
		getContent().addChild(bar);
		getContent().setLayout(new GridLayout(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));
		// Starting width, used until some Ranged entry turns out wider.
		level = 88;
		setWidth(level);
		setHeight(20);
	}

	@Override
	public void draw(boolean hud) {
		super.draw(hud);
		// Takes the larger of the current level and the widest Ranged entry. For example, with
		// level 88 and a widest entry of 120, level becomes 120 and the window is 125 wide when
		// the scrollbar shows, 120 when it does not.
		double width = level;
		double maxWidth = 0;
		for (Element e : children) {
			if (e instanceof Ranged) {
				double w = ((Ranged) e).getWidth();
				if (w > maxWidth)
					maxWidth = w;
			}
		}
		if (maxWidth > width)
			width = maxWidth;
		level = width;
		if (slider.isScrollbarVisible()) {
			// Five extra units leave room for the visible scrollbar, so entries are not covered by
			// it.
			setWidth(level + 5);
		} else
			setWidth(level);
		int hidden = 0;
		for (Element e : children) {
			if (!e.isVisible()) {
				hidden++;
			}
		}
		// Every entry in children is counted here, Ranged or not, and the bar appears only when at
		// least one is hidden. Its text is the count followed by the suffix from decodeCount.
		if (hidden == 0) {
			bar.setVisible(false);
		} else {
			bar.setVisible(true);
			bar.getLabel().setText(hidden + decodeCount(150, 293524697702052L));
		}
		// The bar is kept three units narrower than the window, using the width set just above in
		// the same draw.
		bar.setWidth(getWidth() - 3);
	}

	/**
	 * Only records the element. It reaches the scroll pane through updateLevel, and only if it is
	 * Ranged.
	 */
	public void addEntry(Element element) {
		children.add(element);
	}

	/**
	 * Sets the window to the larger of its current width and the widest Ranged entry, and makes
	 * every Ranged entry one unit wider than that. For example, a window of 88 with entries of 60
	 * and 100 ends at 100, with both entries at 101.
	 */
	public void updateLevel() {
		double width = getWidth();
		double maxWidth = 0;
		for (Element e : children) {
			if (e instanceof Ranged) {
				double w = ((Ranged) e).getWidth();
				if (w > maxWidth)
					maxWidth = w;
				// Only Ranged entries are handed to the scroll pane. Other entries stay in
				// children alone, where draw still counts them if they are hidden.
				slider.addEntry(e);
			}
		}
		if (maxWidth > width)
			width = maxWidth;
		for (Element e : children) {
			if (e instanceof Ranged) {
				((Ranged) e).setWidth(width - 0 + 1);
			}
		}
		setWidth(width);
	}

	@Override
	public boolean initSettings() {
		// Returns false on every call.
		return false;
	}

	/**
	 * Per-slot state shared by the resolvers. A slot holds a String until first use, then the
	 * Class, Field or Method it resolves to, so later lookups of that slot return the cached
	 * object without decoding or reflection.
	 */
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Decoded names per slot, filled by decodeIndex; a non-null entry tells decodeIndex the slot
	 * is already decoded.
	 */
	private static final String[] nameCache = new String[5];

	static {
		// The tables must be filled before any resolver or call site runs, which the static
		// initializer guarantees.
		initTables();
	}

	// Decodes the cached name for the slot encoded in the code and returns that slot.
	private static int decodeIndex(long code) {
		// The bits from 46 upward give the slot, and the six bits starting at bit 42 choose a base
		// from the table below. The low 42 bits are six 7-bit groups that become the XOR keys.
		int index = (int) (code >>> 46);
		if (nameCache[index] != null) {
			return index;
		}
		Object o = resolvedCache[index];
		// A slot that already holds a resolved object, or that was preset as slot 1 is in
		// initTables, is returned without decoding.
		if (!(o instanceof String)) {
			return index;
		}
		int offset = 0;
		int key;
		switch ((int) ((code >>> 42) & 63)) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 46;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 42;
				break;
			case 4:
				key = 29;
				break;
			case 5:
				key = 28;
				break;
			case 6:
				key = 34;
				break;
			case 7:
				key = 55;
				break;
			case 8:
				key = 4;
				break;
			case 9:
				key = 20;
				break;
			case 10:
				key = 0;
				break;
			case 11:
				key = 19;
				break;
			case 12:
				key = 9;
				break;
			case 13:
				key = 45;
				break;
			case 14:
				key = 37;
				break;
			case 15:
				key = 7;
				break;
			case 16:
				key = 10;
				break;
			case 17:
				key = 35;
				break;
			case 18:
				key = 11;
				break;
			case 19:
				key = 39;
				break;
			case 20:
				key = 61;
				break;
			case 21:
				key = 21;
				break;
			case 22:
				key = 5;
				break;
			case 23:
				key = 16;
				break;
			case 24:
				key = 43;
				break;
			case 25:
				key = 44;
				break;
			case 26:
				key = 53;
				break;
			case 27:
				key = 25;
				break;
			case 28:
				key = 33;
				break;
			case 29:
				key = 62;
				break;
			case 30:
				key = 51;
				break;
			case 31:
				key = 63;
				break;
			case 32:
				key = 40;
				break;
			case 33:
				key = 52;
				break;
			case 34:
				key = 56;
				break;
			case 35:
				key = 41;
				break;
			case 36:
				key = 15;
				break;
			case 37:
				key = 22;
				break;
			case 38:
				key = 49;
				break;
			case 39:
				key = 26;
				break;
			case 40:
				key = 23;
				break;
			case 41:
				key = 17;
				break;
			case 42:
				key = 48;
				break;
			case 43:
				key = 8;
				break;
			case 44:
				key = 14;
				break;
			case 45:
				key = 6;
				break;
			case 46:
				key = 58;
				break;
			case 47:
				key = 2;
				break;
			case 48:
				key = 1;
				break;
			case 49:
				key = 54;
				break;
			case 50:
				key = 24;
				break;
			case 51:
				key = 57;
				break;
			case 52:
				key = 31;
				break;
			case 53:
				key = 18;
				break;
			case 54:
				key = 30;
				break;
			case 55:
				key = 59;
				break;
			case 56:
				key = 50;
				break;
			case 57:
				key = 60;
				break;
			case 58:
				key = 13;
				break;
			case 59:
				key = 32;
				break;
			case 60:
				key = 3;
				break;
			case 61:
				key = 12;
				break;
			case 62:
				key = 47;
				break;
			default:
				key = 36;
				break;
		}
		int base = key;
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Each key is its 7-bit group minus the base, wrapped into 0 to 127. For example, a
			// group of 10 with base 27 gives 10 - 27 = -17, then -17 + 128 = 111.
			int v = (int) ((code >>> (7 * (5 - i))) & 127) - base;
			if (v < 0)
				v += 128;
			keys[i] = v;
		}
		char[] chars = ((String) o).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// The six keys repeat in a cycle over the characters, so character 7 uses key 1 again.
			int v = keys[i % keys.length];
			// A zero key ends decoding there and leaves the remaining characters as stored.
			if (v == 0)
				break;
			chars[i] ^= v;
		}
		nameCache[index] = new String(chars);
		return index;
	}

	private static void initTables() {
		Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = Integer.TYPE;
		// Slot 1 starts with a Class and an already filled name, so decodeIndex skips it and
		// resolveClass returns that Class directly.
		nameCache[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static Class resolveClass(long code) {
		Class clazz = null;
		int index = decodeIndex(code);
		Object o = resolvedCache[index];
		try {
			if (o instanceof String) {
				// The decoded name is loaded with Class.forName and replaces the string in the
				// slot. Any failure becomes a RuntimeException that carries only the original
				// exception's text, not the exception itself.
				clazz = Class.forName(nameCache[index]);
				resolvedCache[index] = clazz;
				return clazz;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		return (Class) o;
	}

	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		Field[] fields = type.getDeclaredFields();
		for (Field field : fields) {
			// Types are compared by identity, so a primitive field type never matches its wrapper
			// class.
			if (field.getName().equals(name) && (field.getType() == fieldType))
				return field;
		}
		return null;
	}

	/**
	 * Checks the type's own declared fields, then its superinterfaces depth-first through
	 * recursion. Superclasses are not searched here; resolveField walks those itself.
	 */
	private static Field findField(Class type, String name, Class fieldType) {
		Field field = findDeclaredField(type, name, fieldType);
		if (field != null)
			return field;
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findField(interfaces[i], name, fieldType);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	private static Field resolveField(long code) {
		int index = decodeIndex(code);
		Object o = resolvedCache[index];
		if (o instanceof String) {
			String text = nameCache[index];
			// The decoded text has three parts split by backspace characters: a base-36 code for
			// the owning class, the field name, and a base-36 code for the field type. Both codes
			// go back through resolveClass.
			int firstSep = text.indexOf('\b');
			Class clazz = resolveClass(Long.parseLong(text.substring(0, firstSep), 36));
			firstSep++;
			int secondSep = text.indexOf('\b', firstSep);
			String name = text.substring(firstSep, secondSep);
			secondSep++;
			Class fieldType = resolveClass(Long.parseLong(text.substring(secondSep), 36));
			Class type = clazz;
			// Walks up the class chain, checking each class's declared fields and then its
			// interfaces, and stops after java.lang.Object has been checked.
			while (true) {
				Field f = findDeclaredField(type, name, fieldType);
				if (f != null) {
					resolvedCache[index] = f;
					return f;
				}
				Class[] interfaces = type.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						f = findField(interfaces[i], name, fieldType);
						if (f != null) {
							resolvedCache[index] = f;
							return f;
						}
					}
				}
				if (type.getName().equals("java.lang.Object"))
					break;
				type = type.getSuperclass();
				// When getSuperclass gives null, as it does for interfaces and primitives, the
				// walk continues from a class resolved from a fixed code instead of ending.
				if (type == null) {
					type = resolveClass(233668198908355L);
				}
			}
			// With no match found, the error names the owning class, the field type and the field
			// name.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName())
					.append(' ').append(name);
			throw new RuntimeException(buffer.toString());
		}
		return (Field) o;
	}

	private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount,
			Class[] parameterTypes) {
		Method[] methods = type.getDeclaredMethods();
		for (Method method : methods) {
			// A method matches only if its name, its exact return type, its parameter count and
			// every parameter type, compared by identity, are the same.
			if (method.getName().equals(name) && (method.getReturnType() == returnType)) {
				Class[] pTypes = method.getParameterTypes();
				if (pTypes.length == parameterCount) {
					int i = 0;
					for (; i < parameterCount; i++) {
						if (pTypes[i] != parameterTypes[i])
							break;
					}
					if (i == parameterCount)
						return method;
				}
			}
		}
		return null;
	}

	private static Method findMethod(Class type, String name, Class returnType, int parameterCount,
			Class[] parameterTypes) {
		Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
		if (method != null)
			return method;
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	private static Method resolveMethod(long code) {
		int index = decodeIndex(code);
		Object o = resolvedCache[index];
		if (o instanceof String) {
			String text = nameCache[index];
			int firstSep = text.indexOf('\b');
			Class type = resolveClass(Long.parseLong(text.substring(0, firstSep), 36));
			firstSep++;
			int secondSep = text.indexOf('\b', firstSep);
			String name = text.substring(firstSep, secondSep);
			// Each type code after the name ends with a backspace, so this counts those
			// separators. For example, "C\bname\bP\bR\b" gives two codes: P becomes the single
			// parameter type and R, always the last code, becomes the return type.
			int elemCount = -1, pos = secondSep;
			do {
				elemCount++;
				pos++;
			} while ((pos = text.indexOf('\b', pos)) > -1);
			Class returnType = null;
			// With only one code after the name the method takes no parameters, and this array is
			// empty.
			Class[] parameterTypes = new Class[elemCount - 1];
			int parameterCount = elemCount - 1;
			int start = secondSep + 1;
			for (int i = 0; i < elemCount; i++) {
				int sep = text.indexOf('\b', start);
				Class clazz = resolveClass(Long.parseLong(text.substring(start, sep), 36));
				if (i < parameterCount)
					parameterTypes[i] = clazz;
				else
					returnType = clazz;
				start = sep + 1;
			}
			Class clazz = type;
			// The first pass checks declared methods along the class chain up to java.lang.Object.
			// Only when that pass finds nothing does the second pass check the interfaces of each
			// class in the chain.
			while (true) {
				Method m = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
				if (m != null) {
					resolvedCache[index] = m;
					return m;
				}
				if (clazz.getName().equals("java.lang.Object"))
					break;
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					clazz = resolveClass(233668198908355L);
					continue;
				}
			}
			clazz = type;
			while (true) {
				Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method m = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
						if (m != null) {
							resolvedCache[index] = m;
							return m;
						}
					}
				}
				if (clazz.getName().equals("java.lang.Object"))
					break;
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					clazz = resolveClass(233668198908355L);
				}
			}
			// The error lists the owning type, the return type, the name and the parameter types
			// in order.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(returnType.getName())
					.append(' ').append(name).append('(');
			for (int i = 0; i < parameterCount;) {
				buffer.append(parameterTypes[i].getName());
				i++;
				if (i < parameterCount)
					buffer.append(", ");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) o;
	}

	// The first character of the site name selects the kind of member access.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String className,
			MethodType methodType, long code) {
		// Codes 239, 192, 107 and 222 pick an instance getter, an instance setter, a static getter
		// and a static setter for a field. For methods, 163 picks a virtual lookup, 248 a static
		// one, and any other code a special lookup bound to the caller class.
		char opcode = className.charAt(0);
		Method method = null;
		Field field = null;
		try {
			MethodHandle handle;
			if ((opcode == 239) || (opcode == 192) || (opcode == 107) || (opcode == 222)) {
				field = resolveField(code);
				Class clazz = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (opcode == 239) {
					handle = lookup.findGetter(clazz, name, type);
				} else if (opcode == 192) {
					handle = lookup.findSetter(clazz, name, type);
				} else if (opcode == 107) {
					handle = lookup.findStaticGetter(clazz, name, type);
				} else {
					handle = lookup.findStaticSetter(clazz, name, type);
				}
			} else {
				method = resolveMethod(code);
				Class clazz = method.getDeclaringClass();
				String name = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 163) {
					handle = lookup.findVirtual(clazz, name, type);
				} else if (opcode == 248) {
					handle = lookup.findStatic(clazz, name, type);
				} else {
					handle = lookup.findSpecial(clazz, name, type, lookup.lookupClass());
				}
			}
			// Inserts an ignored long parameter at the last parameter position of the call site's
			// type, so the site's trailing code argument is accepted and discarded.
			return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
		} catch (Exception exception) {
			// The message names the exception class, the field or method being handled, if any,
			// and the exception text.
			throw new RuntimeException(new StringBuilder().append(exception.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ").append(exception.toString()).toString());
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String className,
			MethodType methodType, Object[] args) {
		try {
			// The long code is always the call's last argument.
			MethodHandle handle = createHandle(lookup, callSite, className, methodType,
					((Long) args[(args.length - 1)]).longValue());
			// After the site is retargeted, later calls go straight to the resolved member. This
			// first call still has to be finished by hand, spreading the collected arguments into
			// the new handle.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			// Rethrows the original throwable unchanged, checked or not, without wrapping it.
			throw rethrow(e);
		}
	}

	/**
	 * The call site's first target collects every argument into an Object[] and passes it to
	 * bootstrapInvoke, with the lookup, the site itself, the name and the type in front. This
	 * links the site lazily on its first call.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite mutCallsite = new MutableCallSite(type);
		try {
			MethodHandle Handle = bootstrapInvokeHandle();

			MethodHandle handle = Handle.asCollector(Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0,
					new Object[] { lookup, mutCallsite, name, type });
			handle = MethodHandles.explicitCastArguments(handle, type);
			mutCallsite.setTarget(handle);
			return mutCallsite;
		} catch (Exception exception) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), exception);
		}
	}

	/**
	 * Uses an unchecked generic cast so a checked exception can be thrown without being declared;
	 * the method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		throw ((T) ex);
	}

	private static String decodeText(int arg, long arg2) {
		// Cell 0 holds this call site. On first use it is linked through the bootstrap handle with
		// an (int, long) to String type. A LinkageError is stored in the cell instead, so every
		// later call rethrows the same error.
		Linkage linked = Linkage.cells.get(0);

		if (linked == null) {
			try {
				Object bootstrap = bootstrapHandle();

				linked = Linkage.keep(0, Linkage.site((MethodHandle) bootstrap, MethodHandles.lookup(), "",
						decodeType()), null);
			} catch (LinkageError err) {
				linked = Linkage.keep(0, null, err);
			}
		}
		try {
			// invokeExact needs the int and long argument types and the String cast to match
			// decodeType exactly, or the call fails with a type mismatch.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, arg2);
		} catch (Throwable t) {
			throw Linkage.<RuntimeException>pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 holds the handle to the static bootstrap method on Strings. decodeText and
		// decodeCount share this cell, so the lookup happens once. Reflective failures are turned
		// into LinkageErrors before they are stored.
		Linkage linked = Linkage.cells.get(1);

		if (linked == null) {
			try {
				Object target = MethodHandles.lookup().findStatic(Strings.class, "bootstrap",
						bootstrapType());

				linked = Linkage.keep(1, target, null);
			} catch (ReflectiveOperationException err) {
				linked = Linkage.keep(1, null, Linkage.failure(err));
			} catch (LinkageError err) {
				linked = Linkage.keep(1, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };

		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType decodeType() {
		Class<?>[] params = new Class<?>[] { int.class, long.class };

		return MethodType.methodType(String.class, params);
	}

	private static String decodeCount(int arg3, long arg4) {
		// Same as decodeText, but cached in cell 2, so the two call sites link and fail on their
		// own.
		Linkage linked = Linkage.cells.get(2);

		if (linked == null) {
			try {
				Object arg = bootstrapHandle();

				linked = Linkage.keep(2, Linkage.site((MethodHandle) arg, MethodHandles.lookup(), "",
						decodeType()), null);
			} catch (LinkageError err) {
				linked = Linkage.keep(2, null, err);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg3, arg4);
		} catch (Throwable t) {
			throw Linkage.<RuntimeException>pass(t);
		}
	}

	private static MethodHandle bootstrapInvokeHandle() {
		// Cell 3 holds the handle to this class's static method with the bootstrapInvoke shape,
		// which bootstrap wraps around each new call site.
		Linkage linked = Linkage.cells.get(3);

		if (linked == null) {
			try {
				Object target = MethodHandles.lookup().findStatic(ScrollPanel.class, "",
						bootstrapInvokeType());

				linked = Linkage.keep(3, target, null);
			} catch (ReflectiveOperationException err) {
				linked = Linkage.keep(3, null, Linkage.failure(err));
			} catch (LinkageError err) {
				linked = Linkage.keep(3, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInvokeType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };

		return MethodType.methodType(Object.class, params);
	}

	private static final class Linkage {
		/**
		 * Four cells: 0 and 2 hold the two text call sites, 1 holds the Strings bootstrap handle,
		 * and 3 holds the bootstrapInvoke handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

		static Linkage keep(int n, Object arg1, LinkageError err) {
			// compareAndSet keeps the first value stored for a cell. If two threads race, both get
			// back whatever won.
			Linkage.cells.compareAndSet(n, null, new Linkage(arg1, err));
			return Linkage.cells.get(n);
		}

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError err) {
			this.value = value;
			this.error = err;
		}

		/**
		 * A cell that recorded a failure throws the same error on every read rather than retrying
		 * the link.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle target, Object... params) {
			try {
				// The parameters are the lookup, the name and the type, in that order. The result
				// must be a CallSite whose target has exactly the requested type, at params[2].
				Object n = target.invokeWithArguments(params);
				if (!(n instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!(((CallSite) n).getTarget().type().equals(params[2]))) {
					throw new WrongMethodTypeException();
				}
				return n;
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle target, Object... params) {
			try {
				// The handle must take at least two parameters with a Lookup first. Its result is
				// passed through an identity handle of the class in params[2], which checks the
				// result is of that type.
				if ((target.type().parameterCount() < 2)
						|| (target.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) params[2]).invoke(target.invokeWithArguments(params));
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException err) {
			// A LinkageError already present as the cause is reused. Otherwise the exception maps
			// to a matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError for anything else.
			if (err.getCause() instanceof LinkageError) {
				return (LinkageError) err.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(err.getMessage());
			if (err instanceof IllegalAccessException) {
				le = new IllegalAccessError(err.getMessage());
			}
			if (err instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(err.getMessage());
			}
			if (err instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(err.getMessage());
			}
			// The new error's cause is the original cause if there is one, else the reflective
			// exception itself.
			le.initCause(err.getCause() == null ? err : err.getCause());
			return le;
		}

		/**
		 * Generic cast used to throw any throwable, checked or not, unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
