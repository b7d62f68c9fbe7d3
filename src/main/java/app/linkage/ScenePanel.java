/*
 * Builds a floating window with a row holding a labeled widget, a text field and a label, above a
 * scrollable list of session records. Clicking the widget starts a loader thread on the field's
 * current text, and update() moves at most one record per call from the loaded queue into the
 * list. Display strings come from static helpers that link a call site once per slot, keep it in a
 * shared atomic array and invoke it with a site number and tag. A second set of static helpers
 * resolves classes, fields and methods from tagged entries in two parallel caches and turns them
 * into method handles installed on mutable call sites.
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ScenePanel extends FloatingWindow {
	private static final double ITEM_SPACING_LARGE = 20.0D;
	private static final double ITEM_SPACING_MEDIUM = 14.0D;
	private static final double ITEM_SPACING_SMALL = 12.0D;
	/**
	 * Its text is read at click time as the loader's file path; its width follows the panel, e.g.
	 * setWidth(120) gives 120 - 12 - 20 = 88.
	 */
	private final Button fileField;
	public final ScrollPane recordList;
	// the records a loader has read, for the game thread to add, one a frame
	final Queue<SessionRecord> loaded = new ConcurrentLinkedQueue<>();

	public ScenePanel() {
		super(Strings.get(2215), false);
		getContent().setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));
		Container container = new Container(false);
		container.setLayout(new GridLayout(0.0D, 3.0D, 5000, 1, new Insets(0, 2, 2, 2)));
		container.setWidth(120.0D);
		addContent(container);
		Container group = new ListGroup(this, false);
		// The string comes through call-site slot 0, linked on first use; the same tag is reused
		// for all five texts in this constructor.
		LabelPanel label = new LabelPanel(labelText(2216, 333200889182028L), false);
		label.setHeight(12.0D);
		label.setWidth(20.0D);

		label.setAction(new ActionHandler(this));

		this.fileField = new FocusableButton(this, 16, label);
		this.fileField.setHeight(12.0D);
		this.fileField.setText(buttonText(2217, 333200889182028L));
		LabeledWidget labeledWidget = new LabeledWidget(widgetLabel(2218, 333200889182028L), 0.3F, 1.0F, 1.0F);
		labeledWidget.setTooltipText(widgetTooltip(2219, 333200889182028L));
		labeledWidget.setHeight(12.0D);
		labeledWidget.setWidth(12.0D);

		// The mouse arguments are ignored; the path is read when clicked, so whatever was typed
		// last is used, with base directory "." and time scale 0.
		labeledWidget.setAction((mouseX, mouseY, button) -> startLoader(new SourceLabel(), fileField.getText(), ".", 0L));
		group.setLayout(new GridLayout(1.0D, 0.0D, 1, 3, new Insets(0, 0, 0, 0)));

		group.addChild(labeledWidget);
		group.addChild(this.fileField);
		group.addChild(label);
		container.addChild(group);
		this.recordList = new ScrollPane(false);
		this.recordList.setHeight(150.0D);
		container.addChild(this.recordList);
		// Runs only after fileField and recordList are assigned, because the override below
		// dereferences both.
		setWidth(120.0D);
		setHeight(20.0D);
		getTitleLabel().setTooltipText(titleTooltip(2220, 333200889182028L));
	}

	@Override
	public void setWidth(double width) {
		super.setWidth(width + 7.0D);
		double innerWidth = width - ITEM_SPACING_SMALL;
		double itemWidth = innerWidth - 0.0D;
		double containerWidth = innerWidth - 0.0D;
		this.recordList.setWidth(itemWidth);
		this.fileField.setWidth(itemWidth - ITEM_SPACING_LARGE);

		// Each list child is cast to Container and needs at least two children; a child of another
		// type fails the cast.
		for (Element element : this.recordList.getView().getChildren()) {
			Container container = (Container) element;
			Element itemContainer = container.getChildren().get(0);
			Element level = container.getChildren().get(1);
			itemContainer.setWidth(containerWidth - ITEM_SPACING_MEDIUM - 5.0D - ITEM_SPACING_LARGE);
			level.setWidth(-6.0D);
		}
	}

	@Override
	public void update() {
		// poll() gives null when nothing is queued, so such frames only run the base update; one
		// record per call spreads large loads over many frames.
		SessionRecord record = this.loaded.poll();
		if (record != null) {
			addItem(record);
		}
		super.update();
	}

	public void addItem(SessionRecord record) {
		record.getTitle();
		Client item = new Client(record);
		item.setHeight(10.0D);
		item.setWidth(getWidth() - 6.0D);
		// The list is updated after every single add so the new row is laid out at once.
		this.recordList.addEntry(item);
		this.recordList.update();
	}

	private void startLoader(SourceLabel sourceLabel, String filePath, String baseDir, long timeScale) {
		// Each click starts its own thread; nothing here waits for or stops an earlier loader.
		new LoaderThread(this, sourceLabel, filePath, timeScale, baseDir).start();
	}

	/**
	 * Matches by equals() on the record, removes only the first matching row, skips non-Client
	 * children, and leaves the list untouched when nothing matches.
	 */
	public void removeItem(SessionRecord record) {
		Client removedItem = null;
		Container itemList = this.recordList.getView();

		for (Element e : itemList.getChildren()) {
			if (!(e instanceof Client))
				continue;

			Client item = (Client) e;
			if (item.getRecord().equals(record)) {
				removedItem = item;
				break;
			}
		}

		if (removedItem != null) {
			itemList.removeChild(removedItem);
			itemList.update();
		}
	}

	/**
	 * Static accessor so other classes in the package can reach the private field.
	 */
	static Button getFileField(ScenePanel panel) {
		return panel.fileField;
	}

	/**
	 * Parallel caches by slot: resolvedCache holds a String until it is replaced by the resolved
	 * Class, Field or Method, and nameCache holds the decoded text for the slot.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] nameCache = new String[5];

	static {
		// These arrays are declared above this block, so they already exist when initCache fills
		// them during class initialization.
		initCache();
	}

	// Decodes the name stored for the tag's slot once and returns the slot index
	private static int decodeIndex(long tag) {
			// The bits from 46 up give the slot, which must be 0 to 4 for these five-entry arrays.
			int idx = (int)(tag >>> 46);
			// A slot already decoded, or already resolved to a non-String, returns without
			// decoding again.
			if (nameCache[idx] != null) return idx;
			Object obj = resolvedCache[idx];
			if (!(obj instanceof String)) return idx;

			int shift = 0;
			// Six bits starting at bit 42 pick one of 64 shift amounts; values 0 to 62 are listed
			// and 63 takes the default.
			switch ((int)((tag >>> 42) & 0x3F)) {
				case 0: shift = 61; break;
				case 1: shift = 23; break;
				case 2: shift = 34; break;
				case 3: shift = 50; break;
				case 4: shift = 33; break;
				case 5: shift = 62; break;
				case 6: shift = 54; break;
				case 7: shift = 21; break;
				case 8: shift = 2; break;
				case 9: shift = 57; break;
				case 10: shift = 20; break;
				case 11: shift = 35; break;
				case 12: shift = 42; break;
				case 13: shift = 27; break;
				case 14: shift = 24; break;
				case 15: shift = 45; break;
				case 16: shift = 36; break;
				case 17: shift = 13; break;
				case 18: shift = 41; break;
				case 19: shift = 47; break;
				case 20: shift = 16; break;
				case 21: shift = 29; break;
				case 22: shift = 28; break;
				case 23: shift = 55; break;
				case 24: shift = 53; break;
				case 25: shift = 22; break;
				case 26: shift = 30; break;
				case 27: shift = 58; break;
				case 28: shift = 44; break;
				case 29: shift = 9; break;
				case 30: shift = 6; break;
				case 31: shift = 0; break;
				case 32: shift = 15; break;
				case 33: shift = 8; break;
				case 34: shift = 52; break;
				case 35: shift = 3; break;
				case 36: shift = 1; break;
				case 37: shift = 46; break;
				case 38: shift = 11; break;
				case 39: shift = 10; break;
				case 40: shift = 60; break;
				case 41: shift = 19; break;
				case 42: shift = 4; break;
				case 43: shift = 14; break;
				case 44: shift = 5; break;
				case 45: shift = 49; break;
				case 46: shift = 39; break;
				case 47: shift = 32; break;
				case 48: shift = 12; break;
				case 49: shift = 51; break;
				case 50: shift = 43; break;
				case 51: shift = 7; break;
				case 52: shift = 56; break;
				case 53: shift = 18; break;
				case 54: shift = 63; break;
				case 55: shift = 40; break;
				case 56: shift = 17; break;
				case 57: shift = 26; break;
				case 58: shift = 37; break;
				case 59: shift = 31; break;
				case 60: shift = 48; break;
				case 61: shift = 59; break;
				case 62: shift = 25; break;
				default: shift = 38;
			}

			int[] cipherKey = new int[6];
			for (int i = 0; i < cipherKey.length; i++) {
				// Element i reads the 7-bit group at bit 7 * (5 - i), so element 0 comes from bits
				// 35-41 and element 5 from bits 0-6.
				int encoded = (int)((tag >>> (7 * (cipherKey.length - 1 - i))) & 0x7F);
				int decoded = encoded - shift;
				// Subtraction wraps modulo 128, e.g. a group of 10 with shift 20 gives -10 + 128 =
				// 118.
				cipherKey[i] = decoded < 0 ? decoded + 128 : decoded;
			}
			char[] data = ((String) obj).toCharArray();
			for (int i = 0; i < data.length; i++) {
				int keyByte = cipherKey[i % cipherKey.length];
				// A zero key element stops the XOR, so the remaining characters stay as stored.
				if (keyByte == 0) break;
				// The six elements repeat, so character 6 uses element 0 again.
				data[i] ^= keyByte;
			}

			// Stored so the next call for this slot returns at the early check.
			nameCache[idx] = new String(data);
			return idx;
		}


	private static void initCache() {
		resolvedCache[0] = "";

		// Slot 1 starts resolved to int.class with its text already set, so decodeIndex returns
		// early and resolveClass returns int.class directly.
		resolvedCache[1] = int.class;
		nameCache[1] = "java/lang/Integer";

		resolvedCache[2] = "";

		resolvedCache[3] = "";

		resolvedCache[4] = "";
	}

	/**
	 * A String entry is loaded with Class.forName on the decoded name and replaced by the Class,
	 * so later calls skip the lookup; a load failure becomes a RuntimeException carrying only the
	 * message text.
	 */
	private static Class resolveClass(long tag) {
		Class clazz = null;
		int idx = decodeIndex(tag);
		Object c = resolvedCache[idx];
		try {
			if (c instanceof String) {
				clazz = Class.forName(nameCache[idx]);
				resolvedCache[idx] = clazz;
				return clazz;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		clazz = (Class) c;
		return clazz;
	}

	/**
	 * Checks declared fields of this one class only, with exact name and type identity, not
	 * assignability.
	 */
	private static Field findField(Class<?> clazz, String name, Class<?> type) {
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Depth-first over the interface tree, returning the first match.
	 */
	private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> type) {
		Field field = findField(clazz, name, type);
		if (field != null) return field;

		Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldInInterfaces(interfaces[i], name, type);
				if (field != null) return field;
			}
		}
		return null;
	}

	/**
	 * Decoded text is a base-36 class tag, a backspace separator, the field name, another
	 * separator and a base-36 type tag; both tags go back through resolveClass, e.g. "1a" parses
	 * to 1 * 36 + 10 = 46.
	 */
	private static Field resolveField(long tag) {
		int idx = decodeIndex(tag);
		Object obj = resolvedCache[idx];
		if (obj instanceof String) {
			String qualifiedName = nameCache[idx];
			int start = qualifiedName.indexOf('\b');
			Class<?> clazz = resolveClass(Long.parseLong(qualifiedName.substring(0, start), 36));

			int end = qualifiedName.indexOf('\b', ++start);
			String name = qualifiedName.substring(start, end);

			Class<?> type = resolveClass(Long.parseLong(qualifiedName.substring(end + 1), 36));

			Class<?> current = clazz;
			// Each class on the chain has its declared fields checked, then its interfaces, before
			// moving to the superclass; the search ends after a class named java.lang.Object has
			// been checked.
			while (true) {
				Field field = findField(current, name, type);
				if (field != null) {
					resolvedCache[idx] = field;
					return field;
				}

				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldInInterfaces(interfaces[i], name, type);
						if (field != null) {
							resolvedCache[idx] = field;
							return field;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) break;

				current = current.getSuperclass();
				// When there is no superclass, the search continues from the class stored under
				// this fixed tag.
				if (current == null) current = resolveClass(256531591094313L);
			}
			// The message names the starting class, the field type and the field name.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ") //$NON-NLS-1$
			.append(clazz.getName())
			.append(' ')
			.append(type.getName())
			.append(' ')
			.append(name);
			throw new RuntimeException(sb.toString());
		}
		return (Field) obj;
	}

	/**
	 * Requires an exact name, return type and parameter types by identity; paramTypes must hold at
	 * least paramCount entries.
	 */
	private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount,
			Class<?>[] paramTypes) {
		for (Method method : clazz.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
			Class<?>[] methodParamTypes = method.getParameterTypes();
			if (methodParamTypes.length == paramCount) {
				boolean params_match = true;
				for (int j = 0; j < paramCount; j++) {
					if (methodParamTypes[j] != paramTypes[j]) {
						params_match = false;
						break;
					}
				}
				if (params_match) return method;
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> ownerClass, String name, Class<?> returnType, int paramCount,
			Class<?>[] paramTypes) {
		Method method = findMethod(ownerClass, name, returnType, paramCount, paramTypes);
		if (method != null) return method;

		Class<?>[] interfaces = ownerClass.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
				if (method != null) return method;
			}
		}
		return null;
	}

	private static Method resolveMethod(long tag) {
		int idx = decodeIndex(tag);
		Object obj = resolvedCache[idx];
		if (obj instanceof String) {
			String qualifiedName = nameCache[idx];
			int start = qualifiedName.indexOf('\b');
			Class<?> clazz = resolveClass(Long.parseLong(qualifiedName.substring(0, start), 36));

			int end = qualifiedName.indexOf('\b', ++start);
			String name = qualifiedName.substring(start, end);

			// Each type after the name ends with a separator; the last type is the return type
			int typeCount = -1;
			// For "C\bname\bP\bR\b" the loop finds the separators after P and R, giving typeCount
			// 2 and paramCount 1.
			int pos = end;
			do {
				typeCount++;
				pos++;
			} while ((pos = qualifiedName.indexOf('\b', pos)) > -1);
			int paramCount = typeCount - 1;

			Class<?>[] paramTypes = new Class[paramCount];
			Class<?> returnType = null;

			start = end + 1;
			// Each piece ends at its following separator, so the text must end with one; the last
			// piece becomes the return type.
			for (int i = 0; i < typeCount; i++) {
				end = qualifiedName.indexOf('\b', start);

				Class<?> paramType = resolveClass(Long.parseLong(qualifiedName.substring(start, end), 36));
				if (i < paramCount) {
					paramTypes[i] = paramType;
				} else {
					returnType = paramType;
				}
				start = end + 1;
			}
			// The first pass checks declared methods up the superclass chain; interfaces are
			// searched only afterwards, so a class declaration wins over an interface one.
			Class<?> current = clazz;
			while (true) {
				Method method = findMethod(current, name, returnType, paramCount, paramTypes);
				if (method != null) {
					resolvedCache[idx] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) break;

				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(256531591094313L);
					continue;
				}
			}
			// The second pass starts again from the named class and checks the interfaces of each
			// class on the chain.
			current = clazz;

			while (true) {
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
						if (method != null) {
							resolvedCache[idx] = method;
							return method;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) break;

				current = current.getSuperclass();
				if (current == null) current = resolveClass(256531591094313L);
			}

			// The message lists the class, return type, name and the comma-separated parameter
			// types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ") //$NON-NLS-1$
					.append(clazz.getName())
					.append(' ')
					.append(returnType.getName())
					.append(' ')
					.append(name)
					.append('(');
			for (int j = 0; j < paramCount;) {
				sb.append(paramTypes[j].getName());
				if (++j < paramCount) sb.append(", "); //$NON-NLS-1$
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) obj;
		}
	}

	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String text,
			MethodType type, long tag) {
		// The first character selects the member kind; four values resolve a field and everything
		// else resolves a method.
		char opcode = text.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (opcode == 196 || opcode == 119 || opcode == 243 || opcode == 217) {
				field = resolveField(tag);
				Class<?> clazz = field.getDeclaringClass();
				String name = field.getName();
				Class<?> fieldType = field.getType();

				if (opcode == 196) {
					handle = lookup.findGetter(clazz, name, fieldType);
				} else if (opcode == 119) {
					handle = lookup.findSetter(clazz, name, fieldType);
				} else if (opcode == 243) {
					handle = lookup.findStaticGetter(clazz, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(clazz, name, fieldType);
				}
			} else {
				method = resolveMethod(tag);
				Class<?> clazz = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				// One value gives a virtual handle, one a static handle, and any other a special
				// handle with the lookup class as caller.
				if (opcode == 209) {
					handle = lookup.findVirtual(clazz, name, methodType);
				} else if (opcode == 90) {
					handle = lookup.findStatic(clazz, name, methodType);
				} else {
					handle = lookup.findSpecial(clazz, name, methodType, lookup.lookupClass());
				}
			}

			// The trailing long argument only carries the tag; the target ignores it
			int argCount = type.parameterCount() - 1;
			// For a site type (Object, int, long)void, argCount is 2 and the long is inserted as
			// parameter 2.
			handle = MethodHandles.dropArguments(handle, argCount, long.class);

			return handle;
		} catch (Exception e) {
			// The message names the exception, the member resolved so far or " null ", and the
			// exception text.
			StringBuilder msg = new StringBuilder();
			msg.append(e.getClass().getName()).append(" : ") //$NON-NLS-1$
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")) //$NON-NLS-1$
					.append(" : ").append(e.toString()); //$NON-NLS-1$

			throw new RuntimeException(msg.toString());
		}
	}

	/**
	 * Runs on a site's first call: the tag is the last collected argument, the handle becomes the
	 * site's target so later calls skip this method, and this first call is completed through a
	 * spreader.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String opcode,
			MethodType type, Object[] dummy) {
		try {
			MethodHandle handle = createHandle(lookup, site, opcode, type, (long) dummy[dummy.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, dummy.length).invoke(dummy);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The initial target collects every call argument into an Object[] and prefixes lookup, site,
	 * text and type, so the first invocation lands in bootstrapInvoke.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String opcode, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			MethodHandle handle = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, opcode, type);
			handle = MethodHandles.explicitCastArguments(handle, type);
			site.setTarget(handle);
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ") //$NON-NLS-1$
					.append(opcode).append(" : ") //$NON-NLS-1$
					.append(type.toString()).toString(), e);
		}
	}

	/**
	 * The unchecked cast lets any Throwable, checked or not, pass undeclared; the return type lets
	 * callers write throw rethrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Slot 0 is linked by the first caller; a linkage error is stored and thrown again on each
	 * later call through get(). The cast to String is needed so invokeExact sees the exact (int,
	 * long)String type.
	 */
	private static String labelText(int site, long tag) {
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				Object result = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
				linker = CallSiteLinker.keep(0, result, null);
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(0, null, error);
			}
		}

		try {
			CallSite callSite = (CallSite) linker.get();
			return (java.lang.String) callSite.getTarget().invokeExact(site, tag);
		} catch (Throwable error) {
			throw CallSiteLinker.pass(error);
		}
	}

	/**
	 * Reflective failures are turned into a LinkageError before being stored in slot 1, so get()
	 * can throw them again unchecked.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
				linker = CallSiteLinker.keep(1, handle, null);
			} catch (ReflectiveOperationException e) {
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	/**
	 * One cell per linked slot, 0 to 6, holding either a value or the error from linking it.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int id, Object value, LinkageError error) {
			// compareAndSet keeps the first stored cell; a thread that loses the race gets the
			// winner's cell from the following get.
			cells.compareAndSet(id, null, new CallSiteLinker(value, error));
			return cells.get(id);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * The result must be a CallSite whose target type equals arguments[2], the requested type;
		 * Errors pass through and other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object value = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is reused as it is; otherwise the exception type picks the error,
		 * later checks overriding earlier ones, with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException reflectionError) {
			if (reflectionError.getCause() instanceof LinkageError) {
				return (LinkageError) reflectionError.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflectionError.getMessage());
			if (reflectionError instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflectionError.getMessage());
			}
			if (reflectionError instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflectionError.getMessage());
			}
			if (reflectionError instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflectionError.getMessage());
			}
			error.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Same pattern as labelText, using slot 2.
	 */
	private static String buttonText(int site, long tag) {
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				Object result = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
				linker = CallSiteLinker.keep(2, result, null);
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(2, null, error);
			}
		}

		try {
			CallSite callSite = (CallSite) linker.get();
			return (java.lang.String) callSite.getTarget().invokeExact(site, tag);
		} catch (Throwable error) {
			throw CallSiteLinker.pass(error);
		}
	}

	/**
	 * Same pattern as labelText, using slot 3.
	 */
	private static String widgetLabel(int site, long tag) {
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				Object result = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
				linker = CallSiteLinker.keep(3, result, null);
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(3, null, error);
			}
		}

		try {
			CallSite callSite = (CallSite) linker.get();
			return (java.lang.String) callSite.getTarget().invokeExact(site, tag);
		} catch (Throwable error) {
			throw CallSiteLinker.pass(error);
		}
	}

	/**
	 * Same pattern as labelText, using slot 4.
	 */
	private static String widgetTooltip(int site, long tag) {
		CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				Object result = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
				linker = CallSiteLinker.keep(4, result, null);
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(4, null, error);
			}
		}

		try {
			CallSite callSite = (CallSite) linker.get();
			return (java.lang.String) callSite.getTarget().invokeExact(site, tag);
		} catch (Throwable error) {
			throw CallSiteLinker.pass(error);
		}
	}

	/**
	 * Same pattern as labelText, using slot 5.
	 */
	private static String titleTooltip(int site, long tag) {
		CallSiteLinker linker = CallSiteLinker.cells.get(5);
		if (linker == null) {
			try {
				Object result = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
				linker = CallSiteLinker.keep(5, result, null);
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(5, null, error);
			}
		}

		try {
			CallSite callSite = (CallSite) linker.get();
			return (java.lang.String) callSite.getTarget().invokeExact(site, tag);
		} catch (Throwable error) {
			throw CallSiteLinker.pass(error);
		}
	}

	/**
	 * Slot 6 holds the handle that bootstrap collects arguments into; its type must match
	 * invokeBootstrapType for asCollector to fit.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallSiteLinker linker = CallSiteLinker.cells.get(6);
		if (linker == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(ScenePanel.class, "", invokeBootstrapType());
				linker = CallSiteLinker.keep(6, handle, null);
			} catch (ReflectiveOperationException e) {
				linker = CallSiteLinker.keep(6, null, CallSiteLinker.failure(e));
			} catch (LinkageError error) {
				linker = CallSiteLinker.keep(6, null, error);
			}
		}
		return (MethodHandle) linker.get();
	}

	/**
	 * Matches bootstrapInvoke's parameter list: lookup, mutable site, text, site type and the
	 * collected arguments.
	 */
	private static MethodType invokeBootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}
}
