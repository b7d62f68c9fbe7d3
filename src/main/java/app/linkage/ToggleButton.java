/*
 * A checkbox-style row widget: it keeps a checked flag and a label, draws a themed background, the
 * label, a black square and, when checked, an icon, and saves or restores both values through a
 * Gson JsonObject. The constructor adds three children to the host in order: this button, a 12x12
 * box panel whose action is an ActionRelay, and a 2-high empty text label. The box text, icon text
 * and JSON keys come from static helpers. Each helper links a CallSite through a Strings.bootstrap
 * handle on first use and keeps it in its own slot of the shared Linkage.cells array. Separate
 * static helpers resolve classes, fields and methods by reflection from packed long keys, cache
 * them in two parallel five-slot arrays, and build method handles that replace a MutableCallSite's
 * first target.
 */
package app.linkage;

import java.awt.Insets;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class ToggleButton extends LabelPanel implements Toggleable3{

	/**
	 * Starts true, so a new button reads as checked until toggle, setChecked or readJson changes
	 * it.
	 */
	private boolean checked=true;
	private String label;
	/**
	 * Supplies the background colour in draw and is also passed to the box panel's ActionRelay.
	 */
	private FeatureGroup theme;
	
	public ToggleButton(Container host,String label,FeatureGroup theme) {
		// The base panel gets empty text because draw paints the label itself from the label
		// field.
		super("",false);
		this.theme=theme;
		this.label=label;
		setLayout(new GridLayout(2.0,10.0,1,1,new Insets(0,0,0,0)));
		setHeight(12.0);
		// The parent is set before host.addChild runs, so the button already has its host when it
		// is added.
		setParent(host);
		addListener(new ZeroStepListener(this));
		LabelPanel panel=new LabelPanel(decodeBoxText(2269, 302982726419041L),true);
		panel.setHeight(12.0);
		panel.setWidth(12.0);
		panel.setAction(new ActionRelay(this,theme));
		host.addChild(this);
		host.addChild(panel);
		TextLabel2 textLabel=new TextLabel2("",Font2.DEFAULT,1.0);
		textLabel.setHeight(2.0);
		host.addChild(textLabel);
	}
	
	@Override
	public void draw(boolean hud) {
		super.draw(hud);
	FontRenderer f=GameClient.getFontRenderer();
	String str=label;
	// Fills the whole button area and darkens the theme colour while the mouse is over it, giving
	// a hover shade.
	RectRenderer.drawRect(getX(), getY(), getX()+getWidth(), getY()+getHeight(),this.isMouseOver()?theme.getColor().darker():theme.getColor());
	// Resets the current GL colour to opaque white, so a colour left by earlier drawing doesn't
	// tint the label text.
	GL11.glColor4d(1, 1, 1, 1);
	// An x offset of 15 leaves a 3-unit gap after the 12-wide box drawn at the left edge.
	f.drawString(str,getX()+15.0, getY()+4.0,-1,0.5);
	// opaque black box behind the check mark
	RectRenderer.drawRect(getX(), getY(), getX()+12.0, getY()+12.0,-16777216);
	// The icon is drawn only when checked, tinted with the chat colour setting, placed 1 right and
	// 1 up from the box corner, at scale 0.38.
	if(isChecked()){
	IconRenderer.drawIconScaled(App.instance.getChat().colorSetting.getColor(),
			(float)getX()+1,(float)getY()-1, decodeIconText(2270, 302982726419041L), 0.38f);
	}
	

	}

	@Override
	public void toggle() {
		checked=!checked;
	}
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean c) {
		checked=c;
	}

	public String getLabelText() {
		return label;
	}
	
	/**
	 * Writes two properties, the label string and the checked boolean; readJson reads the same
	 * pair back.
	 */
	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty(decodeLabelKey(2271, 302982726419041L), label);
		o.addProperty(decodeCheckedKey(2272, 302982726419041L), checked);
		return o;
	}

	/**
	 * Each value is applied only when its key is present, so a missing key keeps the current
	 * value, such as the default checked=true. A present key holding the wrong kind of element
	 * makes Gson's getAsString or getAsBoolean throw.
	 */
	public void readJson(JsonObject o) {
		if (o.get(decodeLabelKeyForCheck(2273, 302982726419041L)) != null)
			label = o.get(decodeLabelKeyForRead(2274, 302982726419041L)).getAsString();
		if (o.get(decodeCheckedKeyForCheck(2275, 302982726419041L)) != null)
			checked = o.get(decodeCheckedKeyForRead(2276, 302982726419041L)).getAsBoolean();
	}

	// Decodes the table entry selected by the key's top bits once and returns its index.
	private static int lookupString(long k0) {
		// The top 18 bits of the key pick the table slot; any index above 4 throws
		// ArrayIndexOutOfBoundsException.
		int idx = (int) (k0 >>> 46);
		// A slot that already has a name was decoded earlier, so decoding runs at most once per
		// slot.
		if (symbolNames[idx] != null)
			return idx;
		Object cached = resolvedCache[idx];
		// A slot whose cache entry is already a Class, Field or Method has nothing left to decode.
		if (!(cached instanceof String))
			return idx;
		// Bits 42 to 47 choose a shift value from the switch below; a hop of 63 takes the default
		// branch.
		int hop = (int) (k0 >>> 42 & 0x3F);
		int key;
		switch (hop) {
		case 0: key = 43; break;
		case 1: key = 33; break;
		case 2: key = 61; break;
		case 3: key = 29; break;
		case 4: key = 58; break;
		case 5: key = 35; break;
		case 6: key = 20; break;
		case 7: key = 27; break;
		case 8: key = 21; break;
		case 9: key = 3; break;
		case 10: key = 9; break;
		case 11: key = 52; break;
		case 12: key = 31; break;
		case 13: key = 41; break;
		case 14: key = 48; break;
		case 15: key = 17; break;
		case 16: key = 26; break;
		case 17: key = 12; break;
		case 18: key = 32; break;
		case 19: key = 14; break;
		case 20: key = 16; break;
		case 21: key = 36; break;
		case 22: key = 10; break;
		case 23: key = 38; break;
		case 24: key = 30; break;
		case 25: key = 50; break;
		case 26: key = 51; break;
		case 27: key = 63; break;
		case 28: key = 62; break;
		case 29: key = 24; break;
		case 30: key = 42; break;
		case 31: key = 22; break;
		case 32: key = 34; break;
		case 33: key = 55; break;
		case 34: key = 57; break;
		case 35: key = 19; break;
		case 36: key = 15; break;
		case 37: key = 46; break;
		case 38: key = 53; break;
		case 39: key = 13; break;
		case 40: key = 18; break;
		case 41: key = 25; break;
		case 42: key = 0; break;
		case 43: key = 40; break;
		case 44: key = 11; break;
		case 45: key = 5; break;
		case 46: key = 56; break;
		case 47: key = 37; break;
		case 48: key = 7; break;
		case 49: key = 1; break;
		case 50: key = 60; break;
		case 51: key = 2; break;
		case 52: key = 59; break;
		case 53: key = 4; break;
		case 54: key = 44; break;
		case 55: key = 8; break;
		case 56: key = 45; break;
		case 57: key = 28; break;
		case 58: key = 6; break;
		case 59: key = 47; break;
		case 60: key = 23; break;
		case 61: key = 54; break;
		case 62: key = 49; break;
		default: key = 39; break;
		}
		int[] keyBytes = new int[6];
		for (int i = 0; i < 6; i++) {
			// Six 7-bit groups from bits 0 to 41, most significant first, each minus the shift and
			// wrapped into 0..127, form the repeating XOR key. For example, a group of 5 with a
			// shift of 9 gives -4, which wraps to 124.
			int b = (int) (k0 >>> 7 * (5 - i) & 0x7F) - key;
			if (b < 0) b += 128;
			keyBytes[i] = b;
		}
		char[] chars = ((String) cached).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int b = keyBytes[i % keyBytes.length];
			// A zero key byte stops the loop, so the characters from there on keep their stored
			// values.
			if (b == 0) break;
			chars[i] = (char) (chars[i] ^ b);
		}
		// The decoded text goes into symbolNames while resolvedCache keeps the String, which tells
		// the resolve methods the slot is still unresolved.
		symbolNames[idx] = new String(chars);
		return idx;
	}

	/**
	 * Parallel arrays indexed by slot: resolvedCache holds the stored String until a resolve
	 * method swaps in the Class, Field or Method, and symbolNames holds the decoded text.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] symbolNames = new String[5];

	static {
		initTable();
	}

	/**
	 * Slot 1 is preset to the int primitive class with a name, so lookupString returns it at once
	 * and resolveClass returns Integer.TYPE without loading anything.
	 */
	private static void initTable() {
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		symbolNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * The first call on a slot replaces its String with the Class loaded by Class.forName, so
	 * loading happens once per slot. A load failure becomes a RuntimeException that carries only
	 * the original message text.
	 */
	private static Class resolveClass(long k0) {
		Class clazz;
		int idx = lookupString(k0);
		Object found = resolvedCache[idx];
		try {
			if (found instanceof String) {
				resolvedCache[idx] = (clazz = Class.forName(symbolNames[idx]));
				return clazz;
			}
		} catch (Exception reason) {
			throw new RuntimeException(reason.toString());
		}
		clazz = (Class) found;
		return clazz;
	}

	/**
	 * Matches on the exact name and the exact type identity. It returns null when nothing matches,
	 * so callers go on searching.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getName().equals(name) && f.getType() == type)
				return f;
		}
		return null;
	}

	/**
	 * Searches depth-first through superinterfaces only; resolveField does the superclass walk
	 * itself.
	 */
	private static Field findFieldInHierarchy(Class owner, String name, Class type) {
		Field result = findDeclaredField(owner, name, type);
		if (result != null) return result;
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				result = findFieldInHierarchy(ifaces[i], name, type);
				if (result != null) return result;
			}
		}
		return null;
	}

	private static Field resolveField(long k0) {
		int idx = lookupString(k0);
		Object found = resolvedCache[idx];
		if (!(found instanceof String))
			return (Field) found;

		// The descriptor holds an owner key, a name and a type key, split by char code 8. The keys
		// are base-36 longs fed back into resolveClass. A missing separator makes indexOf return
		// -1 and substring throw.
		String desc = (String) symbolNames[idx];
		int comma = desc.indexOf(8);
		Class owner = resolveClass(Long.parseLong(desc.substring(0, comma), 36));
		int ref = comma + 1;
		comma = desc.indexOf(8, ref);
		String name = desc.substring(ref, comma);
		ref = comma + 1;
		Class type = resolveClass(Long.parseLong(desc.substring(ref), 36));

		// For each class it checks declared fields, then its interfaces, then moves to the
		// superclass, until java.lang.Object has been checked.
		Class cur = owner;
		for (;;) {
			Field result = findDeclaredField(cur, name, type);
			if (result != null) {
				resolvedCache[idx] = result;
				return result;
			}
			Class[] ifaces = cur.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					result = findFieldInHierarchy(ifaces[i], name, type);
					if (result != null) {
						resolvedCache[idx] = result;
						return result;
					}
				}
			}
			if (cur.getName().equals("java.lang.Object"))
				break;
			cur = cur.getSuperclass();
			// getSuperclass returns null for interfaces and primitives, so the walk continues from
			// the class that this fixed key resolves to.
			if (cur == null)
				cur = resolveClass(217844059991733L);
		}
		// Reached only after Object was searched; the message names the owner, the type and the
		// field name.
		StringBuffer message = new StringBuffer();
		message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
				.append(type.getName()).append(' ').append(name);
		throw new RuntimeException(message.toString());
	}

	/**
	 * Requires an exact name, the same return type object, the same parameter count and the same
	 * type object for every parameter.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class retType, int pcount, Class[] pclasses) {
		Method[] methods = owner.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (!m.getName().equals(name) || m.getReturnType() != retType)
				continue;
			Class[] types = m.getParameterTypes();
			if (types.length != pcount)
				continue;
			int j;
			for (j = 0; j < pcount; j++)
				if (types[j] != pclasses[j])
					break;
			if (j == pcount)
				return m;
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class owner, String name, Class retType,
			int pcount, Class[] pclasses) {
		Method result = findDeclaredMethod(owner, name, retType, pcount, pclasses);
		if (result != null) return result;
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				result = findMethodInHierarchy(ifaces[i], name, retType, pcount, pclasses);
				if (result != null) return result;
			}
		}
		return null;
	}

	private static Method resolveMethod(long k0) {
		int idx = lookupString(k0);
		Object found = resolvedCache[idx];
		if (!(found instanceof String))
			return (Method) found;

		String desc = (String) symbolNames[idx];
		int comma = desc.indexOf(8);
		Class owner = resolveClass(Long.parseLong(desc.substring(0, comma), 36));
		int ref = comma + 1;
		comma = desc.indexOf(8, ref);
		String name = desc.substring(ref, comma);
		// Counts the separators after the name. Each type key must end with char 8, and the last
		// key is the return type. For example, owner, name, A, B and R, each followed by char 8,
		// give count 3, pclasses [A, B] and retType R.
		int count = -1;
		int pos = comma;
		do {
			count++;
			pos++;
		} while ((pos = desc.indexOf(8, pos)) > -1);
		Class[] pclasses = new Class[count - 2 + 1];
		Class retType = null;
		ref = comma + 1;
		// the last type in the descriptor is the return type
		for (int i = 0; i < count; i++) {
			comma = desc.indexOf(8, ref);
			retType = resolveClass(Long.parseLong(desc.substring(ref, comma), 36));
			if (i < pclasses.length) pclasses[i] = retType;
			ref = comma + 1;
		}

		// The first pass tries declared methods up the superclass chain. Only if that fails does
		// the second pass search each class's interfaces recursively.
		Class cur = owner;
		for (;;) {
			Method result = findDeclaredMethod(cur, name, retType, pclasses.length, pclasses);
			if (result != null) {
				resolvedCache[idx] = result;
				return result;
			}
			if (cur.getName().equals("java.lang.Object")) break;
			cur = cur.getSuperclass();
			if (cur == null) {
				cur = resolveClass(217844059991733L);
				continue;
			}
		}
		cur = owner;
		for (;;) {
			Class[] ifaces = cur.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					Method result = findMethodInHierarchy(ifaces[i], name, retType, pclasses.length, pclasses);
					if (result != null) {
						resolvedCache[idx] = result;
						return result;
					}
				}
			}
			if (cur.getName().equals("java.lang.Object")) break;
			cur = cur.getSuperclass();
			if (cur == null)
				cur = resolveClass(217844059991733L);
		}
		// The message lists the owner, return type, name and parameter type names in the usual
		// signature form.
		StringBuffer message = new StringBuffer();
		message.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
				.append(retType.getName()).append(' ').append(name).append('(');
		for (int i = 0; i < pclasses.length; i++) {
			message.append(pclasses[i].getName());
			if (i + 1 < pclasses.length) message.append(", ");
		}
		message.append(')');
		throw new RuntimeException(message.toString());
	}

	private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite site,
			final String kind, final MethodType type, long k0) {
		// The first character of kind picks the handle: 'Æ', 'ý', 'v' and 'Õ' give a field getter,
		// setter, static getter and static setter. 'ë' gives findVirtual, 'ñ' gives findStatic,
		// and any other character gives findSpecial against the lookup class.
		char encoded = kind.charAt(0);
		MethodHandle mh = null;
		Field field = null;
		Method method = null;
		try {
			if (encoded == 'Æ' || encoded == 'ý' || encoded == 'v' || encoded == 'Õ') {
				field = resolveField(k0);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (encoded == 'Æ')
					mh = lookup.findGetter(owner, name, fieldType);
				else if (encoded == 'ý')
					mh = lookup.findSetter(owner, name, fieldType);
				else if (encoded == 'v')
					mh = lookup.findStaticGetter(owner, name, fieldType);
				else
					mh = lookup.findStaticSetter(owner, name, fieldType);
			} else {
				method = resolveMethod(k0);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (encoded == 'ë')
					mh = lookup.findVirtual(owner, name, mt);
				else if (encoded == 'ñ')
					mh = lookup.findStatic(owner, name, mt);
				else
					mh = lookup.findSpecial(owner, name, mt, lookup.lookupClass());
			}
			// Adds an ignored long as the last parameter, matching the key that call sites pass
			// last. For a site typed (Object,long)Object, a one-argument getter becomes
			// (Object,long).
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
			return mh;
		} catch (Exception err) {
			// The failure text joins the exception class, the member found so far (or " null ")
			// and the exception message.
			StringBuilder buffer = new StringBuilder();
			buffer.append(err.getClass().getName()).append(" : ");
			buffer.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ");
			buffer.append(err.toString());
			throw new RuntimeException(buffer.toString());
		}
	}

	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site,
			String kind, MethodType type, Object[] args) {
		try {
			// The call's last argument must be a boxed Long key, otherwise the cast throws.
			long k0 = ((Long) args[args.length - 1]).longValue();
			MethodHandle mh = createHandle(lookup, site, kind, type, k0);
			// After this the site calls the resolved member directly; this first call is then made
			// by spreading args into the new handle.
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable x) {
			// Rethrows the original Throwable unchanged, checked ones included.
			throw rethrow(x);
		}
	}

	private static CallSite createCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
		// The starting target is invokeHandle with lookup, site, kind and type bound first and all
		// call arguments packed into an Object[]. The first invocation therefore runs
		// invokeBootstrap, which swaps in the resolved handle.
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle mh = invokeHandle();
			mh = mh.asCollector(Object[].class, type.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0, lookup, site, kind, type);
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return site;
		} catch (Exception unexpected) {
			StringBuilder message = new StringBuilder();
			message.append("").append(" : ").append(kind).append(" : ").append(type.toString());
			throw new RuntimeException(message.toString(), unexpected);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}

	private static String decodeBoxText(int k0, long k1) {
		// Slot 0 is linked once through bootstrapHandle with type (int,long)String. A LinkageError
		// is stored too, so every later call rethrows it. invokeExact requires exactly an int and
		// a long and a String cast result.
		Linkage cell = Linkage.cells.get(0);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(0, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(0, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the static handle to Strings.bootstrap; failure turns reflective
		// exceptions into LinkageErrors, which are kept and rethrown by get.
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap",
						bootstrapType()), null);
			} catch (ReflectiveOperationException x) {
				cell = Linkage.keep(1, null, Linkage.failure(x));
			} catch (LinkageError x) {
				cell = Linkage.keep(1, null, x);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * The (Lookup, String, MethodType)CallSite signature passed to findStatic for the bootstrap.
	 */
	private static MethodType bootstrapType() {
		Class<?> ptypes[] = new Class<?>[3];
		ptypes[0] = MethodHandles.Lookup.class;
		ptypes[1] = String.class;
		ptypes[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, ptypes);
	}

	/**
	 * The (int,long)String type each string call site must have; bootstrapSite checks the target
	 * against it.
	 */
	private static MethodType stringType() {
		Class<?> ptypes[] = new Class<?>[2];
		ptypes[0] = int.class;
		ptypes[1] = long.class;
		return MethodType.methodType(String.class, ptypes);
	}

	private static String decodeIconText(int k0, long k1) {
		// Same lazy linking as decodeBoxText, using slot 2.
		Linkage cell = Linkage.cells.get(2);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(2, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(2, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static String decodeLabelKey(int k0, long k1) {
		// Same pattern, slot 3.
		Linkage cell = Linkage.cells.get(3);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(3, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(3, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static String decodeCheckedKey(int k0, long k1) {
		// Same pattern, slot 4.
		Linkage cell = Linkage.cells.get(4);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(4, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(4, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static String decodeLabelKeyForCheck(int k0, long k1) {
		// Same pattern, slot 5.
		Linkage cell = Linkage.cells.get(5);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(5, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(5, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static String decodeLabelKeyForRead(int k0, long k1) {
		// Same pattern, slot 6.
		Linkage cell = Linkage.cells.get(6);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(6, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(6, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static String decodeCheckedKeyForCheck(int k0, long k1) {
		// Same pattern, slot 7.
		Linkage cell = Linkage.cells.get(7);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(7, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(7, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static String decodeCheckedKeyForRead(int k0, long k1) {
		// Same pattern, slot 8.
		Linkage cell = Linkage.cells.get(8);
		if (cell == null) {
			try {
				Object site = Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "",
						stringType());
				cell = Linkage.keep(8, site, null);
			} catch (LinkageError error) {
				cell = Linkage.keep(8, null, error);
			}
		}
		try {
			MethodHandle target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(k0, k1);
		} catch (Throwable x) {
			throw Linkage.pass(x);
		}
	}

	private static MethodHandle invokeHandle() {
		// Slot 9 caches the static handle that createCallSite uses as every new site's first
		// target, typed by invokeType.
		Linkage cell = Linkage.cells.get(9);
		if (cell == null) {
			try {
				cell = Linkage.keep(9, MethodHandles.lookup().findStatic(ToggleButton.class, "",
						invokeType()), null);
			} catch (ReflectiveOperationException x) {
				cell = Linkage.keep(9, null, Linkage.failure(x));
			} catch (LinkageError x) {
				cell = Linkage.keep(9, null, x);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType invokeType() {
		// Matches invokeBootstrap's parameters, so the handle can be bound to that method's
		// argument list.
		Class<?> ptypes[] = new Class<?>[5];
		ptypes[0] = MethodHandles.Lookup.class;
		ptypes[1] = MutableCallSite.class;
		ptypes[2] = String.class;
		ptypes[3] = MethodType.class;
		ptypes[4] = Object[].class;
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * Lazily published slot for one folded dynamic constant or callsite. Each slot holds either
	 * the resolved value or the LinkageError that linkage raised, and never changes afterwards.
	 */
	private static final class Linkage {
		/**
		 * Ten slots, 0 to 9: eight string call sites, the bootstrap handle and the invoke handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(10);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet installs a cell only into an empty slot, so in a race the first stored
			// cell wins and every caller gets that same cell back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A failed link is replayed by throwing the same stored error on each call.
			if (error != null) throw error;
			return value;
		}

		static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the expected MethodType, and the site's target must equal it
				// exactly.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires at least two bootstrap parameters with a Lookup first. arguments[2] is
				// a Class, and the identity handle converts the bootstrap result to that type,
				// unboxing a wrapper for a primitive class.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is. Otherwise the exception type picks the
			// error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
			// IncompatibleClassChangeError for anything else. The cause is set to the original
			// cause, or to the exception itself when there is none.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Same erased-cast rethrow as rethrow, used by the string helpers.
			throw (T) thrown;
		}
	}
}
