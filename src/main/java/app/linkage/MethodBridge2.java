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

public class MethodBridge2 extends MemberBinding {
    private final Invoker returnSite = bindMethod(linkFirst(790, 351265139255201L), true, TypeConstants.resultType, TypeConstants.argumentType);
    private final Invoker voidSite = bindMethod(linkSecond(791, 351265139255201L), true, void.class, TypeConstants.argumentType);
    private static SessionHolder[] bootstrapCache;
    private static final Object[] constants = new Object[5];
    private static final String[] names = new String[5];

    static {
        initConstants();
        SessionHolder[] cache;

        cache = getBootstrapCache();
        if (cache == null) {
            cache = new SessionHolder[2];
            setBootstrapCache(cache);
        }
    }

    public MethodBridge2() {
        super(TypeConstants.ownerType);
    }

    private Object invokeValue(Object target, Object delegate) {
        return returnSite.invoke(target, new Object[]{delegate});
    }

    private void invokeVoid(Object target, Object delegate) {
        voidSite.invoke(target, new Object[]{delegate});
    }

    static Object forwardValue(MethodBridge2 owner, Object target, Object delegate) {
        return owner.invokeValue(target, delegate);
    }

    static void forwardVoid(MethodBridge2 owner, Object target, Object delegate) {
        owner.invokeVoid(target, delegate);
    }

    public static void setBootstrapCache(SessionHolder[] cache) {
        bootstrapCache = cache;
    }

    public static SessionHolder[] getBootstrapCache() {
        return bootstrapCache;
    }

    // Decodes the packed entry's name once into the names table and returns its slot.
    private static int decodeName(long packed) {
        int id = (int) (packed >>> 46);
        if (names[id] != null) {
            return id;
        }
        Object entry = constants[id];
        if (!(entry instanceof String)) {
            return id;
        }
        int mode;
        mode = (int) (packed >>> 42 & 0x3fL);
        switch (mode) {
            case 0:
                mode = 53;
                break;
            case 1:
                mode = 5;
                break;
            case 2:
                mode = 26;
                break;
            case 3:
                mode = 62;
                break;
            case 4:
                mode = 8;
                break;
            case 5:
                mode = 63;
                break;
            case 6:
                mode = 21;
                break;
            case 7:
                mode = 39;
                break;
            case 8:
                mode = 45;
                break;
            case 9:
                mode = 38;
                break;
            case 10:
                mode = 31;
                break;
            case 11:
                mode = 25;
                break;
            case 12:
                mode = 14;
                break;
            case 13:
                mode = 49;
                break;
            case 14:
                mode = 42;
                break;
            case 15:
                mode = 48;
                break;
            case 16:
                mode = 1;
                break;
            case 17:
                mode = 47;
                break;
            case 18:
                mode = 11;
                break;
            case 19:
                mode = 50;
                break;
            case 20:
                mode = 2;
                break;
            case 21:
                mode = 60;
                break;
            case 22:
                mode = 58;
                break;
            case 23:
                mode = 6;
                break;
            case 24:
                mode = 4;
                break;
            case 25:
                mode = 34;
                break;
            case 26:
                mode = 19;
                break;
            case 27:
                mode = 61;
                break;
            case 28:
                mode = 13;
                break;
            case 29:
                mode = 41;
                break;
            case 30:
                mode = 20;
                break;
            case 31:
                mode = 32;
                break;
            case 32:
                mode = 59;
                break;
            case 33:
                mode = 40;
                break;
            case 34:
                mode = 23;
                break;
            case 35:
                mode = 28;
                break;
            case 36:
                mode = 15;
                break;
            case 37:
                mode = 24;
                break;
            case 38:
                mode = 44;
                break;
            case 39:
                mode = 35;
                break;
            case 40:
                mode = 46;
                break;
            case 41:
                mode = 37;
                break;
            case 42:
                mode = 3;
                break;
            case 43:
                mode = 33;
                break;
            case 44:
                mode = 0;
                break;
            case 45:
                mode = 54;
                break;
            case 46:
                mode = 22;
                break;
            case 47:
                mode = 52;
                break;
            case 48:
                mode = 7;
                break;
            case 49:
                mode = 56;
                break;
            case 50:
                mode = 18;
                break;
            case 51:
                mode = 29;
                break;
            case 52:
                mode = 36;
                break;
            case 53:
                mode = 43;
                break;
            case 54:
                mode = 30;
                break;
            case 55:
                mode = 12;
                break;
            case 56:
                mode = 10;
                break;
            case 57:
                mode = 27;
                break;
            case 58:
                mode = 16;
                break;
            case 59:
                mode = 57;
                break;
            case 60:
                mode = 9;
                break;
            case 61:
                mode = 55;
                break;
            case 62:
                mode = 17;
                break;
            default:
                mode = 51;
                break;
        }
        int shift = mode;
        int[] deltas = new int[6];
        int i = 0;
        while (i < 6) {
            int value = (int) (packed >>> 7 * (5 - i) & 0x7fL);
            int delta = value - shift;
            if (delta < 0) {
                delta += 128;
            }
            deltas[i] = delta;
            i++;
        }
        char[] chars = ((String) entry).toCharArray();
        i = 0;
        while (i < chars.length) {
            int index = i % deltas.length;
            int delta = deltas[index];
            if (delta == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ delta);
            i++;
        }
        names[id] = new String(chars);
        return id;
    }

