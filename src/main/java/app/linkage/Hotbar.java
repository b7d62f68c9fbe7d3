/*
 * Holds a hotbar's item list and enabled flag, lays it out as a wide widget beside a small cap
 * label, and converts the items to and from a JSON object holding one array. The JSON key strings
 * and the cap text are fetched through call sites that the linkString methods link once and keep
 * in Linker.cells, together with any LinkageError raised while linking. Separately, decodeString
 * turns a packed long key into a table slot and its decoded text, resolveClass, resolveField and
 * resolveMethod turn that text into cached Class, Field and Method objects, and makeHandle wraps
 * them in method handles. bootstrap and bootstrapInvoke link a MutableCallSite lazily: the first
 * call resolves the member and retargets the site, so later calls go straight to it.
 */
package app.linkage;

import java.awt.Insets;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Hotbar extends Container {
	private boolean enabled;
	private List<Item> items;
	/**
	 * Maps each item added by setItems to the ItemSlot built from it; keys follow Item's equals
	 * and hashCode, so equal items share one entry and the later put wins.
	 */
	private HashMap<Item, ItemSlot> itemMap = new HashMap<>();

	/**
	 * Starts disabled via setEnabled2 and is visible only if the chat setting's value is true when
	 * it is built. The passed list is stored, not copied, so setItems and fromJson change the
	 * caller's list.
	 */
	public Hotbar(Controller controller, List<Item> items) {
		super(false);
		this.setEnabled2(false);
		this.items = items;
		this.setVisible(App.instance.getChat().setting.getValue());

		this.setLayout(new GridLayout(0.0, 0.0, 1, 2, new Insets(0, 0, 1, 0)));

		// The cap's text comes from linkString0, which links its call site on first use; the cap
		// does not highlight on hover and reports clicks through ClickListener.
		LabelPanel leftCapButton = new LabelPanel(linkString0(1027, 317099940652008L), false);
		leftCapButton.setHeight(10.0);
		leftCapButton.setWidth(8.0);
		leftCapButton.setHoverable(false);
		leftCapButton.addListener(new ClickListener(this, controller));

		// The widget is given the same list object this hotbar holds.
		LabelPanel hotbarWidget = new HotbarWidget(this, true, items);
		hotbarWidget.setHeight(10.0);
		hotbarWidget.setWidth(65.0);
		hotbarWidget.addListener(new PressListener(this, controller));

		this.addChild(hotbarWidget);
		this.addChild(leftCapButton);
	}

	/**
	 * Refills the held list in place with the first nine entries of items, so the argument needs
	 * at least nine elements or get throws IndexOutOfBoundsException, and extra entries are
	 * ignored. Passing the held list itself fails, because clear empties it before the first get.
	 * Existing itemMap entries are only added to or overwritten, never removed.
	 */
	public void setItems(List<Item> items) {
		this.items.clear();
		for (int i = 0; i < 9; i++) {
			Item itemStack = items.get(i);
			this.items.add(itemStack);
			ItemSlot item = new ItemSlot(0, false).fromItemStack(itemStack);
			this.itemMap.put(itemStack, item);
		}
	}

	public List<Item> getItems() {
		return items;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Writes items in list order into one array under a single key; because it is private, other
	 * classes reach it through jsonOf.
	 */
	private JsonObject toJson() {
		JsonObject jsonObject = new JsonObject();
		JsonArray itemsArray = new JsonArray();

		for (Item itemStack : items) {
			itemsArray.add(itemStack.toJson());
		}

		// The key comes from linkString1 and fromJson reads with linkString2, so a round trip
		// works only when both yield the same name.
		jsonObject.add(linkString1(1028, 317099940652008L), itemsArray);
		return jsonObject;
	}

	/**
	 * Updates the existing items in place: array entry i is applied to item i. The held list must
	 * have at least as many items as the array has entries, and trailing items beyond the array
	 * are left unchanged. If the key is missing, getAsJsonArray returns null and size throws
	 * NullPointerException.
	 */
	public void fromJson(JsonObject jsonObject) {
		JsonArray itemsArray = jsonObject.getAsJsonArray(linkString2(1029, 317099940652008L));
		int size = itemsArray.size();

		for (int i = 0; i < size; i++) {
			JsonObject itemObject = itemsArray.get(i).getAsJsonObject();
			Item itemStack = this.getItems().get(i);
			itemStack.fromJson(itemObject);
		}
	}

	/**
	 * Static accessors let other classes in the package read the private JSON form and the enabled
	 * flag.
	 */
	static JsonObject jsonOf(Hotbar hotbar) {
		return hotbar.toJson();
	}

	static boolean isEnabled(Hotbar hotbar) {
		return hotbar.enabled;
	}

	/**
	 * Five slots shared by index with strings; each starts as a String or a Class, and the resolve
	 * methods replace String entries with the resolved Class, Field or Method.
	 */
	private static final Object[] constants = new Object[5];

	/**
	 * Decoded text for each slot of constants; a non-null entry means the slot was already decoded
	 * or was preset.
	 */
	private static final String[] strings = new String[5];

	static {
		initTables();
	}

	// Decodes the pooled string selected by the key into the string table and returns its slot.
	private static int decodeString(long settings) {
		// The top 18 bits pick the slot, so a key must give 0 to 4 here or the array access
		// throws.
		int cap = (int) (settings >>> 46);
		// Decoded or preset slots return at once, so each slot is decoded at most once.
		if (strings[cap] != null)
			return cap;
		Object key = constants[cap];
		// A slot already resolved to a Class, Field or Method has no text left to decode.
		if (!(key instanceof String))
			return cap;
		int base = 0;
		// Bits 42 to 47 choose one of 64 offsets from the table below; that offset is then
		// subtracted from every key group.
		switch ((int) ((settings >>> 42) & 0x3F)) {
		case 0:
			base = 28;
			break;
		case 1:
			base = 47;
			break;
		case 2:
			base = 11;
			break;
		case 3:
			base = 53;
			break;
		case 4:
			base = 24;
			break;
		case 5:
			base = 55;
			break;
		case 6:
			base = 13;
			break;
		case 7:
			base = 22;
			break;
		case 8:
			base = 20;
			break;
		case 9:
			base = 23;
			break;
		case 10:
			base = 32;
			break;
		case 11:
			base = 41;
			break;
		case 12:
			base = 58;
			break;
		case 13:
			base = 48;
			break;
		case 14:
			base = 51;
			break;
		case 15:
			base = 54;
			break;
		case 16:
			base = 2;
			break;
		case 17:
			base = 30;
			break;
		case 18:
			base = 8;
			break;
		case 19:
			base = 12;
			break;
		case 20:
			base = 0;
			break;
		case 21:
			base = 52;
			break;
		case 22:
			base = 16;
			break;
		case 23:
			base = 59;
			break;
		case 24:
			base = 33;
			break;
		case 25:
			base = 45;
			break;
		case 26:
			base = 50;
			break;
		case 27:
			base = 4;
			break;
		case 28:
			base = 62;
			break;
		case 29:
			base = 56;
			break;
		case 30:
			base = 40;
			break;
		case 31:
			base = 25;
			break;
		case 32:
			base = 27;
			break;
		case 33:
			base = 43;
			break;
		case 34:
			base = 60;
			break;
		case 35:
			base = 9;
			break;
		case 36:
			base = 26;
			break;
		case 37:
			base = 21;
			break;
		case 38:
			base = 1;
			break;
		case 39:
			base = 14;
			break;
		case 40:
			base = 49;
			break;
		case 41:
			base = 10;
			break;
		case 42:
			base = 63;
			break;
		case 43:
			base = 61;
			break;
		case 44:
			base = 44;
			break;
		case 45:
			base = 46;
			break;
		case 46:
			base = 29;
			break;
		case 47:
			base = 42;
			break;
		case 48:
			base = 37;
			break;
		case 49:
			base = 19;
			break;
		case 50:
			base = 38;
			break;
		case 51:
			base = 17;
			break;
		case 52:
			base = 35;
			break;
		case 53:
			base = 34;
			break;
		case 54:
			base = 3;
			break;
		case 55:
			base = 7;
			break;
		case 56:
			base = 39;
			break;
		case 57:
			base = 36;
			break;
		case 58:
			base = 57;
			break;
		case 59:
			base = 18;
			break;
		case 60:
			base = 5;
			break;
		case 61:
			base = 31;
			break;
		case 62:
			base = 15;
			break;
		case 63:
			base = 6;
			break;
		}
		// Builds six XOR keys from the low 42 bits, seven bits each, highest group first: group i
		// sits at shift 7 * (5 - i), so i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6.
		int[] cipher = new int[6];
		for (int i = 0; i < 6; i++) {
			int off = (int) ((settings >>> (7 * (5 - i))) & 0x7F) - base;
			// Wraps the difference into 0 to 127; for example a group of 5 with an offset of 9
			// gives -4, which is stored as 124.
			if (off < 0)
				off += 128;
			cipher[i] = off;
		}
		char[] cs = ((String) key).toCharArray();
		// Keys repeat every six characters, so the character at index 7 uses cipher[1].
		for (int i = 0; i < cs.length; i++) {
			int off = cipher[i % cipher.length];
			// A zero key stops decoding, and the remaining characters stay as stored.
			if (off == 0)
				break;
			cs[i] ^= off;
		}
		// Storing the result makes later calls for this slot return at the first check.
		strings[cap] = new String(cs);
		return cap;
	}

	/**
	 * Seeds the tables before any resolve call. Slot 1 is preset to int.class with its text
	 * already filled in, so decodeString skips it and resolveClass returns int.class directly; the
	 * other slots start as String entries.
	 */
	private static void initTables() {
		constants[0] = "";
		constants[1] = int.class;
		strings[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}

	/**
	 * Decodes the slot, loads the class named by the decoded text with Class.forName, and caches
	 * the Class in constants so later calls skip loading. A slot that already holds a Class is
	 * returned as it is, and any other non-String entry fails the cast. A loading failure becomes
	 * a RuntimeException carrying only the exception's toString text, without the cause.
	 */
	private static Class resolveClass(long settings) {
		Class clazz = null;
		int cap = decodeString(settings);
		Object key = constants[cap];
		try {
			if (key instanceof String) {
				constants[cap] = clazz = Class.forName(strings[cap]);
				return clazz;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		clazz = (Class) key;
		return clazz;
	}

	/**
	 * Checks only fields declared on clazz itself, at any visibility, and compares the type by
	 * identity, so a field of a subtype or a boxed type does not match; returns null when nothing
	 * matches.
	 */
	private static Field findField(Class clazz, String fieldName, Class retClass) {
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getName().equals(fieldName) && (field.getType() == retClass))
				return field;
		}
		return null;
	}

	/**
	 * Searches clazz first, then each of its interfaces depth-first in getInterfaces order, and
	 * returns the first match or null.
	 */
	private static Field findFieldDeep(Class clazz, String fieldName, Class retClass) {
		Field field = findField(clazz, fieldName, retClass);
		if (field != null)
			return field;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldDeep(interfaces[i], fieldName, retClass);
				if (field != null)
					return field;
			}
		}
		return null;
	}

	/**
	 * The decoded text has three parts split by character code 8: a base-36 key for the owner
	 * class, the field name, and a base-36 key for the field type. Both keys are resolved again
	 * through resolveClass, and the type key runs to the end of the string with no separator after
	 * it. The search walks up from the owner, checking declared fields and then interface fields
	 * at each level, and caches the Field it finds in constants. Reaching java.lang.Object without
	 * a match throws.
	 */
	private static Field resolveField(long settings) {
		int cap = decodeString(settings);
		Object key = constants[cap];
		if (key instanceof String) {
			String str = strings[cap];
			int low = str.indexOf(8);
			Class clazz = resolveClass(Long.parseLong(str.substring(0, low), 36));
			int high = low + 1;
			low = str.indexOf(8, high);
			String fieldName = str.substring(high, low);
			high = low + 1;
			Class fieldClass = resolveClass(Long.parseLong(str.substring(high), 36));
			Field field;
			Class superClass = clazz;
			while (true) {
				field = findField(superClass, fieldName, fieldClass);
				if (field != null) {
					constants[cap] = field;
					return field;
				}
				Class[] interfaces = superClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldDeep(interfaces[i], fieldName, fieldClass);
						if (field != null) {
							constants[cap] = field;
							return field;
						}
					}
				}
				if (superClass.getName().equals("java.lang.Object")) {
					StringBuffer strbuf = new StringBuffer();
					strbuf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ')
							.append(fieldClass.getName()).append(' ').append(fieldName);
					throw new RuntimeException(strbuf.toString());
				}
				superClass = superClass.getSuperclass();
				// A null superclass, as for an interface, is replaced by the class resolved from a
				// fixed key so the walk can continue.
				if (superClass == null)
					superClass = resolveClass(217999091098402L);
			}
		}
		return (Field) key;
	}

	/**
	 * Returns the first method declared on clazz itself whose name, return type and first numParms
	 * parameter types all match by identity and whose parameter count equals numParms; returns
	 * null if there is none.
	 */
	private static Method findMethod(Class clazz, String methodName, Class retClass, int numParms, Class[] parmsType) {
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && (method.getReturnType() == retClass)) {
				Class[] methodParms = method.getParameterTypes();
				if (methodParms.length == numParms) {
					boolean foundIt = true;
					for (int i = 0; i < numParms; i++) {
						if (!(methodParms[i] == parmsType[i])) {
							foundIt = false;
							break;
						}
					}
					if (foundIt)
						return method;
				}
			}
		}
		return null;
	}

	/**
	 * Follows the same depth-first order as findFieldDeep: clazz first, then each interface and
	 * its superinterfaces.
	 */
	private static Method findMethodDeep(Class clazz, String methodName, Class retClass, int numParms,
			Class[] parmsType) {
		Method method = findMethod(clazz, methodName, retClass, numParms, parmsType);
		if (method != null)
			return method;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodDeep(interfaces[i], methodName, retClass, numParms, parmsType);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	/**
	 * The decoded text is an owner key and a name, then one key per parameter and a final
	 * return-type key, with character code 8 after every part. The lookup first tries declared
	 * methods along the superclass chain, then interface methods at each level, and caches the
	 * result in constants. If both fail, the RuntimeException message spells out the signature.
	 */
	private static Method resolveMethod(long settings) {
		int cap = decodeString(settings);
		Object key = constants[cap];
		if (key instanceof String) {
			String str = strings[cap];
			int low = str.indexOf(8);
			Class clazz = resolveClass(Long.parseLong(str.substring(0, low), 36));
			int high = low + 1;
			low = str.indexOf(8, high);
			String methodName = str.substring(high, low);
			// count the separators after the name: one per parameter type plus one for the return type
			int subs = -1;
			int ref = low;
			do {
				subs++;
				ref++;
			} while ((ref = str.indexOf(8, ref)) > -1);
			// Worked example: if P1, P2 and R each end with a separator after the name, the loop
			// above counts three, so subs is 3, two parameter slots are made, and the third key
			// becomes the return type. The last key must be followed by a separator, or indexOf
			// returns -1 and substring throws.
			Class[] parmsType = new Class[subs - 1];
			Class retClass = null;
			high = low + 1;
			for (int i = 0; i < subs; i++) {
				low = str.indexOf(8, high);
				// Each parsed key overwrites retClass, so after the loop it holds the last key,
				// which is the return type.
				retClass = resolveClass(Long.parseLong(str.substring(high, low), 36));
				if (i < parmsType.length)
					parmsType[i] = retClass;
				high = low + 1;
			}
			Method method;
			Class superClass = clazz;
			// First pass: declared methods only, from the owner up through its superclasses.
			for (;;) {
				method = findMethod(superClass, methodName, retClass, parmsType.length, parmsType);
				if (method != null)
					break;
				if (superClass.getName().equals("java.lang.Object"))
					break;
				superClass = superClass.getSuperclass();
				if (superClass == null) {
					superClass = resolveClass(217999091098402L);
					continue;
				}
			}
			if (method != null) {
				constants[cap] = method;
				return method;
			}
			superClass = clazz;
			method = null;
			// Second pass: interface methods reachable from each class in the chain, stopping
			// before java.lang.Object.
			while ((method == null) && !superClass.getName().equals("java.lang.Object")) {
				Class[] interfaces = superClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						method = findMethodDeep(interfaces[i], methodName, retClass, parmsType.length, parmsType);
						if (method != null) {
							constants[cap] = method;
							return method;
						}
					}
				}
				superClass = superClass.getSuperclass();
				if (superClass == null)
					superClass = resolveClass(217999091098402L);
			}
			// The message lists the owner, return type and name, then the parameter type names in
			// parentheses, separated by commas.
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(retClass.getName())
					.append(' ').append(methodName).append('(');
			for (int i = 0; i < parmsType.length;) {
				strbuf.append(parmsType[i].getName());
				if (++i < parmsType.length)
					strbuf.append(", ");
			}
			strbuf.append(')');
			throw new RuntimeException(strbuf.toString());
		}
		return (Method) key;
	}

	private static MethodHandle makeHandle(MethodHandles.Lookup caller, MutableCallSite csite, String operation,
			MethodType type, long settings) {
		char opCode = operation.charAt(0);
		// Declared outside the try so the error message can name whichever member was resolved
		// before a failure.
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if ((opCode == 's') || (opCode == '\u00e3') || (opCode == '\u00c7') || (opCode == 'Z')) {
				field = resolveField(settings);
				Class getterClass = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (opCode == 's') {
					handle = caller.findGetter(getterClass, memberName, fieldType);
				} else if (opCode == '\u00e3') {
					handle = caller.findSetter(getterClass, memberName, fieldType);
				} else if (opCode == '\u00c7') {
					handle = caller.findStaticGetter(getterClass, memberName, fieldType);
				} else {
					handle = caller.findStaticSetter(getterClass, memberName, fieldType);
				}
			} else {
				method = resolveMethod(settings);
				Class methodClass = method.getDeclaringClass();
				String memberName = method.getName();
				// The signature is rebuilt from the resolved Method, so the lookup asks for
				// exactly that member's types.
				MethodType fmType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opCode == '\u00e8') {
					handle = caller.findVirtual(methodClass, memberName, fmType);
				} else if (opCode == '\u00c9') {
					handle = caller.findStatic(methodClass, memberName, fmType);
				} else {
					handle = caller.findSpecial(methodClass, memberName, fmType, caller.lookupClass());
				}
			}
			// Appends an ignored long parameter, because the call passes its packed key as the
			// last argument (bootstrapInvoke reads it from there); the handle then has as many
			// parameters as the site type.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
			return handle;
		} catch (Exception e) {
			StringBuilder strbuf = new StringBuilder();
			strbuf.append(e.getClass().getName()).append(" : ")
					.append((field != null) ? field.toString()
							: ((method != null) ? method.toString() : " null "))
					.append(" : ").append(e.toString());
			throw new RuntimeException(strbuf.toString());
		}
	}

	/**
	 * Runs on the first call through a site. It reads the Long key from the last argument, builds
	 * the handle, retargets csite so later calls go straight to the member, and completes this
	 * call by spreading args into the new handle. Any Throwable is rethrown unchanged through
	 * rethrow, so checked exceptions from the member reach the caller as they are.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite csite, String operation,
			MethodType type, Object[] args) {
		try {
			MethodHandle handle = makeHandle(caller, csite, operation, type,
					((Long) args[args.length - 1]).longValue());
			// explicitCastArguments adapts the handle to the site's exact type, including boxing
			// and reference casts.
			csite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Creates the mutable site with a first target built from invokeHandle. caller, the site
	 * itself, operation and type are bound in front, and the site's own arguments are gathered
	 * into one Object[], so the first call enters the handle that invokeHandle returns.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String operation, MethodType type) {
		MutableCallSite csite = new MutableCallSite(type);
		try {
			MethodHandle invoker = invokeHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle target = MethodHandles.insertArguments(invoker, 0, caller, csite, operation, type);
			csite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return csite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + operation + " : " + type.toString(), e);
		}
	}

	/**
	 * Throws exception unchecked by casting it to the inferred type; it never returns, and its
	 * RuntimeException return type only lets callers write throw rethrow(ex).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		@SuppressWarnings("unchecked")
		T t = (T) exception;
		throw t;
	}

	/**
	 * Links a call site of type (int, long) String once, in cell 0, through the bootstrap handle,
	 * then calls the site's current target with i and key. A LinkageError raised while linking is
	 * stored in the cell and thrown again on every later call instead of relinking.
	 */
	private static String linkString0(int i, long key) {
		Linker link = Linker.cells.get(0);
		if (link == null) {
			try {
				MethodHandle mhbootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType mtype = stringSiteType();
				link = Linker.keep(0, Linker.site(mhbootstrap, lookup, "", mtype), null);
			} catch (LinkageError e) {
				link = Linker.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the cast to String and the int and long argument types to match
			// the site type exactly.
			return (String) ((CallSite) link.get()).getTarget().invokeExact(i, key);
		} catch (Throwable ex) {
			throw Linker.pass(ex);
		}
	}

	/**
	 * Looks up the static bootstrap method on Strings once and keeps it in cell 1. A reflective
	 * lookup failure is turned into the matching LinkageError by Linker.failure and cached like
	 * any other linkage error.
	 */
	private static MethodHandle bootstrapHandle() {
		Linker link = Linker.cells.get(1);
		if (link == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType mtype = bootstrapType();
				MethodHandle mhstatic = lookup.findStatic(Strings.class, "bootstrap", mtype);
				link = Linker.keep(1, mhstatic, null);
			} catch (ReflectiveOperationException e) {
				link = Linker.keep(1, null, Linker.failure(e));
			} catch (LinkageError e) {
				link = Linker.keep(1, null, e);
			}
		}
		return (MethodHandle) link.get();
	}

	/**
	 * The usual bootstrap shape: lookup, name and expected type in, CallSite out.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, ptypes);
	}

	/**
	 * Each linkString site takes an int and a long and yields a String.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] ptypes = { int.class, long.class };
		return MethodType.methodType(String.class, ptypes);
	}

	/**
	 * Same as linkString0 but kept in cell 2, so this site is linked separately.
	 */
	private static String linkString1(int i, long key) {
		Linker link = Linker.cells.get(2);
		if (link == null) {
			try {
				MethodHandle mhbootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType mtype = stringSiteType();
				link = Linker.keep(2, Linker.site(mhbootstrap, lookup, "", mtype), null);
			} catch (LinkageError e) {
				link = Linker.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(i, key);
		} catch (Throwable ex) {
			throw Linker.pass(ex);
		}
	}

	/**
	 * Same as linkString0 but kept in cell 3.
	 */
	private static String linkString2(int i, long key) {
		Linker link = Linker.cells.get(3);
		if (link == null) {
			try {
				MethodHandle mhbootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType mtype = stringSiteType();
				link = Linker.keep(3, Linker.site(mhbootstrap, lookup, "", mtype), null);
			} catch (LinkageError e) {
				link = Linker.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) link.get()).getTarget().invokeExact(i, key);
		} catch (Throwable ex) {
			throw Linker.pass(ex);
		}
	}

	/**
	 * Looks up, once, in cell 4, a static method on Hotbar whose parameter types match
	 * bootstrapInvoke's and whose return type is Object; bootstrap feeds the collected site
	 * arguments into its final Object[].
	 */
	private static MethodHandle invokeHandle() {
		Linker link = Linker.cells.get(4);
		if (link == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType mtype = invokeSiteType();
				MethodHandle mhstatic = lookup.findStatic(Hotbar.class, "", mtype);
				link = Linker.keep(4, mhstatic, null);
			} catch (ReflectiveOperationException e) {
				link = Linker.keep(4, null, Linker.failure(e));
			} catch (LinkageError e) {
				link = Linker.keep(4, null, e);
			}
		}
		return (MethodHandle) link.get();
	}

	/**
	 * Must agree with what bootstrap binds: four leading values plus the collected Object[].
	 */
	private static MethodType invokeSiteType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * A write-once holder for a linked value or for the LinkageError raised while linking it;
	 * cells has one slot for each index used above, 0 to 4.
	 */
	private static final class Linker {
		static final AtomicReferenceArray<Linker> cells = new AtomicReferenceArray<Linker>(5);
		final Object value;
		final LinkageError error;

		Linker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first result land in a cell; a thread that loses the race
		 * gets the stored result back and its own is dropped, so every caller sees the same value
		 * or error.
		 */
		static Linker keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new Linker(value, error));
			return cells.get(i);
		}

		/**
		 * Throws the stored error on each call, so a failed link fails the same way every time.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
		 * whose target type equals the requested type in args[2]. Errors propagate unchanged, and
		 * any other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
		 * passes the result through identity for the class in args[2], which checks that the value
		 * fits that type. Exceptions are handled as in site.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles
						.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the closest LinkageError. A LinkageError cause is
		 * returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
		 * NoSuchFieldException become the matching errors, and anything else becomes
		 * IncompatibleClassChangeError. The new error's cause is the original cause when there is
		 * one, else the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The same unchecked rethrow as Hotbar.rethrow, used by the linkString methods.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
			@SuppressWarnings("unchecked")
			T t = (T) ex;
			throw t;
		}
	}
}
