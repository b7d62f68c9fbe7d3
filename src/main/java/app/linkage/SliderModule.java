package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SliderModule extends Module3 {
    DoubleSetting slider = DoubleSetting.create(this, linkFirstString(228, 334939185704162L), linkSecondString(229, 334939185704162L), "", 0.0, 1000.0, 10000.0);
    public SliderModule() {
        super(Strings.get(227), 1, Category.DEFAULT);
        addSettings(new ConfigEntry[]{slider});
    }
    public void onTick(UpdateEvent e){
        EntityPhysicsHandle player;
        if (GameVersion.getMajorVersion() == 13) {
            player = new MultiValueProperty(GameClient.getPlayer().getHandle());
        } else {
            player = GameClient.getPlayer();
        }
        CurrentRef current = CurrentRef.current();
        for (int i = 0; i < slider.getValue(); i++) {
            player.getTransform().apply(current);
        }
    }
    private static final Object[] linkCache = new Object[5];
    private static final String[] linkNames = new String[5];
    // Decodes the name stored for the entry (once) and returns the entry's index.
    private static int decodeEntry(long linkKey) {
        int entryIndex = (int)(linkKey >>> 46);
        if (linkNames[entryIndex] != null) {
            return entryIndex;
        }
        Object linkEntry = linkCache[entryIndex];
        if (!(linkEntry instanceof String)) {
            return entryIndex;
        }
        int keyShift = (int)(linkKey >>> 42) & 0x3F;
        int baseValue;
        switch (keyShift) {
            case 0: baseValue = 57; break;
            case 1: baseValue = 63; break;
            case 2: baseValue = 26; break;
            case 3: baseValue = 37; break;
            case 4: baseValue = 20; break;
            case 5: baseValue = 22; break;
            case 6: baseValue = 21; break;
            case 7: baseValue = 11; break;
            case 8: baseValue = 46; break;
            case 9: baseValue = 41; break;
            case 10: baseValue = 3; break;
            case 11: baseValue = 62; break;
            case 12: baseValue = 43; break;
            case 13: baseValue = 34; break;
            case 14: baseValue = 47; break;
            case 15: baseValue = 25; break;
            case 16: baseValue = 52; break;
            case 17: baseValue = 9; break;
            case 18: baseValue = 36; break;
            case 19: baseValue = 59; break;
            case 20: baseValue = 31; break;
            case 21: baseValue = 27; break;
            case 22: baseValue = 35; break;
            case 23: baseValue = 0; break;
            case 24: baseValue = 30; break;
            case 25: baseValue = 16; break;
            case 26: baseValue = 13; break;
            case 27: baseValue = 10; break;
            case 28: baseValue = 28; break;
            case 29: baseValue = 4; break;
            case 30: baseValue = 48; break;
            case 31: baseValue = 15; break;
            case 32: baseValue = 56; break;
            case 33: baseValue = 1; break;
            case 34: baseValue = 42; break;
            case 35: baseValue = 6; break;
            case 36: baseValue = 19; break;
            case 37: baseValue = 12; break;
            case 38: baseValue = 38; break;
            case 39: baseValue = 5; break;
            case 40: baseValue = 58; break;
            case 41: baseValue = 2; break;
            case 42: baseValue = 45; break;
            case 43: baseValue = 60; break;
            case 44: baseValue = 29; break;
            case 45: baseValue = 50; break;
            case 46: baseValue = 51; break;
            case 47: baseValue = 24; break;
            case 48: baseValue = 7; break;
            case 49: baseValue = 23; break;
            case 50: baseValue = 33; break;
            case 51: baseValue = 40; break;
            case 52: baseValue = 55; break;
            case 53: baseValue = 14; break;
            case 54: baseValue = 8; break;
            case 55: baseValue = 18; break;
            case 56: baseValue = 17; break;
            case 57: baseValue = 39; break;
            case 58: baseValue = 32; break;
            case 59: baseValue = 44; break;
            case 60: baseValue = 54; break;
            case 61: baseValue = 61; break;
            case 62: baseValue = 53; break;
            default: baseValue = 49; break;
        }
        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; i++) {
            int keyByte = (int)((linkKey >>> (7 * (5 - i))) & 127) - baseValue;
            if (keyByte < 0) {
                keyByte += 128;
            }
            keyBytes[i] = keyByte;
        }
        char[] cipherChars = ((String) linkEntry).toCharArray();
        for (int i = 0; i < cipherChars.length; i++) {
            int keyByte = keyBytes[i % keyBytes.length];
            if (keyByte == 0) {
                // A zero key byte leaves the remaining characters as they are.
                break;
            }
            cipherChars[i] ^= keyByte;
        }
        linkNames[entryIndex] = new String(cipherChars);
        return entryIndex;
    }
    private static void initCache() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }
    static { initCache(); }
    private static Class resolveClass(long linkKey) {
        Class linkEntry = null;
        int entryIndex = decodeEntry(linkKey);
        Object linkCacheObj = linkCache[entryIndex];
        try {
            if (linkCacheObj instanceof String) {
                linkEntry = Class.forName(linkNames[entryIndex]);
                linkCache[entryIndex] = linkEntry;
                return linkEntry;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) linkCacheObj;
    }
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    private static Field findField(Class clazz, String name, Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] implementedInterfaces = clazz.getInterfaces();
        if (implementedInterfaces != null) {
            for (int i = 0; i < implementedInterfaces.length; i++) {
                field = findField(implementedInterfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
    private static Field resolveField(long linkKey) {
        int entryIndex = decodeEntry(linkKey);
        Object linkCacheObj = linkCache[entryIndex];
        if (linkCacheObj instanceof String) {
            String linkInfo = linkNames[entryIndex];
            int infoStart = linkInfo.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(linkInfo.substring(0, infoStart), 36));
            infoStart++;
            int infoEnd = linkInfo.indexOf('\b', infoStart);
            String name = linkInfo.substring(infoStart, infoEnd);
            infoEnd++;
            Class type = resolveClass(Long.parseLong(linkInfo.substring(infoEnd), 36));
            Class nextClass = cls;
            while (true) {
                Field field = findDeclaredField(nextClass, name, type);
                if (field != null) {
                    linkCache[entryIndex] = field;
                    return field;
                }
                Class[] implementedInterfaces = nextClass.getInterfaces();
                if (implementedInterfaces != null) {
                    for (int i = 0; i < implementedInterfaces.length; i++) {
                        field = findField(implementedInterfaces[i], name, type);
                        if (field != null) {
                            linkCache[entryIndex] = field;
                            return field;
                        }
                    }
                }
                if (nextClass.getName().equals("java.lang.Object")) {
                    StringBuffer buffy = new StringBuffer();
                    buffy.append("NoSuchFieldException").append(" in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffy.toString());
                }
                if ((nextClass = nextClass.getSuperclass()) == null) {
                    nextClass = resolveClass(249636471932809L);
                }
            }
        }
        return (Field) linkCacheObj;
    }
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int numParams, Class[] checkParamTypes) {
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] paramTypes = method.getParameterTypes();
                if (paramTypes.length == numParams) {
                    loop0:
                    {
                        for (int i = 0; i < numParams; i++) {
                            if (paramTypes[i] != checkParamTypes[i]) {
                                break loop0;
                            }
                        }
                        return method;
                    }
                }
            }
        }
        return null;
    }
    private static Method findMethod(Class clazz, String name, Class returnType, int numParams, Class[] checkParamTypes) {
        Method method = findDeclaredMethod(clazz, name, returnType, numParams, checkParamTypes);
        if (method != null) {
            return method;
        }
        Class[] implementedInterfaces = clazz.getInterfaces();
        if (implementedInterfaces != null) {
            for (int i = 0; i < implementedInterfaces.length; i++) {
                method = findMethod(implementedInterfaces[i], name, returnType, numParams, checkParamTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }
    private static Method resolveMethod(long linkKey) {
        int entryIndex = decodeEntry(linkKey);
        Object linkCacheObj = linkCache[entryIndex];
        if (linkCacheObj instanceof String) {
            String linkInfo = linkNames[entryIndex];
            int infoStart = linkInfo.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(linkInfo.substring(0, infoStart), 36));
            infoStart++;
            int infoEnd = linkInfo.indexOf('\b', infoStart);
            String name = linkInfo.substring(infoStart, infoEnd);
            int numElements = -1;
            int tmp = infoEnd;
            do {
                numElements++;
                tmp++;
            } while ((tmp = linkInfo.indexOf('\b', tmp)) > -1);
            int numParams = numElements - 1;
            Class[] paramTypes = new Class[numParams];
            int index = infoEnd + 1;
            Class returnType = null;
            // The last listed type is the return type, the ones before it are the parameters.
            for (int i = 0; i < numElements; i++) {
                infoEnd = linkInfo.indexOf('\b', index);
                returnType = resolveClass(Long.parseLong(linkInfo.substring(index, infoEnd), 36));
                if (i < numParams) {
                    paramTypes[i] = returnType;
                }
                index = infoEnd + 1;
            }
            Class nextClass = cls;
            while (true) {
                Method method = findDeclaredMethod(nextClass, name, returnType, numParams, paramTypes);
                if (method != null) {
                    linkCache[entryIndex] = method;
                    return method;
                }
                if (nextClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((nextClass = nextClass.getSuperclass()) == null) {
                    nextClass = resolveClass(249636471932809L);
                    continue;
                }
            }
            nextClass = cls;
            while (true) {
                Class[] implementedInterfaces = nextClass.getInterfaces();
                if (implementedInterfaces != null) {
                    for (int i = 0; i < implementedInterfaces.length; i++) {
                        Method method = findMethod(implementedInterfaces[i], name, returnType, numParams, paramTypes);
                        if (method != null) {
                            linkCache[entryIndex] = method;
                            return method;
                        }
                    }
                }
                if (nextClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((nextClass = nextClass.getSuperclass()) == null) {
                    nextClass = resolveClass(249636471932809L);
                }
            }
            StringBuffer buffy = new StringBuffer();
            buffy.append("NoSuchMethodException").append(" in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name);
            buffy.append('(');
            for (int i = 0; i < numParams; i++) {
                buffy.append(paramTypes[i].getName());
                if (i + 1 < numParams) {
                    buffy.append(", ");
                }
            }
            buffy.append(')');
            throw new RuntimeException(buffy.toString());
        }
        return (Method) linkCacheObj;
    }
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String linkInfo, MethodType type, long linkKey) {
        char linkType = linkInfo.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle invoker;
            switch (linkType) {
                case '¢':
                case 'T':
                case 'Û':
                case 'j':
                    field = resolveField(linkKey);
                    Class clazz = field.getDeclaringClass();
                    String name = field.getName();
                    Class fieldType = field.getType();
                    if (linkType == '¢') {
                        invoker = lookup.findGetter(clazz, name, fieldType);
                    } else if (linkType == 'T') {
                        invoker = lookup.findSetter(clazz, name, fieldType);
                    } else if (linkType == 'Û') {
                        invoker = lookup.findStaticGetter(clazz, name, fieldType);
                    } else {
                        invoker = lookup.findStaticSetter(clazz, name, fieldType);
                    }
                    break;
                default:
                    method = resolveMethod(linkKey);
                    clazz = method.getDeclaringClass();
                    name = method.getName();
                    MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    if (linkType == 'Ø') {
                        invoker = lookup.findVirtual(clazz, name, methodType);
                    } else if (linkType == 'Á') {
                        invoker = lookup.findStatic(clazz, name, methodType);
                    } else {
                        invoker = lookup.findSpecial(clazz, name, methodType, lookup.lookupClass());
                    }
                    break;
            }
            invoker = MethodHandles.dropArguments(invoker, type.parameterCount() - 1, long.class);
            return invoker;
        } catch (Exception e) {
            StringBuilder buffy = new StringBuilder();
            buffy.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(buffy.toString());
        }
    }
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String linkInfo, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, callSite, linkInfo, type, (Long)args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String linkInfo, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle invoker = bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount());
            invoker = MethodHandles.insertArguments(invoker, 0, lookup, callSite, linkInfo, type);
            invoker = MethodHandles.explicitCastArguments(invoker, type);
            callSite.setTarget(invoker);
            return callSite;
        } catch (Exception e) {
            RuntimeException e_out = new RuntimeException("" + " : " + linkInfo + " : " + type.toString());
            e_out.initCause(e);
            throw e_out;
        }
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int id, Object value, LinkageError error) { cells.compareAndSet(id, null, new Linkage(value, error)); return cells.get(id); }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... args) {
            Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
            return callSite;
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    private static String linkFirstString(int linkSlot, long linkKey) {
        Linkage cell = Linkage.cells.get(0); if (cell == null) try { MethodHandle handle = bootstrapHandle(); cell = Linkage.keep(0, Linkage.site(handle, MethodHandles.lookup(), "", stringLinkType()), null); } catch (LinkageError error) { cell = Linkage.keep(0, null, error); }
        try { CallSite callSite = (CallSite) cell.get(); MethodHandle method = callSite.getTarget(); return (String) method.invokeExact(linkSlot, linkKey); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1); if (cell == null) try { MethodType type = bootstrapType(); MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", type); cell = Linkage.keep(1, handle, null); } catch (ReflectiveOperationException roethro) { cell = Linkage.keep(1, null, Linkage.failure(roethro)); } catch (LinkageError error) { cell = Linkage.keep(1, null, error); }
        return (MethodHandle)cell.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType stringLinkType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    private static String linkSecondString(int linkSlot, long linkKey) {
        Linkage cell = Linkage.cells.get(2); if (cell == null) try { MethodHandle handle = bootstrapHandle(); cell = Linkage.keep(2, Linkage.site(handle, MethodHandles.lookup(), "", stringLinkType()), null); } catch (LinkageError error) { cell = Linkage.keep(2, null, error); }
        try { CallSite callSite = (CallSite) cell.get(); MethodHandle method = callSite.getTarget(); return (String) method.invokeExact(linkSlot, linkKey); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    private static MethodHandle bootstrapInvokeHandle() {
        Linkage cell = Linkage.cells.get(3); if (cell == null) try { MethodType type = invokeLinkType(); MethodHandle handle = MethodHandles.lookup().findStatic(SliderModule.class, "", type); cell = Linkage.keep(3, handle, null); } catch (ReflectiveOperationException roethro) { cell = Linkage.keep(3, null, Linkage.failure(roethro)); } catch (LinkageError error) { cell = Linkage.keep(3, null, error); }
        return (MethodHandle)cell.get();
    }
    private static MethodType invokeLinkType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
