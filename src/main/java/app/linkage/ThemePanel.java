/*
 * Builds a small floating panel that stacks the chat's entries above three label rows, and pushes
 * the chat color setting onto the open HUD windows. applyTheme compares the current color with
 * lastColor, so repeated calls do nothing until the color changes or resetColor clears it. The
 * label texts come from linkString0 to linkString3. Each of these links a call site once through
 * Strings.bootstrap, keeps the outcome in a CallSiteLinkage cell, and then invokes the site's
 * target with an id and a key. The static helpers below resolve classes, fields and methods from
 * key-selected descriptor strings, cache them in the resolved and strings tables, and turn them
 * into method handles for mutable call sites.
 */
package app.linkage;

import java.awt.Insets;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The window's content holds a single layout container whose rows are the chat entries, the chat's
 * own label panel and two new label panels, in that order.
 */
public class ThemePanel extends FloatingWindow {
	public ThemePanel() {
		super(Strings.get(2769), false);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 0, 0, 0)));

		this.layout = new Container(false);
		this.layout.setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 2, 0, 2)));

		// The width is set before anything else because the color context and the layout take
		// their widths from getWidth(); with 84 the layout gets 84 - 5 = 79.
		setWidth(84.0D);
		setHeight(20.0D);
		App.instance.getChat().colorSetting.getContext().setWidth(getWidth());
		this.layout.setWidth(getWidth() - 5.0D);
		// Each chat entry becomes a row sized to the 79-unit layout width computed above.
		for (Element pool : App.instance.getChat().getEntries())
		{
			this.layout.addChild(pool);
			pool.setWidth(this.layout.getWidth());
		}

		// The chat's existing label panel is reused here, so the listener and action below are
		// attached to that shared object.
		LabelPanel labelPanel = App.instance.getChat().label;
		labelPanel.setHeight(15.0D);
		labelPanel.setWidth(this.layout.getWidth());
		// The first call through linkString0 links cell 0, and later calls reuse that linked
		// target.
		labelPanel.getLabel().setText(linkString0(2770, 289245418130256L));
		labelPanel.addListener(new TimedFlushListener(this));
		labelPanel.getLabel().setText(linkString1(2771, 289245418130256L));
		labelPanel.setAction(new ChangeAction(this, labelPanel));
		this.layout.addChild(labelPanel);

		// The second and third rows are new LabelPanels whose texts come from linkString2 and
		// linkString3, each backed by its own linkage cell.
		LabelPanel labelPanel1 = new LabelPanel(linkString2(2772, 289245418130256L), true);
		labelPanel1.addListener(new BootstrapLinker2(this));
		labelPanel1.setHeight(15.0D);
		labelPanel1.setWidth(this.layout.getWidth());
		labelPanel1.setAction(new HoverAction(this, labelPanel1));
		this.layout.addChild(labelPanel1);

		LabelPanel labelPanel2 = new LabelPanel(linkString3(2773, 289245418130256L), true);
		labelPanel2.addListener(new ClickAction2(this));
		labelPanel2.setHeight(15.0D);
		labelPanel2.setWidth(this.layout.getWidth());
		labelPanel2.setAction(new ReleaseAction(this, labelPanel2));

		// Rows stack in the order they were added, and the layout is placed in the window only
		// after all of them are in it.
		this.layout.addChild(labelPanel2);
		addContent(this.layout);
	}

	/**
	 * Null never equals a real color in applyTheme, so the next call repaints the windows even if
	 * the color has not changed.
	 */
	public void resetColor() {
		this.lastColor = null;
	}

	/**
	 * Example: a full pass with red stores red in lastColor, and a second call with red then
	 * returns at once. A pinnedOnly pass with blue tints only the pinned windows and leaves
	 * lastColor null, so a later full pass with blue still runs.
	 */
	public void applyTheme(boolean pinnedOnly) {
		Color color = App.instance.getChat().colorSetting.getColor();
		if (!color.equals(this.lastColor)) {
			for (FloatingWindow hudModule : Client2.getWindows()) {
				// A PlayerListHud is tinted only while rainbow mode is on. The highlighted flag
				// records whether the last pass found it in that mode.
				if (hudModule instanceof PlayerListHud) {
					if (!App.instance.getChat().colorSetting.isRainbow()) {
						if (this.highlighted) {
							this.highlighted = false;
						}
						continue;
					}

					this.highlighted = true;
				}

				// This check comes after the PlayerListHud branch, so in a pinnedOnly pass an
				// unpinned player list still updates highlighted but is not tinted.
				if (pinnedOnly && !hudModule.isPinned()) {
					continue;
				}

				// The color and the rainbow flag are read again from the setting for each window,
				// not taken from the local color.
				hudModule.tint(App.instance.getChat().colorSetting.getColor(), App.instance.getChat().colorSetting.isRainbow());
			}

			this.lastColor = color;
			// a pass over pinned modules only does not count as applied
			if (pinnedOnly) {
				this.lastColor = null;
			}
		}
	}

	@Override
	public void setWidth(double v) {
		super.setWidth(v);
	}

	/**
	 * Static accessors give other classes in this package access to the private lastTick. The
	 * setter returns the value it assigned.
	 */
	static long getLastTick(ThemePanel panel) {
		return panel.lastTick;
	}

	static long setLastTick(ThemePanel panel, long lastTick) {
		return panel.lastTick = lastTick;
	}

	private boolean highlighted;
	private long lastTick = 0L;
	private Container layout;
	private Color lastColor;
	/**
	 * One slot per descriptor. A slot holds a String until resolveClass, resolveField or
	 * resolveMethod replaces it with the Class, Field or Method it names, so each slot is resolved
	 * at most once.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Holds the decoded descriptor text for each slot. A non-null entry tells decodeString that
	 * the slot is already decoded.
	 */
	private static final String[] strings = new String[5];

	static {
		// Static initializers run in textual order, so both tables above already exist when they
		// are filled here.
		initTables();
	}

	// Decodes the table entry selected by the key once and caches the result in strings.
	private static int decodeString(long key) {
		// The top 18 bits of the key select the slot. They must come to less than 5, or the array
		// access throws.
		int index = (int) (key >>> 46);
		if (strings[index] != null) {
			return index;
		}

		Object entry = resolved[index];
		// Slots that already hold a Class, Field or Method are returned without decoding.
		if (!(entry instanceof String)) {
			return index;
		}

		int offset;
		// Key bits 42 to 47 choose an offset. Selectors 0 to 62 each have their own case, and 63
		// falls to the default.
		switch ((int) (key >>> 42 & 0x3FL)) {
			case 0: offset = 19; break;
			case 1: offset = 11; break;
			case 2: offset = 52; break;
			case 3: offset = 43; break;
			case 4: offset = 49; break;
			case 5: offset = 33; break;
			case 6: offset = 56; break;
			case 7: offset = 5; break;
			case 8: offset = 45; break;
			case 9: offset = 10; break;
			case 10: offset = 26; break;
			case 11: offset = 27; break;
			case 12: offset = 39; break;
			case 13: offset = 18; break;
			case 14: offset = 3; break;
			case 15: offset = 34; break;
			case 16: offset = 8; break;
			case 17: offset = 36; break;
			case 18: offset = 2; break;
			case 19: offset = 32; break;
			case 20: offset = 51; break;
			case 21: offset = 42; break;
			case 22: offset = 28; break;
			case 23: offset = 62; break;
			case 24: offset = 25; break;
			case 25: offset = 21; break;
			case 26: offset = 54; break;
			case 27: offset = 47; break;
			case 28: offset = 46; break;
			case 29: offset = 22; break;
			case 30: offset = 40; break;
			case 31: offset = 53; break;
			case 32: offset = 24; break;
			case 33: offset = 48; break;
			case 34: offset = 44; break;
			case 35: offset = 6; break;
			case 36: offset = 41; break;
			case 37: offset = 35; break;
			case 38: offset = 30; break;
			case 39: offset = 12; break;
			case 40: offset = 37; break;
			case 41: offset = 7; break;
			case 42: offset = 31; break;
			case 43: offset = 61; break;
			case 44: offset = 29; break;
			case 45: offset = 14; break;
			case 46: offset = 50; break;
			case 47: offset = 20; break;
			case 48: offset = 59; break;
			case 49: offset = 13; break;
			case 50: offset = 0; break;
			case 51: offset = 57; break;
			case 52: offset = 60; break;
			case 53: offset = 9; break;
			case 54: offset = 1; break;
			case 55: offset = 23; break;
			case 56: offset = 17; break;
			case 57: offset = 16; break;
			case 58: offset = 55; break;
			case 59: offset = 4; break;
			case 60: offset = 58; break;
			case 61: offset = 15; break;
			case 62: offset = 38; break;
			default: offset = 63; break;
		}

		int[] mask = new int[6];

		for(int i = 0; i < 6; ++i) {
			// Key bits 35 down to 0 give six 7-bit fields, highest first. Each field is lowered by
			// the offset, wrapping modulo 128; for example, a field of 3 with an offset of 10
			// gives 3 - 10 + 128 = 121.
			int value = (int) (key >>> 7 * (5 - i) & 0x7FL) - offset;
			if (value < 0) {
				value += 128;
			}

			mask[i] = value;
		}

		char[] chars = ((String) entry).toCharArray();

		// The six mask values repeat every six characters. A zero value ends the loop, leaving
		// that character and every one after it unchanged.
		for(int i = 0; i < chars.length; ++i) {
			int value = mask[i % mask.length];
			if (value == 0) {
				break;
			}

			chars[i] = (char)(chars[i] ^ value);
		}

		strings[index] = new String(chars);
		return index;
	}

	private static void initTables() {
		// Slot 1 is preset with int.class and its text, so decodeString returns at the cache check
		// and resolveClass returns int.class without calling Class.forName. The other slots start
		// as strings that still need decoding.
		resolved[0] = "";
		resolved[1] = int.class;
		strings[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/**
	 * Loads the class named by the decoded text on first use and overwrites the slot with it, so
	 * later calls return the cached Class. Any loading failure becomes a RuntimeException that
	 * carries only the exception's text.
	 */
	private static Class resolveClass(long key) {
		int index = decodeString(key);
		Object entry = resolved[index];

		try {
			if (entry instanceof String) {
				Class type = Class.forName(strings[index]);
				resolved[index] = type;
				return type;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return (Class) entry;
	}

	/**
	 * A field must match both the name and the exact type by identity; a field with the right name
	 * but another type is skipped. Returns null when nothing matches.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();

		for(int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Searches the class itself, then each superinterface depth-first in declaration order.
	 * Superclasses are not visited here; resolveField walks those.
	 */
	private static Field findField(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		} else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for(int i = 0; i < interfaces.length; ++i) {
					Field found = findField(interfaces[i], name, type);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The descriptor holds an owner class key, a field name and a type key, separated by the
	 * character with code 8. Both keys are base-36 longs, and the type key runs to the end of the
	 * string.
	 */
	private static Field resolveField(long key) {
		int index = decodeString(key);
		Object entry = resolved[index];
		if (entry instanceof String) {
			String descriptor = strings[index];
			int start = 0;
			int end = descriptor.indexOf(8, start);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
			start = end + 1;
			end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			start = end + 1;
			Class type = resolveClass(Long.parseLong(descriptor.substring(start), 36));

			Class current = owner;
			// For each class in the chain, the declared fields are checked first, then that
			// class's interfaces, before the walk moves to the superclass.
			while (true) {
				Field field = findDeclaredField(current, name, type);
				if (field != null) {
					resolved[index] = field;
					return field;
				}

				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						Field found = findField(interfaces[i], name, type);
						if (found != null) {
							resolved[index] = found;
							return found;
						}
					}
				}

				// Reaching java.lang.Object without a match ends the search with a
				// RuntimeException that names the owner, the type and the field.
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message;
					message = new StringBuffer();
					message.append("NoSuchFieldException in ");
					message.append(owner.getName());
					message.append(' ');
					message.append(type.getName());
					message.append(' ');
					message.append(name);
					throw new RuntimeException(message.toString());
				}

				current = current.getSuperclass();
				// When a class has no superclass, the walk continues from the class resolved from
				// the fixed key instead of stopping on null.
				if (current == null) {
					current = resolveClass(226906140181926L);
				}
			}
		} else {
			return (Field) entry;
		}
	}

	/**
	 * Matches the name, the return type and every parameter type by identity. The counting loop
	 * stops at the first type that differs, so only a full count returns the method.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] methods = owner.getDeclaredMethods();

		for(int i = 0; i < methods.length; ++i) {
			Method method = methods[i];
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] declared = method.getParameterTypes();
				if (declared.length == parameterCount) {
					int matched;
					for(matched = 0; matched < parameterCount && declared[matched] == parameterTypes[matched]; ++matched) {
						;
					}

					if (matched == parameterCount) {
						return method;
					}
				}
			}
		}

		return null;
	}

	private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		} else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for(int i = 0; i < interfaces.length; ++i) {
					Method found = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
					if (found != null) {
						return found;
					}
				}
			}

			return null;
		}
	}

	/**
	 * The descriptor holds an owner key, a method name and then one base-36 type key per parameter
	 * plus one for the return type. Each type key is followed by a separator with code 8.
	 */
	private static Method resolveMethod(long key) {
		int index = decodeString(key);
		Object entry = resolved[index];
		if (entry instanceof String) {
			String descriptor = strings[index];
			int start = 0;
			int end = descriptor.indexOf(8, start);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
			start = end + 1;
			end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			int typeCount = -1;

			// Counts the separators from the name onward, minus one. For the text owner, name, A,
			// B with a trailing separator, this finds 3 separators, so typeCount is 2: one
			// parameter, A, and the return type B.
			for(int position = start; (position = descriptor.indexOf(8, position)) > -1; ++position) {
				++typeCount;
			}

			// the last listed type is the return type
			Class[] parameterTypes = new Class[typeCount - 1];
			Class returnType = null;
			// Moves past the name and its separator to the first type key.
			start += name.length() + 1;

			for(int i = 0; i < typeCount; ++i) {
				int next = descriptor.indexOf(8, start);
				// Every parsed type passes through returnType, so after the loop it holds the last
				// one, while the earlier ones have been copied into parameterTypes.
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, next), 36));
				if (i < parameterTypes.length) {
					parameterTypes[i] = returnType;
				}

				start = next + 1;
			}

			// The first pass checks only the declared methods of the class chain up to
			// java.lang.Object. Interfaces are searched in the second pass, so a class method
			// always wins over an interface method.
			Class current = owner;
			while (true) {
				Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
				if (method != null) {
					resolved[index] = method;
					return method;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(226906140181926L);
					continue;
				}
			}

			// The second pass searches the interfaces of each class in the same chain, recursing
			// into their superinterfaces through findMethod.
			current = owner;
			while (true) {
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for(int i = 0; i < interfaces.length; ++i) {
						Method found = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
						if (found != null) {
							resolved[index] = found;
							return found;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(226906140181926L);
				}
			}

			// When neither pass finds a match, the message lists the owner, the return type, the
			// name and the parameter types in declaration order.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ");
			message.append(owner.getName());
			message.append(' ');
			message.append(returnType.getName());
			message.append(' ');
			message.append(name);
			message.append('(');

			for(int i = 0; i < parameterTypes.length; ++i) {
				message.append(parameterTypes[i].getName());
				if (i + 1 < parameterTypes.length) {
					message.append(", ");
				}
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		} else {
			return (Method) entry;
		}
	}

	/**
	 * The first character of kind picks the access. Codes 233 and 202 give an instance field
	 * getter and setter, 69 a static getter and 103 a static setter. Any other code resolves a
	 * method: 246 gives a virtual method, 105 a static one, and the rest a special invocation.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType siteType, long key) {
		char tag = kind.charAt(0);
		Class owner = null;
		Field field = null;
		Method method = null;
		MethodHandle handle;

		try {
			Class type;
			if (tag != 233 && tag != 202 && tag != 69 && tag != 103) {
				method = resolveMethod(key);
				owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (tag == 246) {
					handle = lookup.findVirtual(owner, name, methodType);
				} else if (tag == 105) {
					handle = lookup.findStatic(owner, name, methodType);
				} else {
					// Special invocation uses the lookup's own class as the caller, which
					// findSpecial requires.
					type = lookup.lookupClass();
					handle = lookup.findSpecial(owner, name, methodType, type);
				}
			} else {
				field = resolveField(key);
				owner = field.getDeclaringClass();
				String name = field.getName();
				type = field.getType();
				if (tag == 233) {
					handle = lookup.findGetter(owner, name, type);
				} else if (tag == 202) {
					handle = lookup.findSetter(owner, name, type);
				} else if (tag == 69) {
					handle = lookup.findStaticGetter(owner, name, type);
				} else {
					handle = lookup.findStaticSetter(owner, name, type);
				}
			}

			// The call site passes the key as a trailing long. Dropping a long at the last
			// parameter position lets the handle accept and ignore it; for example, a getter of
			// type (Owner)T becomes (Owner,long)T.
			return MethodHandles.dropArguments(handle, siteType.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			// The message reports what had been resolved when the failure happened: the field, the
			// method, or neither.
			StringBuilder builder;
			builder = new StringBuilder();
			builder.append(e.getClass().getName());
			builder.append(" : ");
			builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
			builder.append(" : ");
			builder.append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * This is the path for a site's first call. The key is the last collected argument. After
	 * resolving, the site is retargeted so later calls bypass this method, and the current call is
	 * finished by spreading args into the new handle.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType siteType, Object[] args) {
		try {
			MethodHandle handle = createHandle(lookup, callSite, kind, siteType, ((Long) args[args.length - 1]).longValue());
			// explicitCastArguments adapts the handle's declared types to the site's type, such as
			// boxing or casting a reference, so setTarget accepts it.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
			throw rethrow(thrown);
		}
	}

	/**
	 * The site starts with a target that collects all call arguments into an Object[] and passes
	 * them to invokeBootstrap, with the lookup, the site itself, kind and the type bound in front.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType siteType) {
		MutableCallSite callSite = new MutableCallSite(siteType);

		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapMethod().asCollector(Object[].class, siteType.parameterCount()), 0, lookup, callSite, kind, siteType), siteType));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + kind + " : " + siteType.toString(), e);
		}
	}

	private static final class CallSiteLinkage {
		/**
		 * Six cells are used: 0, 2, 3 and 4 hold the linkString call sites, 1 holds the
		 * Strings.bootstrap handle, and 5 holds the handle that invokeBootstrapMethod finds.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Calls a bootstrap handle and accepts only a CallSite whose target type equals args[2],
		 * the requested site type. Errors pass through as they are, and any other throwable is
		 * wrapped in a BootstrapMethodError.
		 */
		static Object site(MethodHandle method, Object... args) {
			try {
				Object made = method.invokeWithArguments(args);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError. It starts from
		 * IncompatibleClassChangeError and narrows it to IllegalAccessError, NoSuchMethodError or
		 * NoSuchFieldError. The cause is the exception's own cause, or the exception itself when
		 * there is none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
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
				return (LinkageError) error;
			}
		}

		/**
		 * compareAndSet keeps the first result stored in a cell, so threads linking at the same
		 * time all read back the same CallSiteLinkage, and the one they built themselves may be
		 * discarded.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(cell);
		}

		/**
		 * The unchecked cast is erased at run time, so the throwable is thrown as it is while
		 * callers can still write throw pass(...).
		 */
		static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
			throw (X) thrown;
		}

		static Object constant(MethodHandle method, Object... args) {
			try {
				if (method.type().parameterCount() >= 2 && method.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) args[2]).invoke(method.invokeWithArguments(args));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A stored error is rethrown on every call, so a failed link stays failed for that cell.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}
	}

	/**
	 * Same unchecked rethrow as pass; invokeBootstrap uses it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String linkString0(int id, long key) {
		// The cell is read first, and linking is tried only while it is empty. A link error is
		// stored rather than thrown here, and it surfaces from linked.get() below.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
		Object target;
		if (linked == null) {
			try {
				target = CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType());
				linked = CallSiteLinkage.keep(0, target, (LinkageError) null);
			} catch (LinkageError error) {
				target = null;
				linked = CallSiteLinkage.keep(0, (Object) target, error);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			// invokeExact needs the exact site type (int,long)String, which the int and long
			// parameters and the String cast supply.
			return (String) ((MethodHandle) target).invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Finds the static Strings.bootstrap once with the standard bootstrap signature and caches it
	 * in cell 1. A reflective failure is converted and cached as a LinkageError.
	 */
	private static MethodHandle bootstrapMethod() {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				Object handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
				linked = CallSiteLinkage.keep(1, handle, (LinkageError) null);
			} catch (ReflectiveOperationException thrown) {
				Object handle = null;
				linked = CallSiteLinkage.keep(1, handle, CallSiteLinkage.failure(thrown));
			} catch (LinkageError error) {
				Object handle = null;
				linked = CallSiteLinkage.keep(1, handle, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * This type must match the invokeExact call in each linkString method.
	 */
	private static MethodType stringSiteType() {
		Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same as linkString0, but backed by cell 2.
	 */
	private static String linkString1(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
		Object target;
		if (linked == null) {
			try {
				target = CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType());
				linked = CallSiteLinkage.keep(2, target, (LinkageError) null);
			} catch (LinkageError error) {
				target = null;
				linked = CallSiteLinkage.keep(2, (Object) target, error);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			return (String) ((MethodHandle) target).invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as linkString0, but backed by cell 3.
	 */
	private static String linkString2(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
		Object target;
		if (linked == null) {
			try {
				target = CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType());
				linked = CallSiteLinkage.keep(3, target, (LinkageError) null);
			} catch (LinkageError error) {
				target = null;
				linked = CallSiteLinkage.keep(3, (Object) target, error);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			return (String) ((MethodHandle) target).invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same as linkString0, but backed by cell 4.
	 */
	private static String linkString3(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
		Object target;
		if (linked == null) {
			try {
				target = CallSiteLinkage.site(bootstrapMethod(), MethodHandles.lookup(), "", stringSiteType());
				linked = CallSiteLinkage.keep(4, target, (LinkageError) null);
			} catch (LinkageError error) {
				target = null;
				linked = CallSiteLinkage.keep(4, (Object) target, error);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			return (String) ((MethodHandle) target).invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Cached in cell 5. Its type, given by invokeBootstrapType, must match invokeBootstrap's
	 * parameters so that bootstrap can bind the lookup, the site, kind and the type in front of
	 * the collected arguments.
	 */
	private static MethodHandle invokeBootstrapMethod() {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				Object handle = MethodHandles.lookup().findStatic(ThemePanel.class, "", invokeBootstrapType());
				linked = CallSiteLinkage.keep(5, handle, (LinkageError) null);
			} catch (ReflectiveOperationException thrown) {
				Object handle = null;
				linked = CallSiteLinkage.keep(5, handle, CallSiteLinkage.failure(thrown));
			} catch (LinkageError error) {
				Object handle = null;
				linked = CallSiteLinkage.keep(5, handle, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType invokeBootstrapType() {
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
}