    private static void initConstants() {
        Object[] values = constants;
        values[0] = "";
        values[1] = int.class;
        names[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    private static Class resolveClass(long packed) {
        Class type;
        int id = decodeName(packed);
        Object target = constants[id];
        try {
            if (target instanceof String) {
                type = Class.forName(names[id]);
                constants[id] = type;
                return type;
            }
        } catch (Exception e) {
            String message = e.toString();
            throw new RuntimeException(message);
        }
        type = (Class) target;
        return type;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Field findField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findField(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long packed) {
        Field field = null;
        int id = decodeName(packed);
        Object descriptor = constants[id];
        if (descriptor instanceof String) {
            String entry = names[id];
            int separator2 = entry.indexOf(8);
            long ownerKey = Long.parseLong(entry.substring(0, separator2), 36);
            Class owner = resolveClass(ownerKey);
            int separator3 = separator2 + 1;
            int separator1 = entry.indexOf(8, separator3);
            String fieldName = entry.substring(separator3, separator1);
            separator3 = separator1 + 1;
            long typeKey = Long.parseLong(entry.substring(separator3), 36);
            Class fieldType = resolveClass(typeKey);
            Class type = owner;
            while (true) {
                field = findDeclaredField(type, fieldName, fieldType);
                if (field != null) {
                    constants[id] = field;
                    return field;
                }
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            constants[id] = field;
                            return field;
                        }
                    }
                }
                String typeName = type.getName();
                if (typeName.equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                type = type.getSuperclass();
                if (type == null) {
                    type = resolveClass(262284523462396L);
                }
            }
        }
        field = (Field) descriptor;
        return field;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    int index = 0;
                    while (true) {
                        if (index >= paramCount) {
                            return method;
                        }
                        if (types[index] != paramTypes[index]) {
                            break;
                        }
                        ++index;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long packed) {
        Method method = null;
        int id = decodeName(packed);
        Object descriptor = constants[id];
        if (descriptor instanceof String) {
            String entry = names[id];
            int separator2 = entry.indexOf(8);
            long ownerKey = Long.parseLong(entry.substring(0, separator2), 36);
            Class owner = resolveClass(ownerKey);
            int separator3 = separator2 + 1;
            int separator1 = entry.indexOf(8, separator3);
            String methodName = entry.substring(separator3, separator1);
            // Parameter types followed by the return type, each ended by a separator.
            int typeCount = -1;
            int parts = separator1;
            do {
                ++typeCount;
                ++parts;
                parts = entry.indexOf(8, parts);
            } while (parts > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            separator3 = separator1 + 1;
            int index = 0;
            while (index < typeCount) {
                separator1 = entry.indexOf(8, separator3);
                long paramKey = Long.parseLong(entry.substring(separator3, separator1), 36);
                returnType = resolveClass(paramKey);
                if (index < paramCount) {
                    paramTypes[index] = returnType;
                }
                separator3 = separator1 + 1;
                ++index;
            }
            Class type = owner;
            while (true) {
                method = findDeclaredMethod(type, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    constants[id] = method;
                    return method;
                }
                String typeName = type.getName();
                if (typeName.equals("java.lang.Object")) {
                    break;
                }
                type = type.getSuperclass();
                if (type == null) {
                    type = resolveClass(262284523462396L);
                    continue;
                }
            }
            type = owner;
            while (true) {
                Class[] interfaces = type.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        method = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            constants[id] = method;
                            return method;
                        }
                    }
                }
                String typeName = type.getName();
                if (typeName.equals("java.lang.Object")) {
                    break;
                }
                type = type.getSuperclass();
                if (type == null) {
                    type = resolveClass(262284523462396L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int printed = 0;
            while (printed < paramCount) {
                buffer.append(paramTypes[printed].getName());
                ++printed;
                if (printed < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        method = (Method) descriptor;
        return method;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char op;
        op = name.charAt(0);
        MethodHandle target = null;
        Field field = null;
        Method method = null;
        try {
            if (op != (char) 235 && op != (char) 240 && op != (char) 206 && op != (char) 238) {
                method = resolveMethod(key);
                Class cls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == (char) 197) {
                    target = lookup.findVirtual(cls, methodName, methodType);
                } else {
                    if (op == (char) 255) {
                        target = lookup.findStatic(cls, methodName, methodType);
                    } else {
                        target = lookup.findSpecial(cls, methodName, methodType, lookup.lookupClass());
                    }
                }
            } else {
                field = resolveField(key);
                Class ownerClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (op == (char) 235) {
                    target = lookup.findGetter(ownerClass, fieldName, fieldType);
                } else {
                    if (op == (char) 240) {
                        target = lookup.findSetter(ownerClass, fieldName, fieldType);
                    } else {
                        if (op == (char) 206) {
                            target = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
                        } else {
                            target = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
                        }
                    }
                }
            }
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            return target;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                builder.append(field.toString());
            } else {
                if (method != null) {
                    builder.append(method.toString());
                } else {
                    builder.append(" null ");
                }
            }
            builder.append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            Long key = (Long) args[args.length - 1];
            MethodHandle handle = createHandle(lookup, site, name, type, key.longValue());
            MethodHandle invoker = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(invoker);
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return (Object) spreader.invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType siteType) {
        MutableCallSite site = new MutableCallSite(siteType);
        Object target;
        try {
            MethodHandle bootstrap = bootstrapInvokeHandle();
            MethodHandle collector = bootstrap.asCollector(Object[].class, siteType.parameterCount());
            MethodHandle inserted = MethodHandles.insertArguments(collector, 0, lookup, site, invokedName, siteType);
            MethodHandle cast = MethodHandles.explicitCastArguments(inserted, siteType);
            site.setTarget(cast);
            target = site;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("").append(" : ").append(invokedName).append(" : ").append(siteType.toString());
            String message = builder.toString();
            throw new RuntimeException(message, e);
        }
        return (CallSite) target;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkFirst(int scope, long selector) {
        Linkage source = Linkage.cells.get(0);
        if (source == null) {
            try {
                MethodHandle method = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(method, lookup, "", type);
                source = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                source = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite call = (CallSite) source.get();
            MethodHandle method = call.getTarget();
            return (String) method.invokeExact(scope, selector);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage source = Linkage.cells.get(1);
        if (source == null) {
            try {
                MethodHandle factory = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
                source = Linkage.keep(1, factory, null);
            } catch (ReflectiveOperationException e) {
                source = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                source = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) source.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkSecond(int scope, long selector) {
        Linkage source = Linkage.cells.get(2);
        if (source == null) {
            try {
                MethodHandle method = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(method, lookup, "", type);
                source = Linkage.keep(2, site, null);
            } catch (LinkageError error) {
                source = Linkage.keep(2, null, error);
            }
        }
        try {
            CallSite call = (CallSite) source.get();
            MethodHandle method = call.getTarget();
            return (String) method.invokeExact(scope, selector);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static MethodHandle bootstrapInvokeHandle() {
        Linkage source = Linkage.cells.get(3);
        if (source == null) {
            try {
                MethodHandle factory = MethodHandles.lookup().findStatic(app.linkage.MethodBridge2.class, "", bootstrapInvokeType());
                source = Linkage.keep(3, factory, null);
            } catch (ReflectiveOperationException e) {
                source = Linkage.keep(3, null, Linkage.failure(e));
            } catch (LinkageError e) {
                source = Linkage.keep(3, null, e);
            }
        }
        return (MethodHandle) source.get();
    }

    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                boolean correct = bootstrap.type().parameterCount() >= 2;
                if (correct) {
                    correct = bootstrap.type().parameterType(0) == MethodHandles.Lookup.class;
                }
                if (correct) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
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
            Throwable cause2 = e.getCause();
            if (cause2 == null) {
                cause2 = e;
            }
            error.initCause(cause2);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
