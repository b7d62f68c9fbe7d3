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

public class SprintToggleModule extends Module3 {

    private BooleanSetting toggleKey = BooleanSetting.createWithNote(this, decodeText(879, 331276061676497L), true, decodeNoteText(880, 331276061676497L));

    private boolean savedState;

    private static final Object[] resolvedCache = new Object[5];
    private static final String[] nameCache = new String[5];

    static {
        initCaches();
    }

    public SprintToggleModule() {
        super(Strings.get(877), -9176515, Category.MOVEMENT, Strings.get(878));
        getSettings().add(toggleKey);
    }

    public boolean isToggleable() {
        return true;
    }

    public void onTick(PositionEvent event) {
        EntityPhysicsHandle player = GameClient.getPlayer();
        if (event.isPre()) {
            savedState = player.getBody().isActive();

            boolean shouldSprint = true;
            if (toggleKey.getValue()) {
                if (player.isBlocked()) shouldSprint = true;
                else if (player.getMoveForward() > 0.0F) shouldSprint = player.getMoveStrafe() != 0.0F;
                else shouldSprint = true;
            }

            if (shouldSprint) {
                player.getBody().setActive(true);
            }
        } else {
            player.getBody().setActive(savedState);
        }
    }

    // The top bits of the key select the cache slot, the lower bits carry the XOR key for its name.
    private static int decodeName(long key) {
        int index = (int) (key >>> 46);
        if (nameCache[index] != null) return index;
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return index;

        int shift;
        switch ((int) ((key >>> 42) & 63L)) {
            case 0: shift = 32; break;
            case 1: shift = 29; break;
            case 2: shift = 55; break;
            case 3: shift = 53; break;
            case 4: shift = 0; break;
            case 5: shift = 18; break;
            case 6: shift = 28; break;
            case 7: shift = 14; break;
            case 8: shift = 51; break;
            case 9: shift = 4; break;
            case 10: shift = 37; break;
            case 11: shift = 21; break;
            case 12: shift = 24; break;
            case 13: shift = 30; break;
            case 14: shift = 40; break;
            case 15: shift = 57; break;
            case 16: shift = 1; break;
            case 17: shift = 9; break;
            case 18: shift = 25; break;
            case 19: shift = 54; break;
            case 20: shift = 63; break;
            case 21: shift = 8; break;
            case 22: shift = 52; break;
            case 23: shift = 58; break;
            case 24: shift = 62; break;
            case 25: shift = 38; break;
            case 26: shift = 10; break;
            case 27: shift = 7; break;
            case 28: shift = 41; break;
            case 29: shift = 19; break;
            case 30: shift = 34; break;
            case 31: shift = 3; break;
            case 32: shift = 26; break;
            case 33: shift = 16; break;
            case 34: shift = 50; break;
            case 35: shift = 12; break;
            case 36: shift = 17; break;
            case 37: shift = 49; break;
            case 38: shift = 42; break;
            case 39: shift = 59; break;
            case 40: shift = 47; break;
            case 41: shift = 11; break;
            case 42: shift = 35; break;
            case 43: shift = 31; break;
            case 44: shift = 20; break;
            case 45: shift = 46; break;
            case 46: shift = 36; break;
            case 47: shift = 39; break;
            case 48: shift = 48; break;
            case 49: shift = 23; break;
            case 50: shift = 15; break;
            case 51: shift = 44; break;
            case 52: shift = 56; break;
            case 53: shift = 5; break;
            case 54: shift = 2; break;
            case 55: shift = 6; break;
            case 56: shift = 27; break;
            case 57: shift = 43; break;
            case 58: shift = 22; break;
            case 59: shift = 33; break;
            case 60: shift = 45; break;
            case 61: shift = 13; break;
            case 62: shift = 61; break;
            default: shift = 60; break;
        }

        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int k = (int) ((key >>> (7 * (5 - i))) & 127L) - shift;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] ^= k;
        }
        nameCache[index] = new String(chars);
        return index;
    }

    private static void initCaches() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static Class resolveClass(long key) {
        int index = decodeName(key);
        Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                Class type = Class.forName(nameCache[index]);
                resolvedCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) return field;
        }
        return null;
    }

    private static Field findField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) return field;

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findField(interfaces[i], name, fieldType);
                if (field != null) return field;
            }
        }
        return null;
    }

    private static Field resolveField(long key) {
        int index = decodeName(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String spec = nameCache[index];
            int start = 0;
            int end = spec.indexOf('\b', start);
            Class type = resolveClass(Long.parseLong(spec.substring(start, end), Character.MAX_RADIX));
            start = end + 1;
            end = spec.indexOf('\b', start);
            String name = spec.substring(start, end);
            start = end + 1;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(start), Character.MAX_RADIX));

            Class current = type;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findField(interfaces[i], name, fieldType);
                        if (field != null) {
                            resolvedCache[index] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(type.getName());
                    buffer.append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                if (current == null) current = resolveClass(245067898467381L);
            }
        }
        return (Field) cached;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;

            Class[] methodParams = method.getParameterTypes();
            if (methodParams.length != paramCount) continue;

            boolean match = true;
            for (int i = 0; i < paramCount; ++i) {
                if (methodParams[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }

            if (match) return method;
        }
        return null;
    }

    private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) return method;

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }

        return null;
    }

    private static Method resolveMethod(long key) {
        int index = decodeName(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String spec = nameCache[index];

            int start = 0;
            int end = spec.indexOf('\b', start);
            Class type = resolveClass(Long.parseLong(spec.substring(start, end), Character.MAX_RADIX));

            start = end + 1;
            end = spec.indexOf('\b', start);
            String name = spec.substring(start, end);

            // Counts the type entries after the name; the last one is the return type.
            int fieldCount = -1;
            int scan = end;
            do {
                ++fieldCount;
                ++scan;
            } while ((scan = spec.indexOf('\b', scan)) > -1);

            int paramCount = fieldCount - 1;
            Class returnType = null;
            Class[] paramTypes = new Class[paramCount];

            start = end + 1;
            for (int i = 0; i < fieldCount; ++i) {
                end = spec.indexOf('\b', start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), Character.MAX_RADIX));
                if (i < paramCount) paramTypes[i] = returnType;
                start = end + 1;
            }

            Class current = type;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(245067898467381L);
                    continue;
                }
            }

            current = type;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(245067898467381L);
                }
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(type.getName());
            buffer.append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key) {
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;
            if (kind == 'f' || kind == 'Ü' || kind == 'K' || kind == 'I') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (kind == 'f') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'Ü') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 'K') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (kind == 'w') {
                    handle = lookup.findVirtual(owner, methodName, type);
                } else if (kind == 'Ã') {
                    handle = lookup.findStatic(owner, methodName, type);
                } else {
                    handle = lookup.findSpecial(owner, methodName, type, lookup.lookupClass());
                }
            }
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ");
            builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            builder.append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) throws Throwable {
        long key = ((Long) args[args.length - 1]).longValue();
        MethodHandle handle = createMethodHandle(lookup, callSite, name, methodType, key);
        callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
        return handle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle handle = invokerHandle().asCollector(Object[].class, methodType.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle, 0, lookup, callSite, name, methodType), methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static String decodeText(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String decodeNoteText(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle invokerHandle() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(SprintToggleModule.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
