/*
 * Draws named icon sprites through OpenGL with a tint colour and an optional dark shadow, loading
 * each sprite once into a map keyed by its lowercased name XORed with a key. The icon bytes, that
 * key and a fallback icon name come from small helpers that each link one call site on first use
 * through a bootstrap handle and keep it in a LinkageCell slot. The rest of the class is a linker:
 * a key picks a slot in a table of encoded strings, the string is decoded and resolved to a class,
 * field or method, and the member becomes a method handle installed as a mutable call site's
 * target on its first call. The draw methods assume a current GL context on the calling thread.
 */
package app.linkage;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class IconRenderer
{

	/**
	 * Slot table shared by the resolvers: each entry starts as an encoded String and is replaced
	 * by the Class, Field or Method it resolves to, so later lookups return the cached object.
	 */
	private final static Object resolvedCache[] = new Object[8];
	/**
	 * Decoded text for each slot of resolvedCache; a non-null entry means the slot needs no
	 * further decoding.
	 */
	private final static String resolvedNames[] = new String[8];

	static {
		// Static initializers run in source order, so the tables are filled before any later
		// initializer or call can decode from them.
		initTables();
	}

	/**
	 * Key used by xorString to build sprite map keys; loadSprite reloads it on every call, while
	 * hasIcon reads it only while it is still 0.
	 */
	public static int xorKey = 0;
	/**
	 * Loaded sprites keyed by the XORed lowercase icon name, not by the name passed in.
	 */
	public static HashMap<String, Sprite> sprites;
	private static String baseName;
	static {
		setBaseName("");
		sprites = new HashMap();
	}

	public static void drawIconScaled(final Color color, final float x, final float y,
			final String name, final float scale) {
		IconRenderer.drawIconScaledShadow(color, x, y, name, scale, true);
	}

	public static void drawIconScaledShadow(final Color color, final float x, final float y,
			final String name, final float scale, final boolean shadow) {
		// The matrix push and pop undo the glScaled below, and each capability is disabled
		// afterwards only if this method enabled it, so the caller's GL state is left as it was.
		GL11.glPushMatrix();
		final boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
		final boolean wasTexture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		if (!wasBlend) {
			GL11.glEnable(GL11.GL_BLEND);
		}
		if (!wasTexture) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
		// coordinates are divided by the scale so the icon lands at (x, y) after glScaled
		final double sxyz = 1.0 / scale;
		final float ixf = (float)(x * sxyz);
		final float iyf = (float)(y * sxyz);
		GL11.glScaled((double)scale, (double)scale, (double)scale);
		final Sprite sprite = loadSprite(name);
		if (shadow) {
			RectRenderer.setColor(new Color(0, 0, 0, 150));
			// The shadow is drawn first, one scaled unit down and right, in black with alpha 150,
			// so the tinted icon drawn next sits on top of it.
			Sprite.draw(sprite, ixf + 1.0f, iyf + 1.0f, 32.0f, 32.0f);
		}
		RectRenderer.setColor(color);
		Sprite.draw(sprite, ixf, iyf, 32.0f, 32.0f);
		// The colour is reset to white so later drawing is not tinted by this icon's colour.
		RectRenderer.setColor(Color.white);
		GL11.glScaled(1.0, 1.0, 1.0);
		if (!wasBlend) {
			GL11.glDisable(GL11.GL_BLEND);
		}
		if (!wasTexture) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		GL11.glPopMatrix();
	}

	public static void drawIcon(final Color color, final float x, final float y, final String name,
			final float width, final float height, final boolean shadow) {
		GL11.glPushMatrix();
		final boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
		final boolean wasTexture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		if (!wasBlend) {
			GL11.glEnable(GL11.GL_BLEND);
		}
		if (!wasTexture) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
		final Sprite sprite = loadSprite(name);
		if (shadow) {
			RectRenderer.setColor(new Color(0, 0, 0, 150));
			// Unlike the scaled variant, this shadow is drawn at the same position and size as the
			// icon itself.
			Sprite.draw(sprite, x, y, width, height);
		}
		RectRenderer.setColor(color);
		Sprite.draw(sprite, x, y, width, height);
		RectRenderer.setColor(Color.white);
		if (!wasBlend) {
			GL11.glDisable(GL11.GL_BLEND);
		}
		if (!wasTexture) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		GL11.glPopMatrix();
	}

	public static void drawIconGradient(final Color col1, final Color col2, final float x,
			final float y, final String name, final float width, final float height,
			final boolean shadow) {
		GL11.glPushMatrix();
		final boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
		final boolean wasTexture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D);
		if (!wasBlend) {
			GL11.glEnable(GL11.GL_BLEND);
		}
		if (!wasTexture) {
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
		final Sprite sprite = loadSprite(name);
		if (shadow) {
			RectRenderer.setColor(new Color(0, 0, 0, 150));
			Sprite.draw(sprite, x, y, width, height);
		}
		// The colour is set to col1 before the gradient draw; the gradient itself receives both
		// colours.
		RectRenderer.setColor(col1);
		Sprite.drawGradient(sprite, x, y, width, height, col1, col2);
		RectRenderer.setColor(Color.white);
		if (!wasBlend) {
			GL11.glDisable(GL11.GL_BLEND);
		}
		if (!wasTexture) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		GL11.glPopMatrix();
	}

	private static Sprite loadSprite(final String path) {
		// The key is fetched again on every load, so the map key always uses the key's current
		// value.
		IconRenderer.xorKey = readKey(393756236051154L);
		final String lowerCasePath = xorString(path.toLowerCase(), xorKey);
		Sprite toReturn = null;
		// A name is read and decoded only on the first request; after that the cached Sprite is
		// returned.
		if (!IconRenderer.sprites.containsKey(lowerCasePath)) {
			try {
				// Null data means no such resource, which leads to a recursive load of the default
				// icon's name; an IOException while building the sprite returns null, and the
				// caller passes that null on to Sprite.draw.
				final byte[] data = readResource(lowerCasePath, 539772236595320L);
				if (data != null) {
					IconRenderer.sprites.put(lowerCasePath,
							new Sprite(new ByteArrayInputStream(data)));
					return IconRenderer.sprites.get(lowerCasePath);
				}
				// unknown icon: fall back to a default one
				return loadSprite(decodeString(289, 489500472373936L));
			} catch (IOException ex) {
				return toReturn;
			}
		}
		toReturn = IconRenderer.sprites.get(lowerCasePath);
		return toReturn;
	}

	public static boolean hasIcon(final String iconName) {
		// The key is fetched only while xorKey is still 0, so a key already set by loadSprite is
		// reused.
		if (IconRenderer.xorKey == 0) {
			IconRenderer.xorKey = readKeyChecked(393756236051154L);
		}
		final String xored = xorString(iconName.toLowerCase(), xorKey);
		// True when the resource lookup finds data or the sprite is already cached; this check
		// never loads or caches a sprite.
		return checkResource(xored, 539772236595320L) != null
				|| IconRenderer.sprites.containsKey(xored);
	}

	// xors every character of the string with the key
	public static String xorString(final String s, final int key) {
		String newString = "";
		for (int i = 0; i < s.length(); ++i) {
			// Each char is cast back to char, so only the low 16 bits of the key matter; for
			// example 'a' (97) XOR 1 gives 96, and XORing with the same key again restores the
			// input.
			newString += String.valueOf((char)((char)s.charAt(i) ^ key));
		}
		return newString;
	}

	public static void setBaseName(final String name) {
		IconRenderer.baseName = name;
	}

	public static String getBaseName() {
		return IconRenderer.baseName;
	}

	// upper bits of the key select the table slot, the rest decode the stored name
	private static int decodeIndex(final long key) {
		// Bits 46 and up pick the slot, so a key must have a value below 8 there or the array
		// access throws; for example 5L << 46 selects slot 5.
		final int idx = (int)(key >>> 46);
		if (resolvedNames[idx] != null) {
			return idx;
		}
		final Object obj = resolvedCache[idx];
		// A slot that already holds a resolved Class, Field or Method needs no decoding and
		// returns at once.
		if (!(obj instanceof String)) {
			return idx;
		}

		int msk;
		// A six-bit field starting at bit 42 selects the mask; this field shares its top bits with
		// the slot index.
		switch ((int)(key >>> 42 & 63L)) {
		default:
			msk = 18;
			break;
		case 0:
			msk = 55;
			break;
		case 1:
			msk = 33;
			break;
		case 2:
			msk = 17;
			break;
		case 3:
			msk = 53;
			break;
		case 4:
			msk = 20;
			break;
		case 5:
			msk = 37;
			break;
		case 6:
			msk = 42;
			break;
		case 7:
			msk = 50;
			break;
		case 8:
			msk = 41;
			break;
		case 9:
			msk = 15;
			break;
		case 10:
			msk = 46;
			break;
		case 11:
			msk = 0;
			break;
		case 12:
			msk = 31;
			break;
		case 13:
			msk = 9;
			break;
		case 14:
			msk = 61;
			break;
		case 15:
			msk = 56;
			break;
		case 16:
			msk = 58;
			break;
		case 17:
			msk = 63;
			break;
		case 18:
			msk = 40;
			break;
		case 19:
			msk = 30;
			break;
		case 20:
			msk = 7;
			break;
		case 21:
			msk = 23;
			break;
		case 22:
			msk = 48;
			break;
		case 23:
			msk = 28;
			break;
		case 24:
			msk = 49;
			break;
		case 25:
			msk = 19;
			break;
		case 26:
			msk = 47;
			break;
		case 27:
			msk = 2;
			break;
		case 28:
			msk = 32;
			break;
		case 29:
			msk = 43;
			break;
		case 30:
			msk = 1;
			break;
		case 31:
			msk = 34;
			break;
		case 32:
			msk = 4;
			break;
		case 33:
			msk = 25;
			break;
		case 34:
			msk = 60;
			break;
		case 35:
			msk = 5;
			break;
		case 36:
			msk = 26;
			break;
		case 37:
			msk = 10;
			break;
		case 38:
			msk = 51;
			break;
		case 39:
			msk = 24;
			break;
		case 40:
			msk = 36;
			break;
		case 41:
			msk = 12;
			break;
		case 42:
			msk = 62;
			break;
		case 43:
			msk = 27;
			break;
		case 44:
			msk = 14;
			break;
		case 45:
			msk = 29;
			break;
		case 46:
			msk = 35;
			break;
		case 47:
			msk = 57;
			break;
		case 48:
			msk = 59;
			break;
		case 49:
			msk = 45;
			break;
		case 50:
			msk = 22;
			break;
		case 51:
			msk = 3;
			break;
		case 52:
			msk = 21;
			break;
		case 53:
			msk = 44;
			break;
		case 54:
			msk = 16;
			break;
		case 55:
			msk = 54;
			break;
		case 56:
			msk = 6;
			break;
		case 57:
			msk = 52;
			break;
		case 58:
			msk = 8;
			break;
		case 59:
			msk = 13;
			break;
		case 60:
			msk = 11;
			break;
		case 61:
			msk = 38;
			break;
		case 62:
			msk = 39;
			break;
		}

		final int[] wb = new int[6];
		for (int i = 0; i < 6; ++i) {
			// Six 7-bit segments are taken from bits 35 down to 0, and each is reduced by the mask
			// modulo 128; for example a segment of 10 with mask 18 gives -8 + 128 = 120.
			final long seg = (long)(key >>> 7 * (5 - i) & 127L);
			int wei = (int)seg - msk;
			if (wei < 0) {
				wei += 128;
			}
			wb[i] = wei;
		}
		final String encoded = (String)obj;
		final char[] cs = encoded.toCharArray();
		for (int j = 0; j < cs.length; ++j) {
			final int bi = j % wb.length;
			final int weight = wb[bi];
			// A zero weight stops decoding, and every char from that position on stays as stored.
			if (weight == 0) {
				break;
			}
			// Weights repeat every six chars, so char j is XORed with weight j % 6.
			cs[j] ^= weight;
		}
		resolvedNames[idx] = new String(cs);
		return idx;
	}

	private static void initTables() {
		// Every slot except 3 holds an encoded String that decodeIndex decodes on first use.
		resolvedCache[0] = ("");
		resolvedCache[1] = ("");
		resolvedCache[2] = ("");
		// Slot 3 is stored already resolved, with its name filled in, so decodeIndex returns it at
		// once and resolveClass returns int.class without calling Class.forName.
		resolvedCache[3] = (int.class);
		resolvedNames[3] = ("java/lang/Integer");
		resolvedCache[4] = ("");
		resolvedCache[5] = ("");
		resolvedCache[6] = ("");
		resolvedCache[7] = ("");
	}

	private static Class resolveClass(final long key) {
		final int idx = decodeIndex(key);
		final Object obj = resolvedCache[idx];
		Class cls = null;
		try {
			if (obj instanceof String) {
				// Class.forName needs a dotted binary name; on success the String in the slot is
				// replaced by the Class, so the name is loaded only once.
				cls = Class.forName(resolvedNames[idx]);
				resolvedCache[idx] = cls;
				return cls;
			}
		} catch (Exception ex) {
			// Only the exception's text is kept in the new exception; its stack trace and type are
			// dropped.
			throw new RuntimeException(ex.toString());
		}
		cls = (Class)obj;
		return cls;
	}

	private static Field findDeclaredField(final Class cls, final String name, final Class type) {
		for (final Field fld : cls.getDeclaredFields()) {
			// Both name and exact type must match; a field whose type is only assignable to the
			// requested one is not found.
			if (fld.getName().equals(name) && fld.getType() == type) {
				return fld;
			}
		}
		return null;
	}

	private static Field findField(final Class cls, final String name, final Class type) {
		final Field f0 = findDeclaredField(cls, name, type);
		if (f0 != null) {
			return f0;
		}
		final Class[] interfaceTypes = cls.getInterfaces();
		if (interfaceTypes != null) {
			for (int i = 0; i < interfaceTypes.length; ++i) {
				// Interfaces are searched depth first, including the interfaces they extend, and
				// the first match wins.
				final Field f2 = findField(interfaceTypes[i], name, type);
				if (f2 != null) {
					return f2;
				}
			}
		}
		return null;
	}

	// decoded entry: declaring class key, field name and field type key, separated by char 8
	private static Field resolveField(final long key) {
		final int idx = decodeIndex(key);
		final Object obj = resolvedCache[idx];
		if (obj instanceof String) {
			final String str = resolvedNames[idx];
			int sep;
			// The decoded entry has the form class-key, char 8, field name, char 8, type-key, with
			// both keys written in base 36.
			int ch = (byte)8;
			sep = str.indexOf(ch);
			final String clsStr = str.substring(0, sep);
			final Class declaringCls = resolveClass(Long.parseLong(clsStr, 36));
			++sep;
			final int next = str.indexOf(ch, sep);
			final String fname = str.substring(sep, next);
			sep = next + 1;
			final Class fieldType = resolveClass(Long.parseLong(str.substring(sep), 36));
			final Class initialCls = declaringCls;
			Class iter = initialCls;
			// The search order is declared fields, then the interface tree, then the superclass,
			// repeated until java.lang.Object; when getSuperclass returns null, the class resolved
			// from a fixed key is searched next.
			while (true) {
				final Field fo = findDeclaredField(iter, fname, fieldType);
				if (fo != null) {
					// Caching the Field in the slot makes later calls return it without parsing or
					// searching again.
					resolvedCache[idx] = fo;
					return fo;
				}
				final Class[] interfaceTypes = iter.getInterfaces();
				if (interfaceTypes != null) {
					for (int fi = 0; fi < interfaceTypes.length; ++fi) {
						final Field fo2 = findField(interfaceTypes[fi], fname, fieldType);
						if (fo2 != null) {
							resolvedCache[idx] = fo2;
							return fo2;
						}
					}
				}
				if (iter.getName().equals("java.lang.Object")) {
					break;
				}
				iter = iter.getSuperclass();
				if (iter != null) {
					continue;
				}
				iter = resolveClass(340985162474844L);
			}
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(declaringCls.getName()).append(' ')
					.append(fieldType.getName()).append(' ').append(fname);
			throw new RuntimeException(sb.toString());
		}
		return (Field)obj;
	}

	private static Method findDeclaredMethod(final Class cls, final String name, final Class retType, int nargs, final Class[] argTypes) {
		for (final Method mtd : cls.getDeclaredMethods()) {
			if (mtd.getName().equals(name) && mtd.getReturnType() == retType) {
				final Class[] pargs = mtd.getParameterTypes();
				if (pargs.length == nargs) {
					int pi = 0;
					while (pi < nargs) {
						if (pargs[pi] != argTypes[pi]) {
							break;
						}
						++pi;
					}
					if (pi == nargs) {
						return mtd;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethod(final Class cls, final String name, final Class retType, int nargs, final Class[] argTypes) {
		final Method f0 = findDeclaredMethod(cls, name, retType, nargs, argTypes);
		if (f0 != null) {
			return f0;
		}
		final Class[] interfaceCls = cls.getInterfaces();
		if (interfaceCls != null) {
			for (int i = 0; i < interfaceCls.length; ++i) {
				final Method f2 = findMethod(interfaceCls[i], name, retType, nargs, argTypes);
				if (f2 != null) {
					return f2;
				}
			}
		}
		return null;
	}

	// decoded entry: declaring class key, method name, parameter type keys and the return type key last
	private static Method resolveMethod(final long key) {
		final int idx = decodeIndex(key);
		final Object obj = resolvedCache[idx];
		if (obj instanceof String) {
			final String str = resolvedNames[idx];
			int sep;
			int ch = (byte)8;
			sep = str.indexOf(ch);
			final String clsStr = str.substring(0, sep);
			final Class declaringCls = resolveClass(Long.parseLong(clsStr, 36));
			++sep;
			final int next = str.indexOf(ch, sep);
			final String fname = str.substring(sep, next);
			// This counts the type tokens after the name, each ending in char 8, so sep becomes
			// the argument count plus one for the return type; for example "C␈m␈A␈R␈" gives sep 2
			// and one argument type.
			sep = (-1);
			final int nx = next;
			ch = nx;
			do {
				++sep;
				++ch;
			} while ((ch = str.indexOf(8, ch)) > (-1));
			final Class[] argTypes = new Class[sep - 1];
			Class retType = null;
			int startIdx = next + 1;
			for (int j = 0; j < sep; ++j) {
				final int ntoks = str.indexOf(8, startIdx);
				final String sargc = str.substring(startIdx, ntoks);
				// Every token is resolved into retType, and all but the last are also copied into
				// argTypes, so after the loop retType holds the final token.
				retType = resolveClass(Long.parseLong(sargc, 36));
				if (j < sep - 1) {
					argTypes[j] = retType;
				}
				startIdx = ntoks + 1;
			}
			final Class initialCls = declaringCls;
			Class iter = initialCls;
			Class[] interfaceCls;
			while (true) {
				// The first pass checks only declared methods up the superclass chain; interfaces
				// are searched in a second pass, so a class method wins over an interface method
				// with the same signature.
				final Method fo = findDeclaredMethod(iter, fname, retType, sep - 1, argTypes);
				if (fo != null) {
					resolvedCache[idx] = fo;
					return fo;
				}
				if (iter.getName().equals("java.lang.Object")) {
					break;
				}
				iter = iter.getSuperclass();
				if (iter == null) {
					iter = resolveClass(340985162474844L);
					continue;
				}
			}
			final Class initialCls2 = declaringCls;
			iter = initialCls2;
			// The second pass walks the same chain again and searches each class's interface tree
			// with findMethod.
			while (true) {
				interfaceCls = iter.getInterfaces();
				if (interfaceCls != null) {
					for (int k = 0; k < interfaceCls.length; ++k) {
						final Method fo2 = findMethod(interfaceCls[k], fname, retType, sep - 1, argTypes);
						if (fo2 != null) {
							resolvedCache[idx] = fo2;
							return fo2;
						}
					}
				}
				if (iter.getName().equals("java.lang.Object")) {
					break;
				}
				iter = iter.getSuperclass();
				if (iter == null) {
					iter = resolveClass(340985162474844L);
				}
			}
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(declaringCls.getName()).append(' ')
					.append(retType.getName()).append(' ').append(fname).append('(');
			int argc = 0;
			while (argc < sep - 1) {
				sb.append(argTypes[argc].getName());
				if (++argc < sep - 1) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)obj;
	}

	// the first character of the directive picks the kind of handle: field getter/setter
	// (instance or static), or virtual/static/special method
	private static MethodHandle makeHandle(final MethodHandles.Lookup lk, final MutableCallSite site, final String directive, final MethodType type, final long key) {
		final char ch = directive.charAt(0);
		MethodHandle handle = null;
		Field fld = null;
		Method mtd = null;
		try {
			if (ch == '\u00cb' || ch == '\u00a5' || ch == 'u' || ch == '\u00d5') {
				fld = resolveField(key);
				final Class declaringCls = fld.getDeclaringClass();
				final String name = fld.getName();
				final Class fieldType = fld.getType();
				if (ch == '\u00cb') {
					handle = lk.findGetter(declaringCls, name, fieldType);
				} else {
					if (ch == '\u00a5') {
						handle = lk.findSetter(declaringCls, name, fieldType);
					} else {
						if (ch == 'u') {
							handle = lk.findStaticGetter(declaringCls, name, fieldType);
						} else {
							handle = lk.findStaticSetter(declaringCls, name, fieldType);
						}
					}
				}
			} else {
				mtd = resolveMethod(key);
				final Class declaringCls = mtd.getDeclaringClass();
				final String name = mtd.getName();
				final MethodType mtype = MethodType.methodType(mtd.getReturnType(),
						mtd.getParameterTypes());
				if (ch == 'n') {
					handle = lk.findVirtual(declaringCls, name, mtype);
				} else {
					if (ch == 'W') {
						handle = lk.findStatic(declaringCls, name, mtype);
					} else {
						// findSpecial binds to this exact implementation rather than dispatching
						// virtually, and the lookup must have private access to its own class.
						handle = lk.findSpecial(declaringCls, name, mtype, lk.lookupClass());
					}
				}
			}
			// the trailing long key argument is not passed on to the target
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1,
					new Class[] { long.class });
			return handle;
		} catch (Exception ex) {
			// The error text records the exception class, the member resolved so far (or " null
			// "), and the original message.
			final StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ")
					.append((fld != null) ? fld.toString()
							: ((mtd != null) ? mtd.toString() : " null "))
					.append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static Object invokeLinked(final MethodHandles.Lookup lk, final MutableCallSite site, final String directive, final MethodType type, final Object[] args) {
		try {
			// The last argument must be a boxed Long key; any other value causes a
			// ClassCastException, which is rethrown unchanged.
			long key = ((Long)args[args.length - 1]).longValue();
			final MethodHandle handle = makeHandle(lk, site, directive, type, key);
			// Installing the linked handle as the target means later calls through this site skip
			// linking and call the member directly.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			final MethodHandle collector = handle
					.asSpreader(Object[].class, args.length);
			final Object res = collector.invoke(args);
			return res;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lk, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		// The initial target gathers every call argument into an Object[] and prepends lookup,
		// site, name and type, so the first call reaches invokeLinked with everything it needs to
		// link.
		final MethodHandle bootstrap = invokeLinkedHandle();
		try {
			final MethodHandle target = MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(bootstrap.asCollector(Object[].class, type.parameterCount()),
							0, new Object[] { lk, site, name, type }),
					type);
			site.setTarget(target);
		} catch (Exception ex) {
			throw new RuntimeException(
					new StringBuilder().append("").append(" : ").append(name).append(" : ")
							.append(type.toString()).toString(),
					ex);
		}
		return site;
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable ex) throws T {
		// The generic cast is erased, so checked exceptions pass through without being declared;
		// the RuntimeException return type lets callers write throw rethrow(ex).
		throw (T)ex;
	}

	private static int readKey(final long rawKey) {
		// Slot 0 caches the call site; on a race, keep keeps only the first stored cell, so all
		// callers share one site.
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				final MethodHandle bs = bootstrapHandle();
				final CallSite site = (CallSite)LinkageCell.site(bs,
						MethodHandles.lookup(), "", keyType());
				cell = LinkageCell.keep(0, site, null);
			} catch (LinkageError linkageError) {
				// A linking failure is stored as well, so every later call throws the same
				// LinkageError through get() and does not retry.
				cell = LinkageCell.keep(0, null, linkageError);
			}
		}
		final CallSite site = (CallSite)cell.get();
		try {
			final MethodHandle target = (MethodHandle)site.getTarget();
			// invokeExact needs the exact type (long)int from keyType; the cast to int is part of
			// that type.
			return(int) target.invokeExact(rawKey);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				// Slot 1 holds the static bootstrap method of Strings, looked up with the standard
				// call-site bootstrap signature, which the other slots use to create their sites.
				final MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class,
						"bootstrap", bootstrapCallSiteType());
				cell = LinkageCell.keep(1, handle, null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// A reflective failure is turned into the matching LinkageError, so get() throws
				// an unchecked error.
				cell = LinkageCell.keep(1, null,
						LinkageCell.failure(reflectiveOperationException));
			} catch (LinkageError le2) {
				cell = LinkageCell.keep(1, null, le2);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapCallSiteType() {
		final Class[] params = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType keyType() {
		final Class[] params = { long.class };
		return MethodType.methodType(int.class, params);
	}

	private static byte[] readResource(final String path, final long rawKey) {
		// Slot 2 has its own call site of type (String, long)byte[], which loadSprite uses to
		// fetch icon bytes.
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				final MethodHandle bs = bootstrapHandle();
				final CallSite site = (CallSite)LinkageCell.site(bs,
						MethodHandles.lookup(), "", resourceType());
				cell = LinkageCell.keep(2, site, null);
			} catch (LinkageError linkageError) {
				cell = LinkageCell.keep(2, null, linkageError);
			}
		}
		final CallSite site = (CallSite)cell.get();
		try {
			final MethodHandle target = (MethodHandle)site.getTarget();
			return(byte[]) target.invokeExact(path,
					rawKey);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType resourceType() {
		final Class[] params = { String.class, long.class };
		return MethodType.methodType(byte[].class, params);
	}

	private static String decodeString(final int index, final long rawKey) {
		// Slot 3 links a site of type (int, long)String, which is used to get the fallback icon
		// name.
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				final MethodHandle bs = bootstrapHandle();
				final CallSite site = (CallSite)LinkageCell.site(bs,
						MethodHandles.lookup(), "", decodeStringType());
				cell = LinkageCell.keep(3, site, null);
			} catch (LinkageError linkageError) {
				cell = LinkageCell.keep(3, null, linkageError);
			}
		}
		final CallSite site = (CallSite)cell.get();
		try {
			final MethodHandle target = (MethodHandle)site.getTarget();
			return(String) target.invokeExact(index, rawKey);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodType decodeStringType() {
		final Class[] params = { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	private static int readKeyChecked(final long rawKey) {
		// Slot 4 shares keyType with readKey but gets a separate call site, so the two are linked
		// and cached on their own.
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				final MethodHandle bs = bootstrapHandle();
				final CallSite site = (CallSite)LinkageCell.site(bs,
						MethodHandles.lookup(), "", keyType());
				cell = LinkageCell.keep(4, site, null);
			} catch (LinkageError linkageError) {
				cell = LinkageCell.keep(4, null, linkageError);
			}
		}
		final CallSite site = (CallSite)cell.get();
		try {
			final MethodHandle target = (MethodHandle)site.getTarget();
			return(int) target.invokeExact(rawKey);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static byte[] checkResource(final String path, final long rawKey) {
		// Slot 5 is a separate site with the resource signature, which hasIcon uses to check
		// whether an icon exists.
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				final MethodHandle bs = bootstrapHandle();
				final CallSite site = (CallSite)LinkageCell.site(bs,
						MethodHandles.lookup(), "", resourceType());
				cell = LinkageCell.keep(5, site, null);
			} catch (LinkageError linkageError) {
				cell = LinkageCell.keep(5, null, linkageError);
			}
		}
		final CallSite site = (CallSite)cell.get();
		try {
			final MethodHandle target = (MethodHandle)site.getTarget();
			return(byte[]) target.invokeExact(path,
					rawKey);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	private static MethodHandle invokeLinkedHandle() {
		// Slot 6 caches the handle that bootstrapCallSite installs as each new site's first
		// target.
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				final MethodHandle handle = MethodHandles.lookup().findStatic(IconRenderer.class,
						"", invokeLinkedType());
				cell = LinkageCell.keep(6, handle, null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				cell = LinkageCell.keep(6, null,
						LinkageCell.failure(reflectiveOperationException));
			} catch (LinkageError le) {
				cell = LinkageCell.keep(6, null, le);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType invokeLinkedType() {
		// This type matches the parameters of invokeLinked: lookup, site, directive, site type and
		// the collected argument array.
		final Class[] params = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	// lazily linked call sites and handles, stored once per slot
	private static final class LinkageCell
	{
		/**
		 * One slot per lazily linked item, indices 0 to 6; each slot is written at most once, by
		 * keep.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(
				7);
		final Object value;
		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(final int index, final Object value, final LinkageError error) {
			// compareAndSet only succeeds while the slot is empty, and reading the slot back
			// returns whichever cell won.
			cells.compareAndSet(index, null, new LinkageCell(value, error));
			return cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				// A stored failure is thrown again on every access instead of returning a value.
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// The returned site must have exactly the type that was requested as the third
				// argument; otherwise the call is rejected.
				if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters; its result
				// goes through an identity handle of the class passed third, which checks and
				// casts it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e) {
			// A LinkageError cause is returned directly; otherwise the error type follows the
			// exception type, the later checks override the earlier ones, and the cause is kept.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				le = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(e.getMessage());
			}
			le.initCause((e.getCause() == null) ? e : e.getCause());
			return le;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			// Like rethrow: erasure lets any Throwable, checked or not, propagate from the
			// caller's throw statement.
			throw (T)t;
		}
	}
}
