package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PlayerNameTags extends Module3 {
	private BooleanSetting filterEnabled = BooleanSetting.createWithNote(
		this,
		lookupString0(690, 348289431582808L),
		false,
		lookupString1(691, 348289431582808L)
	);
	private BooleanSetting scaleWithDistance = BooleanSetting.createWithNote(
		this,
		lookupString2(692, 348289431582808L),
		true,
		lookupString3(693, 348289431582808L)
	);
	private SettingGroup entityFilter = SettingGroup.create(
		this,
		lookupString4(694, 348289431582808L),
		lookupString5(695, 348289431582808L),
		SettingGroup.GREEN,
		Collections.emptyList()
	);
	private DoubleSetting scale = DoubleSetting.create(
		this,
		lookupString6(696, 348289431582808L),
		lookupString7(697, 348289431582808L),
		"",
		0.1,
		1.0,
		1.5,
		0.1
	);
	private Color backgroundColor = new Color(20, 20, 20, 64);

	public PlayerNameTags() {
		super(Strings.get(688), 48779, Category.RENDER, Strings.get(689));

		this.filterEnabled.addChildren(new ConfigEntry[]{this.entityFilter});
		this.addSettings(new ConfigEntry[]{this.scaleWithDistance, this.scale, this.filterEnabled, this.entityFilter});
	}

	public void onRender(RenderEvent event) {
		if (GameClient.getWorld().isEmpty()) {
			return;
		} else {
			double playerX = GameClient.getCamera().getX();
			double playerY = GameClient.getCamera().getY();
			double playerZ = GameClient.getCamera().getZ();
			EntityPhysicsHandle localPlayer = GameClient.getPlayer();

			for (Object item : GameClient.getWorld().getLoadedEntities()) {
				PropertyHandle handle = new PropertyHandle(item);
				if (handle.isInstance(EntityKinds.ITEM)) {
					PropertyHandle namespace = new PropertyHandle(handle);
					if (this.filterEnabled.getValue() && !this.entityFilter.handleKey(namespace.getHeldItem())) {
						continue;
					}

					double x = namespace.getPrevX() + (namespace.getX() - namespace.getPrevX()) * (double)event.getTicks() - playerX;
					double y = namespace.getPrevY() + (namespace.getY() - namespace.getPrevY()) * (double)event.getTicks() - playerY;
					double z = namespace.getPrevZ() + (namespace.getZ() - namespace.getPrevZ()) * (double)event.getTicks() - playerZ;
					GL11.glPushMatrix();
					this.renderNameTag(localPlayer, namespace, x, y, z);
					GL11.glPopMatrix();
				}
			}
		}
	}

	private void renderNameTag(EntityPhysicsHandle localPlayer, PropertyHandle item, double x, double y, double z) {
		ItemStack itemStack = item.getHeldItem();
		String itemName = itemStack.getName();
		FontRenderer fontRenderer = GameClient.getFontRenderer();
		GameClient.getRenderer().setLineWidth(1.0);
		int color = 16777215;
		Color bgColor = this.backgroundColor;
		if (itemStack.getMaxCount() > 1 && itemStack.getCount() > 1) {
			itemName = itemName + TextParts.SEPARATOR + lookupString8(698, 348289431582808L) + itemStack.getCount();
		}

		float scale = (float)(0.03333335 * this.scale.getValue());
		if (this.scaleWithDistance.getValue()) {
			float distance = localPlayer.distanceTo(item);
			distance /= 5.0F;
			if (distance <= 2.0F) {
				distance = 2.0F;
			}

			scale = (float)(0.01666666753590107 * ((double)distance * this.scale.getValue()));
		}

		GL11.glPushMatrix();
		GlState.push();
		GL11.glTranslated(x + 0.0, y + (double)item.getHeight() + 0.5, z);
		GL11.glNormal3f(0.0F, 1.0F, 0.0F);
		if (GameClient.getSettings().getPerspective() == 2) {
			GL11.glRotatef(-GameClient.getCamera().getYaw(), 0.0F, 1.0F, 0.0F);
			GL11.glRotatef(GameClient.getCamera().getPitch(), -1.0F, 0.0F, 0.0F);
		} else {
			GL11.glRotatef(-GameClient.getCamera().getYaw(), 0.0F, 1.0F, 0.0F);
			GL11.glRotatef(GameClient.getCamera().getPitch(), 1.0F, 0.0F, 0.0F);
		}

		GL11.glScalef(-scale, -scale, scale);
		RenderStateHelper.begin();
		RenderStateHelper.setDepthMask(false);
		RenderStateHelper.disableDepth();
		RenderStateHelper.pushAttributes();
		RenderStateHelper.setBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
		int width = fontRenderer.getStringWidth(itemName) / 2;
		int height = -(fontRenderer.getStringHeight(itemName) - 1);
		RenderStateHelper.begin();
		RectRenderer.drawRect((double)(-width - 2), (double)height, (double)(width + 2), 2.0, bgColor);
		RenderStateHelper.disableTexture();
		GL11.glColor3f(1.0F, 1.0F, 1.0F);
		fontRenderer.drawString(itemName, -width, height + 2, color);
		RenderStateHelper.popAttributes();
		RenderStateHelper.enableTexture();
		RenderStateHelper.setDepthMask(true);
		RenderStateHelper.enableDepth();
		RenderStateHelper.setColor(1.0F, 1.0F, 1.0F, 1.0F);
		GlState.pop();
		GL11.glPopMatrix();
		GameClient.getRenderer().restoreLineWidth(1.0);
	}

	private static final Object[] valueCache = new Object[5];
	private static final String[] stringCache = new String[5];

	// Decodes the table entry selected by the upper bits of the id and caches the result.
	private static int resolveString(long id) {
		int index = (int) (id >>> 46);

		if (stringCache[index] != null)
			return index;

		Object o = valueCache[index];
		if (!(o instanceof String))
			return index;

		int shift;

		switch ((int) ((id >>> 42) & 0x3F)) {
		case 0:
			shift = 22;
			break;
		case 1:
			shift = 24;
			break;
		case 2:
			shift = 61;
			break;
		case 3:
			shift = 33;
			break;
		case 4:
			shift = 23;
			break;
		case 5:
			shift = 59;
			break;
		case 6:
			shift = 43;
			break;
		case 7:
			shift = 21;
			break;
		case 8:
			shift = 10;
			break;
		case 9:
			shift = 49;
			break;
		case 10:
			shift = 5;
			break;
		case 11:
			shift = 3;
			break;
		case 12:
			shift = 44;
			break;
		case 13:
			shift = 14;
			break;
		case 14:
			shift = 56;
			break;
		case 15:
			shift = 57;
			break;
		case 16:
			shift = 54;
			break;
		case 17:
			shift = 17;
			break;
		case 18:
			shift = 51;
			break;
		case 19:
			shift = 11;
			break;
		case 20:
			shift = 30;
			break;
		case 21:
			shift = 29;
			break;
		case 22:
			shift = 37;
			break;
		case 23:
			shift = 35;
			break;
		case 24:
			shift = 47;
			break;
		case 25:
			shift = 4;
			break;
		case 26:
			shift = 60;
			break;
		case 27:
			shift = 52;
			break;
		case 28:
			shift = 46;
			break;
		case 29:
			shift = 9;
			break;
		case 30:
			shift = 27;
			break;
		case 31:
			shift = 2;
			break;
		case 32:
			shift = 38;
			break;
		case 33:
			shift = 15;
			break;
		case 34:
			shift = 13;
			break;
		case 35:
			shift = 41;
			break;
		case 36:
			shift = 36;
			break;
		case 37:
			shift = 12;
			break;
		case 38:
			shift = 28;
			break;
		case 39:
			shift = 55;
			break;
		case 40:
			shift = 8;
			break;
		case 41:
			shift = 20;
			break;
		case 42:
			shift = 16;
			break;
		case 43:
			shift = 62;
			break;
		case 44:
			shift = 50;
			break;
		case 45:
			shift = 39;
			break;
		case 46:
			shift = 32;
			break;
		case 47:
			shift = 18;
			break;
		case 48:
			shift = 45;
			break;
		case 49:
			shift = 63;
			break;
		case 50:
			shift = 7;
			break;
		case 51:
			shift = 0;
			break;
		case 52:
			shift = 1;
			break;
		case 53:
			shift = 31;
			break;
		case 54:
			shift = 26;
			break;
		case 55:
			shift = 58;
			break;
		case 56:
			shift = 42;
			break;
		case 57:
			shift = 53;
			break;
		case 58:
			shift = 6;
			break;
		case 59:
			shift = 48;
			break;
		case 60:
			shift = 25;
			break;
		case 61:
			shift = 34;
			break;
		case 62:
			shift = 40;
			break;

		default:
			shift = 19;
		}

		int offset = shift;

		int[] array = new int[6];
		for (int i = 0; i < array.length; i++) {
			int shift2 = 7 * (array.length - 1 - i);
			int key = (int) ((id >>> shift2) & 0x7FL);
			key -= offset;
			if (key < 0)
				key += 0x80;
			array[i] = key;
		}

		char[] chars = ((String) o).toCharArray();

		for (int i = 0; i < chars.length; i++) {
			int key = array[i % array.length];
			if (key == 0)
				break;

			chars[i] ^= key;
		}

		stringCache[index] = new String(chars);

		return index;
	}

	private static void initTables() {
		Object[] values = valueCache;
		values[0] = "";
		values[1] = Integer.TYPE;
		String[] strings = stringCache;
		strings[1] = "java/lang/Integer";
		values[2] = "";
		values[3] = "";
		values[4] = "";
	}

	private static Class resolveClass(long id) {
		Class replacement = null;

		int index = resolveString(id);
		Object o = valueCache[index];
		try {
			if (o instanceof String) {
				replacement = Class.forName(stringCache[index]);
				valueCache[index] = replacement;
				return replacement;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return (Class) o;
	}

	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		for (Field field : fields) {
			if (!field.getName().equals(name))
				continue;
			if (field.getType() != type)
				continue;
			return field;
		}

		return null;
	}

	private static Field findField(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null)
			return field;

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findField(interfaces[i], name, type);
				if (field != null)
					return field;
			}
		}

		return null;
	}

	private static Field resolveField(long id) {
		int index = resolveString(id);
		Object o = valueCache[index];
		if (o instanceof String) {
			String s = stringCache[index];

			int ownerEnd = s.indexOf('\u0008');
			long ownerId = Long.parseLong(s.substring(0, ownerEnd), 36);
			Class owner = resolveClass(ownerId);

			int nameEnd = s.indexOf('\u0008', ownerEnd + 1);
			String name = s.substring(ownerEnd + 1, nameEnd);
			long typeId = Long.parseLong(s.substring(nameEnd + 1), 36);
			Class type = resolveClass(typeId);

			Class currentOwner = owner;
			while (true) {
				Field field = findDeclaredField(currentOwner, name, type);
				if (field != null) {
					valueCache[index] = field;
					return field;
				}

				Class[] interfaces = currentOwner.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findField(interfaces[i], name, type);
						if (field != null) {
							valueCache[index] = field;
							return field;
						}
					}
				}

				if (currentOwner.getName().equals("java.lang.Object")) {
					break;
				}

				currentOwner = currentOwner.getSuperclass();
				if (currentOwner == null) {
					currentOwner = resolveClass(259496942803378L);
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
					.append(name);
			throw new RuntimeException(sb.toString());
		}

		return (Field) o;
	}

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int nParams, Class[] params) {
		Method[] methods = owner.getDeclaredMethods();
		candidates:
		for (Method method : methods) {
			if (!method.getName().equals(name))
				continue;
			if (method.getReturnType() != returnType)
				continue;
			Class[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != nParams)
				continue;
			for (int i = 0; i < nParams; i++) {
				if (parameterTypes[i] != params[i])
					continue candidates;
			}

			return method;
		}

		return null;
	}

	private static Method findMethod(Class owner, String name, Class returnType, int nParams, Class[] params) {
		Method method = findDeclaredMethod(owner, name, returnType, nParams, params);
		if (method != null)
			return method;

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethod(interfaces[i], name, returnType, nParams, params);
				if (method != null)
					return method;
			}
		}

		return null;
	}

	private static Method resolveMethod(long id) {
		int index = resolveString(id);
		Object o = valueCache[index];
		if (o instanceof String) {
			String s = stringCache[index];

			int ownerEnd = s.indexOf('\u0008');
			long ownerId = Long.parseLong(s.substring(0, ownerEnd), 36);
			Class owner = resolveClass(ownerId);

			int nameEnd = s.indexOf('\u0008', ownerEnd + 1);
			String name = s.substring(ownerEnd + 1, nameEnd);

			// Counts the type ids after the name; the last one is the return type.
			int n = -1;
			int cursor = nameEnd;
			do {
				n++;
				cursor++;
			} while ((cursor = s.indexOf('\u0008', cursor)) > -1);

			Class returnType = null;
			Class[] params = new Class[n - 1];
			int start = nameEnd + 1;
			for (int i = 0; i < n; i++) {
				int end = s.indexOf('\u0008', start);
				long returnTypeId = Long.parseLong(s.substring(start, end), 36);
				returnType = resolveClass(returnTypeId);
				if (i < params.length)
					params[i] = returnType;
				start = end + 1;
			}

			Class currentOwner = owner;
			while (true) {
				Method method = findDeclaredMethod(currentOwner, name, returnType, params.length, params);
				if (method != null) {
					valueCache[index] = method;
					return method;
				}

				if (currentOwner.getName().equals("java.lang.Object")) {
					break;
				}

				currentOwner = currentOwner.getSuperclass();
				if (currentOwner == null) {
					currentOwner = resolveClass(259496942803378L);
					continue;
				}
			}

			currentOwner = owner;
			while (true) {
				Class[] interfaces = currentOwner.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethod(interfaces[i], name, returnType, params.length, params);
						if (method != null) {
							valueCache[index] = method;
							return method;
						}
					}
				}

				if (currentOwner.getName().equals("java.lang.Object")) {
					break;
				}

				currentOwner = currentOwner.getSuperclass();
				if (currentOwner == null) {
					currentOwner = resolveClass(259496942803378L);
				}
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
					.append(' ').append(name).append('(');
			for (int i = 0; i < params.length; i++) {
				sb.append(params[i].getName());
				if (i + 1 < params.length)
					sb.append(", ");
			}

			sb.append(')');
			throw new RuntimeException(sb.toString());
		}

		return (Method) o;
	}

	static {
		initTables();
	}

	// The first character of the key selects the access kind: \u00fc, \u00d5, \u00fd and \u00f4 are
	// field getter, setter, static getter and static setter; 'p' is virtual, 'd' static, anything else special.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type, long id) {
		char kind = key.charAt(0);

		MethodHandle target = null;
		Field field = null;
		Method method = null;
		try {
			boolean bCond = false;
			if (kind == '\u00fc' || kind == '\u00d5') {
				bCond = true;
			} else if (kind == '\u00fd' || kind == '\u00f4') {
				bCond = true;
			}

			if (!bCond) {
				method = resolveMethod(id);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'p') {
					target = lookup.findVirtual(owner, name, mt);
				} else if (kind == 'd') {
					target = lookup.findStatic(owner, name, mt);
				} else {
					target = lookup.findSpecial(owner, name, mt, lookup.lookupClass());
				}
			} else {
				field = resolveField(id);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class type2 = field.getType();
				if (kind == '\u00fc') {
					target = lookup.findGetter(owner, name, type2);
				} else if (kind == '\u00d5') {
					target = lookup.findSetter(owner, name, type2);
				} else if (kind == '\u00fd') {
					target = lookup.findStaticGetter(owner, name, type2);
				} else {
					target = lookup.findStaticSetter(owner, name, type2);
				}
			}

			target = MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString()
					: (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}

		return target;
	}

	// Links the call site to the resolved member on first use, then performs the call.
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String key, MethodType type,
			Object[] params) {
		try {
			long id = ((Long) params[params.length - 1]).longValue();
			MethodHandle target = createHandle(lookup, callSite, key, type, id);

			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));

			MethodHandle invoker = target.asSpreader(Object[].class, params.length);

			return invoker.invoke(params);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String key, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		MethodHandle target = null;
		try {
			target = invokeHandle().asCollector(Object[].class, type.parameterCount());

			target = MethodHandles.insertArguments(target, 0, lookup, callSite, key, type);
			target = MethodHandles.explicitCastArguments(target, type);
			callSite.setTarget(target);
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(" : " + key + " : " + type.toString(), e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

	private static String lookupString0(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(0, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(0, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);

		if (linked == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
					Strings.class,
					"bootstrap",
					bootstrapType()
				);
				linked = CallSiteLinkage.keep(1, handle, null);
			} catch (java.lang.ReflectiveOperationException e) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(1, null, e);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes_ = new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
		};
		MethodType methodType = MethodType.methodType(CallSite.class, parameterTypes_);
		return methodType;
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameterTypes_ = new Class<?>[] {
			Integer.TYPE,
			Long.TYPE,
		};
		MethodType methodType = MethodType.methodType(String.class, parameterTypes_);
		return methodType;
	}

	private static String lookupString1(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(2, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(2, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString2(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(3, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(3, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString3(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(4, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(4, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString4(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(5, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(5, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString5(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(6, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(6, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString6(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(7, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(7, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString7(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(8, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(8, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static String lookupString8(int index, long id) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);

		if (linked == null) {
			try {
				Object callSite = CallSiteLinkage.site(
					bootstrapHandle(),
					MethodHandles.lookup(),
					"",
					stringSiteType()
				);
				linked = CallSiteLinkage.keep(9, callSite, null);
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(9, null, e);
			}
		}

		try {
			CallSite callSite = (CallSite) linked.get();
			return (String) callSite.getTarget().invokeExact(index, id);
		} catch (Throwable e) {
			throw CallSiteLinkage.pass(e);
		}
	}

	private static MethodHandle invokeHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);

		if (linked == null) {
			try {
				MethodHandle handle = MethodHandles.lookup().findStatic(
					PlayerNameTags.class,
					"",
					invokeSiteType()
				);
				linked = CallSiteLinkage.keep(10, handle, null);
			} catch (java.lang.ReflectiveOperationException e) {
				linked = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(e));
			} catch (LinkageError e) {
				linked = CallSiteLinkage.keep(10, null, e);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType invokeSiteType() {
		Class<?>[] parameterTypes_ = new Class<?>[] {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class,
		};
		MethodType methodType = MethodType.methodType(Object.class, parameterTypes_);
		return methodType;
	}

	// Lazily linked values, each cell holding either the linked value or the error raised while linking it.
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object r = bootstrap.invokeWithArguments(args);
				if (!(r instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) r).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return r;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
					.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(java.lang.ReflectiveOperationException e) {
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

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			@SuppressWarnings("unchecked")
			T typedThrowable = (T) throwable;
			throw typedThrowable;
		}
	}

}
