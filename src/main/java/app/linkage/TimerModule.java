package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TimerModule extends Module3 {

	private Strategy idleState = new Strategy(decodeText0(1265, 344725837577175L), new BotMovement(this, decodeText1(1266, 344725837577175L)));
	private Strategy brakeState = new Strategy(decodeText2(1267, 344725837577175L), new JumpBoost(this, decodeText3(1268, 344725837577175L)));
	private Strategy cruiseState = new Strategy(decodeText4(1269, 344725837577175L), new FallBehavior(this, decodeText5(1270, 344725837577175L)));
	private Strategy chaseState = new Strategy(decodeText6(1271, 344725837577175L), new JumpBehavior(this, decodeText7(1272, 344725837577175L)));
	private ValueSetting stateMachine = ValueSetting.create(this, decodeText8(1273, 344725837577175L), decodeText9(1274, 344725837577175L), this.idleState,
		new ModeOption[]{this.idleState, this.brakeState, this.cruiseState, this.chaseState});
	public double scale;
	public double distanceTravelled;
	public int mode;

	public TimerModule() {
		super(Strings.get(1263), 49630, Category.GAMEPLAY, Strings.get(1264));
		this.stateMachine.getListeners().add(new ModeChangeListener(this));
		this.addSettings(new ConfigEntry[]{this.stateMachine});
	}

	@Override
	public boolean isActive() {
		return true;
	}

	public void setMode(int v) {
		this.mode = v;
	}

	public double computeSpeed() {
		double scaleV = 0.2873;
		if (GameClient.getPlayer().hasEffect(Potions.speed())) {
			scaleV *= 1.0D + 0.2D * (double) (GameClient.getPlayer().getEffect(Potions.speed()).level() + 1);
		}

		return scaleV;
	}

	@Override
	public void onEnable() {
		App.instance.getChat().register(this);
		this.scale = this.computeSpeed();
		this.distanceTravelled = 0.0D;
		this.mode = 2;
		if (this.stateMachine.getValue() == this.idleState) {
			this.idleState.getImpl().onActivate();
		}

	}

	public void handleInput(PositionEvent input) {
		if (input.isValid()) {
			if (this.stateMachine.getValue() == this.idleState) {
				this.idleState.getImpl().handleInput(input);
			} else if (this.stateMachine.getValue() == this.cruiseState) {
				this.cruiseState.getImpl().handleInput(input);
			} else if (this.stateMachine.getValue() == this.chaseState) {
				this.chaseState.getImpl().handleInput(input);
			} else if (this.stateMachine.getValue() == this.brakeState) {
				this.brakeState.getImpl().handleInput(input);
			}
		}
	}

	public void onEvent(TickEvent e) {
		setMode(stateMachine.getValue().getIndex());

		if (e.getType() == EventType.TICK) {
			EntityPhysicsHandle player = GameClient.getPlayer();
			if (this.stateMachine.getValue() == this.chaseState) {
				this.chaseState.getImpl().onEvent(e);
			}

			double dx = player.getX() - player.getPrevX();
			double dz = player.getZ() - player.getPrevZ();
			this.distanceTravelled = Math.sqrt(dx * dx + dz * dz);
		}
	}

	public void applyMotion(PositionEvent input, double scale, EntityPhysicsHandle player) {
		double dx = player.getBody().getDx();
		double dz = player.getBody().getDz();
		float yaw = player.getYaw();
		if (dx == 0.0D && dz == 0.0D) {
			input.setX(0.0D);
			input.setZ(0.0D);
		} else if (dx == 0.0D) {
			// sideways input only: used as is
		} else if (dx != 0.0D && dz != 0.0D) {
			if (dz > 0.0D) {
				yaw += dx > 0.0D ? -45.0F : 45.0F;
				dz = 0.0D;
			} else {
				yaw += dx > 0.0D ? 45.0F : -45.0F;
				dz = 0.0D;
			}

			if (dx > 0.0D) {
				dx = 1.0D;
			} else {
				dx = -1.0D;
			}
		} else if (dx > 0.0D) {
			dx = 1.0D;
		} else {
			dx = -1.0D;
		}

		double cosine = Math.cos(Math.toRadians(yaw + 90.0F));
		double sine = Math.sin(Math.toRadians(yaw + 90.0F));
		input.setX(dx * scale * cosine + dz * scale * sine);
		input.setZ(dx * scale * sine - dz * scale * cosine);
	}

	static ValueSetting getStateMachine(TimerModule module) {
		return module.stateMachine;
	}

	private static String loadStatus;

	public static void setLoadStatus(String s) {
		loadStatus = s;
	}

	public static String getLoadStatus() {
		return loadStatus;
	}

	private static final Object[] constantCache;
	private static final String[] stringCache;

	// Decodes the constant at the key's index into stringCache once and returns that index.
	private static int lookupString(long key) {
		int index = (int) (key >>> 46);
		if (stringCache[index] != null) return index;
		Object constant = constantCache[index];
		if (!(constant instanceof String)) return index;
		int baseChar;
		switch ((int) ((key >>> 42) & 63)) {
			case 0:
				baseChar = 32;
				break;
			case 1:
				baseChar = 28;
				break;
			case 2:
				baseChar = 61;
				break;
			case 3:
				baseChar = 0;
				break;
			case 4:
				baseChar = 23;
				break;
			case 5:
				baseChar = 34;
				break;
			case 6:
				baseChar = 43;
				break;
			case 7:
				baseChar = 2;
				break;
			case 8:
				baseChar = 21;
				break;
			case 9:
				baseChar = 10;
				break;
			case 10:
				baseChar = 58;
				break;
			case 11:
				baseChar = 6;
				break;
			case 12:
				baseChar = 31;
				break;
			case 13:
				baseChar = 49;
				break;
			case 14:
				baseChar = 44;
				break;
			case 15:
				baseChar = 52;
				break;
			case 16:
				baseChar = 15;
				break;
			case 17:
				baseChar = 25;
				break;
			case 18:
				baseChar = 7;
				break;
			case 19:
				baseChar = 1;
				break;
			case 20:
				baseChar = 51;
				break;
			case 21:
				baseChar = 14;
				break;
			case 22:
				baseChar = 63;
				break;
			case 23:
				baseChar = 46;
				break;
			case 24:
				baseChar = 41;
				break;
			case 25:
				baseChar = 9;
				break;
			case 26:
				baseChar = 4;
				break;
			case 27:
				baseChar = 13;
				break;
			case 28:
				baseChar = 55;
				break;
			case 29:
				baseChar = 19;
				break;
			case 30:
				baseChar = 18;
				break;
			case 31:
				baseChar = 3;
				break;
			case 32:
				baseChar = 16;
				break;
			case 33:
				baseChar = 22;
				break;
			case 34:
				baseChar = 48;
				break;
			case 35:
				baseChar = 45;
				break;
			case 36:
				baseChar = 62;
				break;
			case 37:
				baseChar = 33;
				break;
			case 38:
				baseChar = 57;
				break;
			case 39:
				baseChar = 27;
				break;
			case 40:
				baseChar = 30;
				break;
			case 41:
				baseChar = 5;
				break;
			case 42:
				baseChar = 56;
				break;
			case 43:
				baseChar = 54;
				break;
			case 44:
				baseChar = 40;
				break;
			case 45:
				baseChar = 29;
				break;
			case 46:
				baseChar = 17;
				break;
			case 47:
				baseChar = 11;
				break;
			case 48:
				baseChar = 38;
				break;
			case 49:
				baseChar = 50;
				break;
			case 50:
				baseChar = 53;
				break;
			case 51:
				baseChar = 24;
				break;
			case 52:
				baseChar = 59;
				break;
			case 53:
				baseChar = 47;
				break;
			case 54:
				baseChar = 26;
				break;
			case 55:
				baseChar = 39;
				break;
			case 56:
				baseChar = 36;
				break;
			case 57:
				baseChar = 12;
				break;
			case 58:
				baseChar = 42;
				break;
			case 59:
				baseChar = 20;
				break;
			case 60:
				baseChar = 8;
				break;
			case 61:
				baseChar = 60;
				break;
			case 62:
				baseChar = 37;
				break;
			default:
				baseChar = 35;
				break;
		}
		int[] shifts = new int[6];
		for (int i = 0; i < 6; i++) {
			int s = (int) ((key >>> (7 * (5 - i))) & 127) - baseChar;
			if (s < 0) s += 128;
			shifts[i] = s;
		}
		char[] chars = ((String) constant).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int s = shifts[i % shifts.length];
			if (s == 0) break;
			chars[i] ^= s;
		}
		stringCache[index] = new String(chars);
		return index;
	}

	static {
		constantCache = new Object[5];
		stringCache = new String[5];
		initCaches();
		if (getLoadStatus() == null) {
			setLoadStatus("");
		}
	}

	private static void initCaches() {
		constantCache[0] = "";
		constantCache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		constantCache[2] = "";
		constantCache[3] = "";
		constantCache[4] = "";
	}

	private static Class resolveClass(long key) {
		int index = lookupString(key);
		Object constant = constantCache[index];
		try {
			if (constant instanceof String) {
				Class resolvedClass = Class.forName(stringCache[index]);
				constantCache[index] = resolvedClass;
				return resolvedClass;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) constant;
	}

	private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name) && fields[i].getType() == fieldType)
				return fields[i];
		}
		return null;
	}

	private static Field findFieldDeep(Class clazz, String name, Class fieldType) {
		Field field = findDeclaredField(clazz, name, fieldType);
		if (field == null) {
			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					field = findFieldDeep(interfaces[i], name, fieldType);
					if (field != null) return field;
				}
			}
			return null;
		}
		return field;
	}

	private static Field resolveField(long key) {
		int index = lookupString(key);
		Object constant = constantCache[index];
		if (constant instanceof String) {
			String str = stringCache[index];
			int start = str.indexOf('\b') + 1;
			int end = str.indexOf('\b', start);
			Class owner = resolveClass(Long.parseLong(str.substring(0, start - 1), 36));
			String name = str.substring(start, end);
			start = end + 1;
			Class fieldType = resolveClass(Long.parseLong(str.substring(start), 36));
			Class clazz = owner;
			while (true) {
				Field field = findDeclaredField(clazz, name, fieldType);
				if (field != null) {
					constantCache[index] = field;
					return field;
				}
				Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						field = findFieldDeep(interfaces[i], name, fieldType);
						if (field != null) {
							constantCache[index] = field;
							return field;
						}
					}
				}
				if (clazz.getName().equals("java." + "lang" + ".Object")) {
					StringBuffer errorMsg = new StringBuffer();
					errorMsg.append("NoSuchFieldException" + " " + "in" + " ");
					errorMsg.append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
					throw new RuntimeException(errorMsg.toString());
				}
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					clazz = resolveClass(274523795404532L);
				}
			}
		}
		return (Field) constant;
	}

	private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
				Class[] candidateParams = methods[i].getParameterTypes();
				if (candidateParams.length == paramCount) {
					boolean match = true;
					for (int p = 0; p < paramCount; p++) {
						if (candidateParams[p] != paramTypes[p]) {
							match = false;
							break;
						}
					}
					if (match) return methods[i];
				}
			}
		}
		return null;
	}

	private static Method findMethodDeep(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
		if (method == null) {
			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					method = findMethodDeep(interfaces[i], name, returnType, paramCount, paramTypes);
					if (method != null) return method;
				}
			}
			return null;
		}
		return method;
	}

	private static Method resolveMethod(long key) {
		int index = lookupString(key);
		Object constant = constantCache[index];
		if (constant instanceof String) {
			String str = stringCache[index];
			int start = str.indexOf('\b') + 1;
			int end = str.indexOf('\b', start);
			Class owner = resolveClass(Long.parseLong(str.substring(0, start - 1), 36));
			String name = str.substring(start, end);
			// number of type entries after the name; the last one is the return type
			int count = -1;
			int pos = end;
			do {
				count++;
				pos++;
			} while ((pos = str.indexOf('\b', pos)) > -1);
			Class[] paramTypes = new Class[count - 1];
			Class returnType = null;
			start = end + 1;
			for (int i = 0; i < count; i++) {
				end = str.indexOf('\b', start);
				returnType = resolveClass(Long.parseLong(str.substring(start, end), 36));
				if (i < paramTypes.length) paramTypes[i] = returnType;
				start = end + 1;
			}
			Method method = null;
			Class clazz = owner;
			while (true) {
				method = findDeclaredMethod(clazz, name, returnType, paramTypes.length, paramTypes);
				if (method != null) {
					constantCache[index] = method;
					return method;
				}
				if (clazz.getName().equals("java." + "lang" + ".Object")) break;
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					clazz = resolveClass(274523795404532L);
					continue;
				}
			}
			clazz = owner;
			while (true) {
				Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						method = findMethodDeep(interfaces[i], name, returnType, paramTypes.length, paramTypes);
						if (method != null) {
							constantCache[index] = method;
							return method;
						}
					}
				}
				if (clazz.getName().equals("java." + "lang" + ".Object")) break;
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					clazz = resolveClass(274523795404532L);
				}
			}
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append("NoSuchMethodException" + " " + "in" + " ");
			errorMsg.append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < paramTypes.length; i++) {
				errorMsg.append(paramTypes[i].getName());
				if (i + 1 < paramTypes.length) errorMsg.append(", ");
			}
			errorMsg.append(')');
			throw new RuntimeException(errorMsg.toString());
		}
		return (Method) constant;
	}

	// The first character of str selects field getter/setter (instance or static) or virtual/static/special call.
	private static MethodHandle makeHandle(Lookup lookup, MutableCallSite callSite, String str, MethodType methodType, long key) {
		Field field = null;
		Method method = null;
		char callType = str.charAt(0);

		try {
			MethodHandle baseHandle;
			if (callType == 'm' || callType == '\u00f2' || callType == '\u00c9' || callType == '\u00cb') {
				field = resolveField(key);
				Class declClass = field.getDeclaringClass();
				String memberName = field.getName();
				Class memberType = field.getType();
				if (callType == 'm') {
					baseHandle = lookup.findGetter(declClass, memberName, memberType);
				} else if (callType == '\u00f2') {
					baseHandle = lookup.findSetter(declClass, memberName, memberType);
				} else if (callType == '\u00c9') {
					baseHandle = lookup.findStaticGetter(declClass, memberName, memberType);
				} else {
					baseHandle = lookup.findStaticSetter(declClass, memberName, memberType);
				}
			} else {
				method = resolveMethod(key);
				Class declClass = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (callType == 'V') {
					baseHandle = lookup.findVirtual(declClass, memberName, memberType);
				} else if (callType == '\u00c5') {
					baseHandle = lookup.findStatic(declClass, memberName, memberType);
				} else {
					baseHandle = lookup.findSpecial(declClass, memberName, memberType, lookup.lookupClass());
				}
			}
			return MethodHandles.dropArguments(baseHandle, methodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder errorMsg = new StringBuilder();
			errorMsg.append(e.getClass().getName()).append(" : ");
			errorMsg.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(errorMsg.toString());
		}
	}

	private static Object invokeBootstrap(Lookup lookup, MutableCallSite callSite, String type, MethodType methodType, Object[] callArgs) {
		try {
			long key = ((Long) callArgs[callArgs.length - 1]).longValue();
			MethodHandle target = makeHandle(lookup, callSite, type, methodType, key);
			callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
			return target.asSpreader(Object[].class, callArgs.length).invoke(callArgs);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static CallSite bootstrap(Lookup lookup, String type, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);

		try {
			MethodHandle bstrap = invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
			bstrap = MethodHandles.insertArguments(bstrap, 0, lookup, callSite, type, methodType);
			callSite.setTarget(MethodHandles.explicitCastArguments(bstrap, methodType));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + type + " : " + methodType.toString(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	// Each decodeText method links its own call site once (cell 0 and cells 2 to 10) and invokes it.
	private static String decodeText0(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(0);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(0, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(0, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		LinkageCache result = LinkageCache.cells.get(1);
		if (result == null) {
			try {
				result = LinkageCache.store(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap",
						bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				result = LinkageCache.store(1, null, LinkageCache.toError(e));
			} catch (LinkageError e) {
				result = LinkageCache.store(1, null, e);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] params = {Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType decodeType() {
		Class<?>[] params = {int.class, long.class};
		return MethodType.methodType(String.class, params);
	}

	private static String decodeText1(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(2);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(2, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(2, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText2(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(3);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(3, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(3, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText3(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(4);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(4, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(4, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText4(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(5);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(5, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(5, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText5(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(6);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(6, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(6, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText6(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(7);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(7, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(7, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText7(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(8);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(8, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(8, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText8(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(9);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(9, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(9, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static String decodeText9(int idx, long salt) {
		LinkageCache lc = LinkageCache.cells.get(10);
		if (lc == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				Lookup callerLookup = MethodHandles.lookup();
				MethodType type = decodeType();
				Object result = LinkageCache.link(bootstrap, callerLookup, "", type);
				lc = LinkageCache.store(10, result, null);
			} catch (LinkageError e) {
				lc = LinkageCache.store(10, null, e);
			}
		}
		try {
			CallSite cs = (CallSite) lc.get();
			return (String) cs.getTarget().invokeExact(idx, salt);
		} catch (Throwable t) {
			throw LinkageCache.sneakyThrow(t);
		}
	}

	private static MethodHandle invokeBootstrapHandle() {
		LinkageCache result = LinkageCache.cells.get(11);
		if (result == null) {
			try {
				result = LinkageCache.store(11, MethodHandles.lookup().findStatic(TimerModule.class, "",
						invokeBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				result = LinkageCache.store(11, null, LinkageCache.toError(e));
			} catch (LinkageError e) {
				result = LinkageCache.store(11, null, e);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] params = {Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, params);
	}

	private static final class LinkageCache {
		static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		LinkageCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCache store(int i, Object boot, LinkageError e) {
			cells.compareAndSet(i, null, new LinkageCache(boot, e));
			return cells.get(i);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object link(MethodHandle bootMethod, Object... args) {
			try {
				Object result = bootMethod.invokeWithArguments(args);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootMethod, Object... args) {
			try {
				if (bootMethod.type().parameterCount() < 2 || bootMethod.type().parameterType(0) != Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootMethod.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError toError(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
			throw (T) t;
		}
	}
}
