/*
 * Keeps an editable list of labelled toggle entries for a settings screen, each shown as its own
 * row in a scrolling owner panel, and saves and restores that list as a JSON array next to
 * whatever the parent class writes. create builds the screen, wires this group to it, adds the
 * starting labels and records them as the default. addItem and removeItem keep the item list, the
 * row map and the owner's view in step. The rest of the class resolves JSON member names and
 * reflective members lazily from keyed tables, relinking mutable call sites to the resolved handle
 * so later calls skip the lookup. Resolved values and link failures sit in static arrays shared by
 * every instance.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FeatureGroup extends Container5<ToggleButton> {

	/**
	 * Ordered entries; getItems hands out this live list, so callers that add or remove through it
	 * change the group directly.
	 */
	private List<ToggleButton> items = new ArrayList<>();
	/**
	 * Maps each button to the row container addItem built for it, so removeItem can take that row
	 * out of the owner's view.
	 */
	private HashMap<ToggleButton, Container> itemWidgets = new HashMap<>();
	public static final Color GREEN = new Color(0, 170, 0), GRAY = new Color(170, 170, 170), RED = new Color(170, 0, 0);
	private final Color color;
	/**
	 * Must be set through setOwner before any addItem call, because addItem reads its width and
	 * adds the row to it.
	 */
	protected ScrollPane owner;

	private FeatureGroup(Object owner, String label, Color color, Screen screen) {
		super(owner, label, screen);
		this.color = color;
	}

	public static FeatureGroup create(Object parent, String id, String title, Color color, String... label) {
		return create(parent, id, title, color, Arrays.asList(label));
	}

	public static FeatureGroup create(Object parent, String id, String title, Color color, List<String> label) {
		Screen screen = new Screen(title);
		screen.setPadding(10.0);
		// The title goes to the Screen, while id becomes the group's own label through the parent
		// constructor.
		FeatureGroup group = new FeatureGroup(parent, id, color, screen);
		screen.setConfigEntry(group);
		addRefreshListener(screen, group);
		// addItem reads owner, so the entries are added only after the screen is wired to this
		// group.
		for (String l : label) {
			group.addItem(l);
		}
		// A separate list holding the same button objects, so later adds and removes on items
		// leave the default's length unchanged.
		group.setDefaultValue(new ArrayList<>(group.getItems()));
		return group;
	}

	private static void addRefreshListener(Screen screen, FeatureGroup group) {
		screen.setListener(new ContentPanel(group, 0, false));
	}

	public Color getColor() {
		return color;
	}

	@Override
	public List<ToggleButton> getItems() {
		return items;
	}

	@Override
	public void replaceItems(List<ToggleButton> newItems) {
		// The copy is needed because removeItem edits the live list, which would upset a loop over
		// items itself.
		final List<ToggleButton> itemsCopy = new ArrayList<>(items);
		items.clear();
		for (ToggleButton o : itemsCopy) {
			removeItem(o);
		}
		// Only the label text is carried over; each rebuilt entry is a fresh button made by
		// addItem(String).
		for (ToggleButton o : newItems) {
			addItem(o.getLabelText());
		}
	}

	@Override
	public void setLabel(String caption) {
		// the caption is intentionally ignored
	}

	public ToggleButton addItem(String label) {
		// Each entry gets its own fixed-width row container, and the button is built inside it
		// with this group as its parent.
		Container w = new Container(false);
		w.setWidth(95.0);
		w.setLayout(new GridLayout(1.0, 1.0, 2, 2, new Insets(0, 5, 0, 0)));
		ToggleButton o = new ToggleButton(w, label, this);
		// the entry spans the editor's width, less its margin and the remove button
		o.setWidth(owner.getWidth() - 18.0);
		// List, view and map are updated together, so a button in items always has a row in the
		// owner and an entry in itemWidgets.
		getItems().add(o);
		owner.addEntry(w);
		itemWidgets.put(o, w);
		return o;
	}

	public void removeItem(ToggleButton item) {
		// Any exception from the list removal is swallowed, so the row widget is still taken out
		// of the view.
		try {
			this.getItems().remove(item);
		} catch (Exception e) {
		}
		if (itemWidgets.containsKey(item)) {
			this.owner.getView().removeChild(itemWidgets.get(item));
		}
	}

	@Override
	public boolean fromJson(JsonObject json) {
		// Takes the items branch only when the stored name matches this group's name, ignoring
		// case; any other object goes to the parent.
		if (json.get(decodeString0(2995, 330800496657205L)).getAsString().equalsIgnoreCase(getName())) {
			if (json.get(decodeString1(2996, 330800496657205L)).isJsonArray()) {
				JsonArray arr = json.get(decodeString2(2997, 330800496657205L)).getAsJsonArray();
				// Removes every current entry, working over a copy because removeItem edits the
				// live list.
				for (ToggleButton b : new ArrayList<>(this.getItems())) {
					removeItem(b);
				}
				for (JsonElement t : arr) {
					try {
						// Each element makes a blank entry that then reads its own state; a bad
						// element is skipped, though its blank entry has already been added.
						this.addItem("").readJson(t.getAsJsonObject());
					} catch (Exception e) {
					}
				}
			}
			// Returns true for a matching name even when the member is not an array, leaving the
			// current entries as they were.
			return true;
		}
		return super.fromJson(json);
	}

	@Override
	public JsonObject toJson() {
		// The parent's object is extended rather than replaced, so fields it writes still
		// round-trip through fromJson's fallback.
		JsonObject json = super.toJson();
		JsonArray items = new JsonArray();
		for (ToggleButton ch : this.getItems()) {
			items.add(ch.toJson());
		}
		json.add(decodeString3(2998, 330800496657205L), items);
		return json;
	}

	public boolean hasItem(String c) {
		// Matches only checked entries, comparing labels without regard to case: with entries A
		// (checked) and B (unchecked), "a" gives true and "B" gives false.
		for (ToggleButton b : this.getItems()) {
			if (b.isChecked() && b.getLabelText().equalsIgnoreCase(c)) {
				return true;
			}
		}
		// An empty group counts as containing every label, so hasItem("x") is true when there are
		// no entries.
		return getItems().isEmpty();
	}

	@Override
	public ToggleButton addItem(ToggleButton o) {
		return this.addItem(o.getLabelText());
	}

	@Override
	public void setOwner(ScrollPane o) {
		this.owner = o;
	}


	// --- table state ---
	private static final Object[] resolvedCache = new Object[5];
	/**
	 * Each index in resolvedCache holds either a raw String, still to be resolved, or the resolved
	 * Class, Field or Method; nameCache holds the decoded text for the same index once
	 * resolveIndex has produced it.
	 */
	private static final String[] nameCache = new String[5];

	private static int resolveIndex(long dk) {
		// The top 18 bits of the key pick the table slot, which must be below 5, the size of both
		// arrays.
		int idx = (int) (dk >>> 46);
		// A slot decodes at most once; a cached name or an already resolved entry returns straight
		// away.
		if (nameCache[idx] != null) { return idx; }

		Object val = resolvedCache[idx];
		if (!(val instanceof String)) { return idx; }

		// Bits 42 to 47 pick one of 64 offsets, and the switch maps each selector to its offset.
		final int selector = (int) (dk >>> 42 & 0x3FL);
		int offset;
		switch (selector) {
			case 0: offset = 27; break;
			case 1: offset = 8; break;
			case 2: offset = 19; break;
			case 3: offset = 25; break;
			case 4: offset = 39; break;
			case 5: offset = 41; break;
			case 6: offset = 14; break;
			case 7: offset = 63; break;
			case 8: offset = 28; break;
			case 9: offset = 36; break;
			case 10: offset = 7; break;
			case 11: offset = 20; break;
			case 12: offset = 1; break;
			case 13: offset = 40; break;
			case 14: offset = 50; break;
			case 15: offset = 43; break;
			case 16: offset = 44; break;
			case 17: offset = 33; break;
			case 18: offset = 52; break;
			case 19: offset = 6; break;
			case 20: offset = 57; break;
			case 21: offset = 5; break;
			case 22: offset = 16; break;
			case 23: offset = 29; break;
			case 24: offset = 13; break;
			case 25: offset = 54; break;
			case 26: offset = 48; break;
			case 27: offset = 11; break;
			case 28: offset = 58; break;
			case 29: offset = 18; break;
			case 30: offset = 49; break;
			case 31: offset = 46; break;
			case 32: offset = 45; break;
			case 33: offset = 61; break;
			case 34: offset = 47; break;
			case 35: offset = 62; break;
			case 36: offset = 60; break;
			case 37: offset = 21; break;
			case 38: offset = 22; break;
			case 39: offset = 23; break;
			case 40: offset = 38; break;
			case 41: offset = 51; break;
			case 42: offset = 56; break;
			case 43: offset = 3; break;
			case 44: offset = 59; break;
			case 45: offset = 4; break;
			case 46: offset = 12; break;
			case 47: offset = 35; break;
			case 48: offset = 15; break;
			case 49: offset = 42; break;
			case 50: offset = 0; break;
			case 51: offset = 34; break;
			case 52: offset = 10; break;
			case 53: offset = 2; break;
			case 54: offset = 9; break;
			case 55: offset = 17; break;
			case 56: offset = 55; break;
			case 57: offset = 31; break;
			case 58: offset = 53; break;
			case 59: offset = 32; break;
			case 60: offset = 30; break;
			case 61: offset = 26; break;
			case 62: offset = 37; break;
			default: offset = 24; break;
		}

		int[] masks = new int[6];
		for (int i = 0; i < 6; i++) {
			// Six 7-bit fields from the low 42 bits become the masks, each lowered by the offset
			// and wrapped into 0 to 127; a field of 5 with an offset of 9 gives 124.
			int v = (int) (dk >>> (7 * (5 - i)) & 0x7FL) - offset;
			if (v < 0) { v += 128; }
			masks[i] = v;
		}
		char[] ch = ((String) val).toCharArray();
		for (int i = 0; i < ch.length; i++) {
			int m = masks[i % masks.length];
			// A zero mask ends decoding, leaving the rest of the characters as they were.
			if (m == 0) { break; }
			ch[i] ^= m;
		}
		// Stored per slot, so resolveClass, resolveField and resolveMethod all read the decoded
		// text from nameCache rather than from resolvedCache.
		nameCache[idx] = new String(ch);
		return idx;
	}

	private static void initNameTable() {
		resolvedCache[0] = "";
		// Slot 1 starts resolved to the primitive int class, with a name already set, so
		// resolveIndex and resolveClass return it without decoding or Class.forName.
		resolvedCache[1] = int.class; nameCache[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	// --- resolution engine ---

	private static Class resolveClass(long dk) {
		// Loads the class named by the decoded text on first use and replaces the slot's String
		// with the Class, so later calls return the cached class.
		int idx = resolveIndex(dk);
		Object val = resolvedCache[idx];
		if (val instanceof String) {
			try {
				Class c = Class.forName(nameCache[idx]);
				resolvedCache[idx] = c;
				return c;
			} catch (Exception e) {
				// Any load failure becomes an unchecked exception carrying only the original
				// exception's text.
				throw new RuntimeException(e.toString());
			}
		}
		return (Class) val;
	}

	/**
	 * Searches a single class (not recursive via getSuperclass)
	 * for a field with the given name and type.
	 */
	private static Field findField(Class cls, String name, Class type) {
		for (Field f : cls.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Searches interfaces recursively (interfaces can extend interfaces).
	 * Does NOT recurse into superclasses — the caller handles that.
	 */
	private static Field findFieldInInterfaces(Class cls, String name, Class type) {
		// Depth-first over the interface tree: a class's own fields first, then each interface in
		// getInterfaces order with its own parents.
		Field f = findField(cls, name, type);
		if (f != null) return f;
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				f = findFieldInInterfaces(ifaces[i], name, type);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static Field resolveField(long dk) {
		int idx = resolveIndex(dk);
		Object val = resolvedCache[idx];
		if (val instanceof String) {
			String cn = nameCache[idx];
			// The decoded text has three parts split by '\b': a base-36 key for the owner class,
			// the field name, and a base-36 key for the field type.
			int sep1 = cn.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(cn.substring(0, sep1), 36));

			int sep2 = cn.indexOf('\b', sep1 + 1);
			String fieldName = cn.substring(sep1 + 1, sep2);
			Class fieldType = resolveClass(Long.parseLong(cn.substring(sep2 + 1), 36));

			// Walk the superclass chain, checking each class and then its interfaces
			{
				// Matching is by exact name and identical type; for each class the declared fields
				// come first, then its interfaces, then the superclass.
				Class cls = owner;
				while (true) {
					Field f = findField(cls, fieldName, fieldType);
					if (f != null) { resolvedCache[idx] = f; return f; }
					Class[] ifaces = cls.getInterfaces();
					if (ifaces != null) {
						for (int i = 0; i < ifaces.length; i++) {
							f = findFieldInInterfaces(ifaces[i], fieldName, fieldType);
							if (f != null) { resolvedCache[idx] = f; return f; }
						}
					}
					// The walk ends after java.lang.Object has been searched; when getSuperclass
					// gives null, the search moves to the class resolved from a fixed key.
					if (cls.getName().equals("java.lang.Object")) break;
					cls = cls.getSuperclass();
					if (cls == null) {
						cls = resolveClass(223622061381017L);
					}
				}
			}

			// Reached only when no class on the chain matched; the message lists owner, type and
			// name.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field) val;
	}

	/**
	 * Searches a single class (not recursive) for a method with the given
	 * name, return type, param count, and param types.
	 */
	private static Method findMethod(Class cls, String name, Class ret, int pc, Class[] pt) {
		for (Method m : cls.getDeclaredMethods()) {
			// Return type and each parameter type must be identical Class objects; a subtype or
			// boxed type does not match.
			if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
			Class[] mpt = m.getParameterTypes();
			if (mpt.length != pc) continue;
			boolean match = true;
			for (int i = 0; i < pc; i++) {
				if (mpt[i] != pt[i]) { match = false; break; }
			}
			if (match) return m;
		}
		return null;
	}

	/**
	 * Searches interfaces recursively (interfaces can extend interfaces).
	 * Does NOT recurse into superclasses — the caller handles that.
	 */
	private static Method findMethodInInterfaces(Class cls, String name, Class ret, int pc, Class[] pt) {
		Method m = findMethod(cls, name, ret, pc, pt);
		if (m != null) return m;
		Class[] ifaces = cls.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				m = findMethodInInterfaces(ifaces[i], name, ret, pc, pt);
				if (m != null) return m;
			}
		}
		return null;
	}

	private static Method resolveMethod(long dk) {
		int idx = resolveIndex(dk);
		Object val = resolvedCache[idx];
		if (val instanceof String) {
			String cn = nameCache[idx];
			// The decoded text is the owner key, the method name, then base-36 type keys each
			// ending in '\b', the last key being the return type.
			int sep1 = cn.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(cn.substring(0, sep1), 36));

			int sep2 = cn.indexOf('\b', sep1 + 1);
			String name = cn.substring(sep1 + 1, sep2);

			// count the separators after the name; the last type entry is the return type
			int pc = -1;
			{
				// Counts the '\b' marks after the name and drops one for the return type: for
				// "owner\bname\bA\bR\b" the loop ends with pc at 2, and the decrement leaves one
				// parameter.
				int tmp = sep2;
				do { pc++; tmp++; } while ((tmp = cn.indexOf('\b', tmp)) > -1);
				pc--;
			}
			Class[] pt = new Class[pc];
			Class ret = null;
			{
				// Reads pc + 1 keys in order, so every type key, the return key included, must end
				// with '\b'.
				int idx2 = sep2 + 1;
				for (int i = 0; i <= pc; i++) {
					int sep = cn.indexOf('\b', idx2);
					Class cls = resolveClass(Long.parseLong(cn.substring(idx2, sep), 36));
					if (i < pc) pt[i] = cls; else ret = cls;
					idx2 = sep + 1;
				}
			}
			// Step 1: search the owner and its superclass chain
			{
				// Declared methods of the whole superclass chain are searched before any
				// interface, so a class method wins over an interface method of the same shape.
				Class cls = owner;
				while (true) {
					Method m = findMethod(cls, name, ret, pc, pt);
					if (m != null) { resolvedCache[idx] = m; return m; }
					if (cls.getName().equals("java.lang.Object")) break;
					cls = cls.getSuperclass();
					if (cls == null) { cls = resolveClass(223622061381017L); continue; }
				}
			}
			// Step 2: search superclass chain's interfaces
			{
				Class cls = owner;
				while (true) {
					Class[] ifaces = cls.getInterfaces();
					if (ifaces != null) {
						for (int i = 0; i < ifaces.length; i++) {
							Method m = findMethodInInterfaces(ifaces[i], name, ret, pc, pt);
							if (m != null) { resolvedCache[idx] = m; return m; }
						}
					}
					if (cls.getName().equals("java.lang.Object")) break;
					cls = cls.getSuperclass();
					if (cls == null) { cls = resolveClass(223622061381017L); continue; }
				}
			}

			// Reached only when neither pass found a match; the message spells out the full
			// signature searched for.
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(owner.getName())
				.append(' ').append(ret.getName()).append(' ').append(name).append('(');

			for (int i = 0; i < pc; i++) {
				buf.append(pt[i].getName());
				if (i + 1 < pc) buf.append(", ");
			}

			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method) val;
	}

	// --- bootstrap ---

	private static MethodHandle linkMember(
			MethodHandles.Lookup llk, MutableCallSite site,
			String sig, MethodType target, long dk) {
		// The first character of sig picks the access kind: 'u' (117) instance getter, 'º' (186)
		// instance setter, 'ä' (228) static getter, 'F' static setter; for methods, 'ñ' (241)
		// virtual, 'è' (232) static, anything else special.
		char op = sig.charAt(0);
		Field f = null; Method m = null;
		try {
			MethodHandle raw;
			if (op == 'u' || op == 'º' || op == 'ä' || op == 'F') {
				f = resolveField(dk);
				Class owner = f.getDeclaringClass();
				String name = f.getName();
				Class type = f.getType();
				if (op == 117)
					raw = llk.findGetter(owner, name, type);
				else if (op == 186)
					raw = llk.findSetter(owner, name, type);
				else if (op == 228)
					raw = llk.findStaticGetter(owner, name, type);
				else
					raw = llk.findStaticSetter(owner, name, type);
			} else {
				m = resolveMethod(dk);
				Class owner = m.getDeclaringClass();
				String name = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (op == 241)
					raw = llk.findVirtual(owner, name, mt);
				else if (op == 232)
					raw = llk.findStatic(owner, name, mt);
				else
					raw = llk.findSpecial(owner, name, mt, llk.lookupClass());
			}
			// the call site passes the resolution key as a trailing long argument; ignore it
			return MethodHandles.dropArguments(
					raw, target.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// Reports the exception class, whichever member had resolved, and the exception text
			// in one unchecked exception.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static Object bootstrapInvoke(
			MethodHandles.Lookup lk, MutableCallSite site,
			String sig, MethodType mt, Object[] args) {
		try {
			// The resolution key is the call's last argument, so every call site linked here must
			// end with a long.
			long dk = ((Long) args[args.length - 1]).longValue();
			MethodHandle raw = linkMember(lk, site, sig, mt, dk);
			// After this, later calls through the site go straight to the resolved member, cast to
			// the site's type.
			site.setTarget(MethodHandles.explicitCastArguments(raw, mt));
			// The first call is completed here with its original arguments, key included, which
			// the dropped parameter absorbs.
			return raw.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup llk, String sig, MethodType mt) {
		// Starts every site on a collector that packs the call's arguments into an Object[] and
		// prepends lookup, site, sig and type, matching the invokeType shape.
		MutableCallSite cs = new MutableCallSite(mt);
		try {
			MethodHandle entry = invokeHandle()
					.asCollector(Object[].class, mt.parameterCount());
			entry = MethodHandles.insertArguments(entry, 0, llk, cs, sig, mt);
			cs.setTarget(MethodHandles.explicitCastArguments(entry, mt));
		} catch (Exception e) {
			throw new RuntimeException("" +" : "+sig+" : "+mt.toString(), e);
		}
		return cs;
	}

	static {
		initNameTable();
	}

	/**
	 * The generic cast lets a checked Throwable leave a method that does not declare it; the
	 * return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}

	private static String decodeString0(int idx, long key) {
		// Each decodeStringN method has its own cell (0, 2, 3 or 4), so each builds and caches one
		// call site of type (int, long) to String.
		CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
		if (cache == null) {
			try {
				Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
				cache = CallSiteLinkage.keep(0, site, null);
			} catch (LinkageError non_string_forged_link) {
				// A link failure is stored in the cell, so each later call rethrows the same error
				// through get.
				cache = CallSiteLinkage.keep(0, null, non_string_forged_link);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type, which the String cast and
			// the primitive arguments supply.
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable link_invocation_failure) {
			throw CallSiteLinkage.pass(link_invocation_failure);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(1);
		if (cache == null) {
			try {
				// Cell 1 holds the handle to the static bootstrap method on Strings with
				// bootstrapType's shape; reflective failures are turned into the matching
				// LinkageError first.
				MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
				cache = CallSiteLinkage.keep(1, handle, null);
			} catch (ReflectiveOperationException invalid_web_cache) {
				cache = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(invalid_web_cache));
			} catch (LinkageError invalid_web_cache) {
				cache = CallSiteLinkage.keep(1, null, invalid_web_cache);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] p0 = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, p0);
	}

	private static MethodType siteType() {
		Class<?>[] p0 = new Class[] {int.class, long.class};
		return MethodType.methodType(String.class, p0);
	}

	private static String decodeString1(int idx, long key) {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(2);
		if (cache == null) {
			try {
				Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
				cache = CallSiteLinkage.keep(2, site, null);
			} catch (LinkageError non_string_forged_link) {
				cache = CallSiteLinkage.keep(2, null, non_string_forged_link);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable link_invocation_failure) {
			throw CallSiteLinkage.pass(link_invocation_failure);
		}
	}

	private static String decodeString2(int idx, long key) {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(3);
		if (cache == null) {
			try {
				Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
				cache = CallSiteLinkage.keep(3, site, null);
			} catch (LinkageError non_string_forged_link) {
				cache = CallSiteLinkage.keep(3, null, non_string_forged_link);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable link_invocation_failure) {
			throw CallSiteLinkage.pass(link_invocation_failure);
		}
	}

	private static String decodeString3(int idx, long key) {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(4);
		if (cache == null) {
			try {
				Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
				cache = CallSiteLinkage.keep(4, site, null);
			} catch (LinkageError non_string_forged_link) {
				cache = CallSiteLinkage.keep(4, null, non_string_forged_link);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
		} catch (Throwable link_invocation_failure) {
			throw CallSiteLinkage.pass(link_invocation_failure);
		}
	}

	private static MethodHandle invokeHandle() {
		CallSiteLinkage cache = CallSiteLinkage.cells.get(5);
		if (cache == null) {
			try {
				// Cell 5 holds a static handle of this class with the invokeType shape, which
				// bootstrap adapts into each site's starting target.
				MethodHandle handle = MethodHandles.lookup().findStatic(FeatureGroup.class, "", invokeType());
				cache = CallSiteLinkage.keep(5, handle, null);
			} catch (ReflectiveOperationException invalid_web_cache) {
				cache = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(invalid_web_cache));
			} catch (LinkageError invalid_web_cache) {
				cache = CallSiteLinkage.keep(5, null, invalid_web_cache);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType invokeType() {
		Class<?>[] p0 = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, p0);
	}

	private static final class CallSiteLinkage {
		/**
		 * Six cells shared by all callers: 0, 2, 3 and 4 for the string sites, 1 for the bootstrap
		 * handle, 5 for the invoke handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
		/**
		 * Exactly one of value and error is used: get returns value only when error is null.
		 */
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result, so when threads race each gets the same
			// winning entry back.
			cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
			return cells.get(idx);
		}

		static Object site(MethodHandle bsm, Object... args) {
			try {
				// The bootstrap is called with the lookup, name and type; the result must be a
				// CallSite whose target type equals args[2].
				Object value = bsm.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error bootstrap_failure) {
				// Errors pass through as they are; any other Throwable is wrapped in a
				// BootstrapMethodError.
				throw bootstrap_failure;
			} catch (Throwable bootstrap_failure) {
				throw new BootstrapMethodError(bootstrap_failure);
			}
		}

		static Object constant(MethodHandle bsm, Object... args) {
			try {
				// The bootstrap must take at least two parameters with a Lookup first; the
				// identity handle then casts its result to the class in args[2].
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
			} catch (Error bootstrap_failure) {
				throw bootstrap_failure;
			} catch (Throwable bootstrap_failure) {
				throw new BootstrapMethodError(bootstrap_failure);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflective_failure) {
			// A LinkageError cause is returned as is; otherwise an error is built from the
			// exception's type.
			if (!(reflective_failure.getCause() instanceof LinkageError)) {
				LinkageError invalid_web_cache = new IncompatibleClassChangeError(reflective_failure.getMessage());
				// Later checks override earlier ones, so IllegalAccessException,
				// NoSuchMethodException and NoSuchFieldException each get their own error, and
				// anything else stays IncompatibleClassChangeError.
				if (reflective_failure instanceof IllegalAccessException) {
					invalid_web_cache = new IllegalAccessError(reflective_failure.getMessage());
				}
				if (reflective_failure instanceof NoSuchMethodException) {
					invalid_web_cache = new NoSuchMethodError(reflective_failure.getMessage());
				}
				if (reflective_failure instanceof NoSuchFieldException) {
					invalid_web_cache = new NoSuchFieldError(reflective_failure.getMessage());
				}
				// The cause chain keeps the original exception, or its own cause when one exists.
				invalid_web_cache.initCause(reflective_failure.getCause() == null ? reflective_failure : reflective_failure.getCause());
				return invalid_web_cache;
			}
			return (LinkageError) reflective_failure.getCause();
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

		/**
		 * A cell that failed to link throws its stored error on every call instead of retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
	}
}
