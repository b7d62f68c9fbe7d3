package app.linkage;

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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TracerOverlay extends Module3 {
	private List<ChatLine> entities = new ArrayList<>();
	private Camera camera;

	private CopyOnWriteArrayList<TracerTarget> tracers = new CopyOnWriteArrayList<>();

	private TracerLayer nearLayer;
	private TracerLayer farLayer;

	private DoubleSetting nearSetting = DoubleSetting.create(this, decodeString0(365, 327774291881424L),
			decodeString1(366, 327774291881424L), "", 1.0, 50.0, 100.0, 1.0);
	private DoubleSetting farSetting = DoubleSetting.create(this, decodeString2(367, 327774291881424L),
			decodeString3(368, 327774291881424L), decodeString4(369, 327774291881424L), 5.0,
			5.0, 5.0, 1.0);
	private BooleanSetting toggle = BooleanSetting.createWithNote(this, decodeString5(370, 327774291881424L),
			false, decodeString6(371, 327774291881424L));

	public static void setToken(String tok) {
		token = tok;
	}

	public static String getToken() {
		return token;
	}

	private static String token;

	/******************************************
	/* This code intialized the obfuscation   *
	/******************************************/
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] nameCache = new String[5];

	private static int decodeConstant(long key) {
		int index = (int) (key >>> 46);
		// if already unpacked just return it.
		if (nameCache[index] != null)
			return index;

		Object name = resolvedCache[index];
		if (!(name instanceof String))
			return index;

		int seed;
		switch ((int) ((key >>> 42) & 0x3FL)) {
		case 0:
			seed = 54;
			break;
		case 1:
			seed = 45;
			break;
		case 2:
			seed = 18;
			break;
		case 3:
			seed = 56;
			break;
		case 4:
			seed = 4;
			break;
		case 5:
			seed = 53;
			break;
		case 6:
			seed = 22;
			break;
		case 7:
			seed = 59;
			break;
		case 8:
			seed = 41;
			break;
		case 9:
			seed = 38;
			break;
		case 10:
			seed = 3;
			break;
		case 11:
			seed = 51;
			break;
		case 12:
			seed = 62;
			break;
		case 13:
			seed = 23;
			break;
		case 14:
			seed = 58;
			break;
		case 15:
			seed = 48;
			break;
		case 16:
			seed = 16;
			break;
		case 17:
			seed = 33;
			break;
		case 18:
			seed = 24;
			break;
		case 19:
			seed = 25;
			break;
		case 20:
			seed = 34;
			break;
		case 21:
			seed = 26;
			break;
		case 22:
			seed = 9;
			break;
		case 23:
			seed = 47;
			break;
		case 24:
			seed = 60;
			break;
		case 25:
			seed = 17;
			break;
		case 26:
			seed = 55;
			break;
		case 27:
			seed = 63;
			break;
		case 28:
			seed = 15;
			break;
		case 29:
			seed = 36;
			break;
		case 30:
			seed = 44;
			break;
		case 31:
			seed = 12;
			break;
		case 32:
			seed = 10;
			break;
		case 33:
			seed = 43;
			break;
		case 34:
			seed = 19;
			break;
		case 35:
			seed = 8;
			break;
		case 36:
			seed = 46;
			break;
		case 37:
			seed = 29;
			break;
		case 38:
			seed = 0;
			break;
		case 39:
			seed = 52;
			break;
		case 40:
			seed = 31;
			break;
		case 41:
			seed = 13;
			break;
		case 42:
			seed = 1;
			break;
		case 43:
			seed = 2;
			break;
		case 44:
			seed = 61;
			break;
		case 45:
			seed = 27;
			break;
		case 46:
			seed = 35;
			break;
		case 47:
			seed = 28;
			break;
		case 48:
			seed = 7;
			break;
		case 49:
			seed = 37;
			break;
		case 50:
			seed = 40;
			break;
		case 51:
			seed = 57;
			break;
		case 52:
			seed = 50;
			break;
		case 53:
			seed = 39;
			break;
		case 54:
			seed = 30;
			break;
		case 55:
			seed = 42;
			break;
		case 56:
			seed = 21;
			break;
		case 57:
			seed = 49;
			break;
		case 58:
			seed = 32;
			break;
		case 59:
			seed = 11;
			break;
		case 60:
			seed = 5;
			break;
		case 61:
			seed = 14;
			break;
		case 62:
			seed = 20;
			break;
		default:
			seed = 6;
		}

		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int k = (int) ((key >>> (7 * (5 - i))) & 0x7FL) - seed;
			if (k < 0)
				k += 128;
			keys[i] = k;
		}

		char[] chars = ((String) name).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = keys[i % keys.length];
			if (k == 0)
				break;
			chars[i] ^= k;
		}

		nameCache[index] = new String(chars);

		return index;
	}

	private static void initConstants() {
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		nameCache[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	private static Class resolveClass(long key) {
		int decodedIndex = decodeConstant(key);
		Object[] constants = resolvedCache;

		Class ret = null;
		Object currentValue = constants[decodedIndex];
		try {
			if (currentValue instanceof String) {
				ret = Class.forName(nameCache[decodedIndex]);
				resolvedCache[decodedIndex] = ret;
				return ret;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		ret = (Class) currentValue;
		return ret;
	}

	private static Field findField(Class owner, String name, Class type) {
		Field[] declaredFields = owner.getDeclaredFields();
		for (Field ret : declaredFields) {
			if (ret.getName().equals(name) && ret.getType() == type) {
				return ret;
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class owner, String name, Class type) {
		Field ret = findField(owner, name, type);
		if (ret != null) {
			return ret;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {

			for (int i = 0; i < interfaces.length; i++) {
				ret = findFieldInInterfaces(interfaces[i], name, type);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	private static Field resolveField(long key) {
		Field returnObj = null;

		int decodedIndex = decodeConstant(key);
		Object[] constants = resolvedCache;
		Object currentValue = constants[decodedIndex];

		if (currentValue instanceof String) {

			String data = nameCache[decodedIndex];
			int first = data.indexOf('\b');
			int last = 0;
			String className = data.substring(0, first);
			first++;
			last = data.indexOf('\b', first);
			Class ownerClass = resolveClass(Long.parseLong(className, 36));
			String fieldName = data.substring(first, last);
			last++;
			String fieldType = data.substring(last);

			Class fieldClass = resolveClass(Long.parseLong(fieldType, 36));
			Class classObj = ownerClass;
			Class[] interfaces;
			int ifc;

			while (true) {
				returnObj = findField(classObj, fieldName, fieldClass);
				if (returnObj != null) {
					resolvedCache[decodedIndex] = returnObj;
					break;
				}

				interfaces = classObj.getInterfaces();
				if (interfaces != null) {

					for (ifc = 0; ifc < interfaces.length; ifc++) {
						returnObj = findFieldInInterfaces(interfaces[ifc], fieldName, fieldClass);
						if (returnObj != null) {
							resolvedCache[decodedIndex] = returnObj;
							return returnObj;
						}

					}
				}
				if (classObj.getName().equals("java.lang.Object")) {
					break;
				} else {
					classObj = classObj.getSuperclass();
					if (classObj == null) {
						classObj = resolveClass(212013150212722L);
					}
				}
			}

			if (returnObj == null) {
				String exceptionDesc = "NoSuchFieldException in " + ownerClass.getName() + " " + fieldClass.getName()
						+ " " + fieldName;
				throw new RuntimeException(exceptionDesc);
			}
		} else {
			returnObj = (Field) currentValue;
		}

		return returnObj;
	}

	private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method[] declaredMethods = owner.getDeclaredMethods();
		for (Method ret : declaredMethods) {
			if (ret.getName().equals(name)) {
				if (ret.getReturnType() == returnType) {
					Class[] parameterTypes = ret.getParameterTypes();
					if (parameterTypes.length == paramCount) {
						boolean found = true;
						for (int p = 0; p < paramCount; p++) {
							if (parameterTypes[p] != paramTypes[p]) {
								found = false;
								break;
							}
						}
						if (found == true) {
							return ret;
						}
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
		Method ret = findMethod(owner, name, returnType, paramCount, paramTypes);
		if (ret != null) {
			return ret;
		}

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {

			for (int i = 0; i < interfaces.length; i++) {
				ret = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
				if (ret != null) {
					return ret;
				}

			}
		}
		return null;
	}

	private static Method resolveMethod(long key) {
		Method returnObj = null;

		int decodedIndex = decodeConstant(key);
		Object[] constants = resolvedCache;
		Object currentValue = constants[decodedIndex];

		if (currentValue instanceof String) {
			String data = nameCache[decodedIndex];
			int first = data.indexOf('\b');
			int last = 0;
			String className = data.substring(0, first);
			first++;

			last = data.indexOf('\b', first);

			Class ownerClass = resolveClass(Long.parseLong(className, 36));

			String methodName = data.substring(first, last);

			// get parameters
			int paramOffset = last;
			int paramCount = -1;
			do {
				paramCount++;
				paramOffset++;
				paramOffset = data.indexOf('\b', paramOffset);
			} while (paramOffset > -1);
			paramOffset = last + 1;
			Class paramTypes[] = new Class[paramCount - 1];

			// the last type in the list is the return type
			Class returnType = null;
			for (int p = 0; p < paramCount; p++) {
				last = data.indexOf('\b', paramOffset);
				String returnTypeDesc = data.substring(paramOffset, last);
				returnType = resolveClass(Long.parseLong(returnTypeDesc, 36));
				if (p < paramCount - 1) {
					paramTypes[p] = returnType;
				}
				paramOffset = last + 1;
			}

			// Do search for the method in the owner class and its superclasses
			Class classObj = ownerClass;
			while (true) {
				returnObj = findMethod(classObj, methodName, returnType, paramCount - 1, paramTypes);
				if (returnObj != null) {
					resolvedCache[decodedIndex] = returnObj;
					return returnObj;
				} else {
					if (classObj.getName().equals("java.lang.Object")) {
						break;
					} else {

						classObj = classObj.getSuperclass();
						if (classObj == null) {
							classObj = resolveClass(212013150212722L);
							continue;
						}
					}
				}
			}
			// then search the interfaces of each class in the hierarchy
			classObj = ownerClass;
			while (true) {
				Class[] interfaces = classObj.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						returnObj = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount - 1,
								paramTypes);
						if (returnObj != null) {
							resolvedCache[decodedIndex] = returnObj;
							return returnObj;
						}
					}
				}
				if (classObj.getName().equals("java.lang.Object")) {
					break;
				} else {

					classObj = classObj.getSuperclass();
					if (classObj == null) {
						classObj = resolveClass(212013150212722L);
					}
				}
			}

			if (returnObj == null) {
				String exceptionDesc = "NoSuchMethodException in " + ownerClass.getName() + " " + returnType.getName()
						+ " " + methodName + "(";
				for (int p = 0; p < paramCount - 1; p++) {
					exceptionDesc += (paramTypes[p].getName());
					if (p + 1 < paramCount - 1) {
						exceptionDesc += (", ");
					}
				}
				exceptionDesc += (")");

				throw new RuntimeException(exceptionDesc);
			}
		} else {
			returnObj = (Method) currentValue;
		}

		return returnObj;
	}

	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor,
			MethodType type, long keyedID) {
		MethodHandle returnMethodHandle = null;
		Field returnField = null;
		Method returnMethod = null;
		char opCode = descriptor.charAt(0);
		Class returnType;
		String fieldName;
		Class fieldType;
		MethodType methodType;

		try {
			if (opCode == 162 || opCode == 111 || opCode == 108 || opCode == 66) {
				// dynamic getters and setters (get/put field, get/put static)
				returnField = resolveField(keyedID);
				returnType = returnField.getDeclaringClass();
				fieldName = returnField.getName();
				fieldType = returnField.getType();
				if (opCode == 162) {
					returnMethodHandle = lookup.findGetter(returnType, fieldName, fieldType);
				} else if (opCode == 111) {
					returnMethodHandle = lookup.findSetter(returnType, fieldName, fieldType);
				} else if (opCode == 108) {
					returnMethodHandle = lookup.findStaticGetter(returnType, fieldName, fieldType);
				} else {
					returnMethodHandle = lookup.findStaticSetter(returnType, fieldName, fieldType);
				}
			} else {
				returnMethod = resolveMethod(keyedID);
				returnType = returnMethod.getDeclaringClass();
				fieldName = returnMethod.getName();
				methodType = MethodType.methodType(returnMethod.getReturnType(), returnMethod.getParameterTypes());
				if (opCode == 246) {
					returnMethodHandle = lookup.findVirtual(returnType, fieldName, methodType);
				} else if (opCode == 194) {
					returnMethodHandle = lookup.findStatic(returnType, fieldName, methodType);
				} else {
					returnMethodHandle = lookup.findSpecial(returnType, fieldName, methodType, lookup.lookupClass());
				}
			}
			returnMethodHandle = MethodHandles.dropArguments(returnMethodHandle, type.parameterCount() - 1,
					new Class[] { long.class });
		} catch (Exception e) {
			throw new RuntimeException(
					e.getClass().getName() + " : " + (returnField != null ? returnField.toString()
							: returnMethod != null ? returnMethod.toString() : " null ") + " : " + e.toString());
		}
		return returnMethodHandle;
	}

	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor,
			MethodType type, Object[] args) {
		long key = (long) args[args.length - 1];
		try {
			MethodHandle target = createHandle(lookup, site, descriptor, type, key);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));

			Object result = target.asSpreader(Object[].class, args.length).invoke(args);
			return result;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles
					.explicitCastArguments(
							MethodHandles
									.insertArguments(linkHandle1().asCollector(Object[].class, type.parameterCount()),
											0, new Object[] { lookup, site, descriptor, type }),
							type));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
		}
		return site;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decodeString0(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(0, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle linkHandle0() {
		CallSiteLinkage cs = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
		if (cs == null) {
			try {
				MethodHandle target = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", lookupType());
				cs = CallSiteLinkage.keep(1, target, null);
			} catch (ReflectiveOperationException error) {
				cs = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				cs = CallSiteLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle) cs.get();
	}

	private static MethodType lookupType() {
		Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		MethodType methodType = MethodType.methodType(CallSite.class, (Class[]) params);
		return methodType;
	}

	private static MethodType stringType() {
		Class[] params = new Class[] { Integer.TYPE, Long.TYPE };
		MethodType methodType = MethodType.methodType(String.class, (Class[]) params);
		return methodType;
	}

	private static String decodeString1(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(2, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString2(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(3, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString3(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(4, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString4(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(5, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString5(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(6, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeString6(int index, long key) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "",
						stringType()), null);
			} catch (LinkageError err) {
				linkage = CallSiteLinkage.keep(7, null, err);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle linkHandle1() {
		CallSiteLinkage cs = (CallSiteLinkage) CallSiteLinkage.cells.get(8);
		if (cs == null) {
			try {
				MethodHandle target = MethodHandles.lookup().findStatic(TracerOverlay.class, "", invokeType());
				cs = CallSiteLinkage.keep(8, target, null);
			} catch (ReflectiveOperationException error) {
				cs = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				cs = CallSiteLinkage.keep(8, null, error);
			}
		}

		return (MethodHandle) cs.get();
	}

	private static MethodType invokeType() {
		Class[] params = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		MethodType methodType = MethodType.methodType(Object.class, (Class[]) params);
		return methodType;
	}

	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(9);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, (CallSiteLinkage) null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
					return identity.invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
				IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	static {
		initConstants();
	}

	static {
		if (getToken() == null) {
			setToken("XFUcuc");
		}
	}

	/****************************************
	/* End of the obfuscation initialization*
	/***************************************/

	public TracerOverlay() {
		super(Strings.get(363), -16737793, Category.RENDER, Strings.get(364));
		this.camera = GameClient.getCamera();

		addSettings(new ConfigEntry[] { nearSetting, toggle });
		toggle.getContext().addListener(new ToggleListener2(this));
	}

	public void addEntity(ChatLine entity) {
		this.entities.add(entity);
	}

	public void removeEntity(ChatLine entity) {
		this.entities.remove(entity);

		for (TracerTarget target : this.tracers) {
			if (entity.getId() == target.id) {
				this.tracers.remove(target);
			}
		}
	}

	public void onRender(RenderEvent event) {
		double limit;

		GameClient.getRenderer().disableLightmap(1.0);
		GL11.glPushMatrix();
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glLineWidth(1.5F);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_LINE_SMOOTH);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDepthMask(false);

		EntityPhysicsHandle player = GameClient.getPlayer();
		double renderPosX = this.camera.getX();
		double renderPosY = this.camera.getY();
		double renderPosZ = this.camera.getZ();

		for (TracerTarget target : this.tracers) {
			double d = DistanceUtil.distance(player, target.x, target.y, target.z);
			if (d <= this.nearSetting.getValue()) {
				BoxRenderer.render(target, renderPosX, renderPosY, renderPosZ);
			} else {

				// targets well outside the range are dropped
				limit = this.nearSetting.getValue() + 10.0;
				if (d > limit) {
					this.tracers.remove(target);
				}
			}
		}

		GL11.glDepthMask(true);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_LINE_SMOOTH);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glPopMatrix();

		GameClient.getRenderer().enableLightmap(1.0);
	}

	@Override
	public void onEnable() {
		this.nearLayer = new TracerLayer(this.tracers, this.entities, this.nearSetting);
		this.nearLayer.start();

		this.farLayer = new TracerLayer(this.tracers, this.entities, this.farSetting);
		this.farLayer.start();
	}

	@Override
	public void onDisable() {
		this.nearLayer.stop();
		this.farLayer.stop();

		this.tracers.clear();
	}

	static TracerLayer getNearLayer(TracerOverlay overlay) {
		return overlay.nearLayer;
	}

	static BooleanSetting getToggle(TracerOverlay overlay) {
		return overlay.toggle;
	}

	static TracerLayer getFarLayer(TracerOverlay overlay) {
		return overlay.farLayer;
	}
}
