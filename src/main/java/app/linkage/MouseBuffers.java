package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Mouse;

// Binds ByteBuffer fields of the LWJGL Mouse class through reflective accessors.
public class MouseBuffers extends MemberBinding {

    private final MemberAccessor objectBufferAccessor = bindStaticField(
            linkString0(90, 313070280880329L), false, ByteBuffer.class);
    private final MemberAccessor bufferAccessor = bindStaticField(
            linkString1(91, 313070280880329L), false, ByteBuffer.class);

    public MouseBuffers() {
        super(Mouse.class);
    }

    public ByteBuffer bufferFor(Object object) {
        return (ByteBuffer) objectBufferAccessor.getObject(object);
    }

    private ByteBuffer fetchBuffer() {
        return (ByteBuffer) bufferAccessor.getObject(null);
    }

    // Reads the live static mouse byte buffer.
    static ByteBuffer bufferOf(MouseBuffers binding) {
        return binding.fetchBuffer();
    }

    private static String[] strings;

    public static void setStrings(String[] strings) {
        MouseBuffers.strings = strings;
    }

    public static String[] getStrings() {
        return strings;
    }

    private static final Object[] resolved = new Object[5];
    private static final String[] classNames = new String[5];

    static {
        initTable();
        if (getStrings() != null)
            setStrings(new String[3]);
    }

    private static int decodeString(long arg) {
        int i = (int) (arg >>> 46);
        if (classNames[i] != null)
            return i;
        Object o = resolved[i];
        if (!(o instanceof String))
            return i;

        int q = 0;
        q = 11;
        switch ((int) (arg >>> 42 & 63)) {
            case 0:
                q = 26;
                break;
            case 1:
                q = 23;
                break;
            case 2:
                q = 0;
                break;
            case 3:
                q = 15;
                break;
            case 4:
                q = 8;
                break;
            case 5:
                q = 30;
                break;
            case 6:
                q = 46;
                break;
            case 7:
                q = 28;
                break;
            case 8:
                q = 48;
                break;
            case 9:
                q = 25;
                break;
            case 10:
                q = 13;
                break;
            case 11:
                q = 45;
                break;
            case 12:
                q = 49;
                break;
            case 13:
                q = 53;
                break;
            case 14:
                q = 44;
                break;
            case 15:
                q = 51;
                break;
            case 16:
                q = 19;
                break;
            case 17:
                q = 31;
                break;
            case 18:
                q = 21;
                break;
            case 19:
                q = 36;
                break;
            case 20:
                q = 5;
                break;
            case 21:
                q = 1;
                break;
            case 22:
                q = 4;
                break;
            case 23:
                q = 58;
                break;
            case 24:
                q = 10;
                break;
            case 25:
                q = 47;
                break;
            case 26:
                q = 6;
                break;
            case 27:
                q = 50;
                break;
            case 28:
                q = 18;
                break;
            case 29:
                q = 17;
                break;
            case 30:
                q = 12;
                break;
            case 31:
                q = 55;
                break;
            case 32:
                q = 27;
                break;
            case 33:
                q = 9;
                break;
            case 34:
                q = 22;
                break;
            case 35:
                q = 32;
                break;
            case 36:
                q = 14;
                break;
            case 37:
                q = 2;
                break;
            case 38:
                q = 56;
                break;
            case 39:
                q = 63;
                break;
            case 40:
                q = 7;
                break;
            case 41:
                q = 42;
                break;
            case 42:
                q = 43;
                break;
            case 43:
                q = 39;
                break;
            case 44:
                q = 61;
                break;
            case 45:
                q = 37;
                break;
            case 46:
                q = 33;
                break;
            case 47:
                q = 29;
                break;
            case 48:
                q = 40;
                break;
            case 49:
                q = 16;
                break;
            case 50:
                q = 35;
                break;
            case 51:
                q = 34;
                break;
            case 52:
                q = 24;
                break;
            case 53:
                q = 20;
                break;
            case 54:
                q = 52;
                break;
            case 55:
                q = 41;
                break;
            case 56:
                q = 3;
                break;
            case 57:
                q = 60;
                break;
            case 58:
                q = 59;
                break;
            case 59:
                q = 38;
                break;
            case 60:
                q = 54;
                break;
            case 61:
                q = 57;
                break;
            case 62:
                q = 62;
                break;
            case 63:
                q = 11;
                break;
            default:
                break;
        }
        int offset = q;
        int[] values = new int[6];
        int index = 0;
        for (int shift = 5; shift >= 0; shift--, index++) {
            int value = (int) (arg >>> 7 * shift & 127) - offset;
            if (value < 0)
                value += 128;
            values[index] = value;
        }

        char[] chars = ((String) o).toCharArray();
        for (int y = 0; y < chars.length; y++) {
            int n = values[y % values.length];
            if (n == 0)
                break;
            chars[y] ^= n;
        }
        classNames[i] = new String(chars);
        return i;
    }

    private static void initTable() {
        Object[] tmp;
        tmp = resolved;
        tmp[0] = "";
        tmp = resolved;
        tmp[1] = Integer.TYPE;
        tmp = classNames;
        tmp[1] = "java/lang/Integer";
        tmp = resolved;
        tmp[2] = "";
        tmp = resolved;
        tmp[3] = "";
        tmp = resolved;
        tmp[4] = "";
    }

    private static Class resolveClass(long arg) {
        Class class_ = null;
        int i = decodeString(arg);
        Object o = resolved[i];
        try {
            if (o instanceof String) {
                class_ = Class.forName(classNames[i]);
                resolved[i] = class_;
                return class_;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) o;
    }

    private static java.lang.reflect.Field findDeclaredField(Class<?> arg, String name, Class cls) {
        java.lang.reflect.Field[] fields = arg.getDeclaredFields();
        for (java.lang.reflect.Field field : fields) {
            if (field.getName().equals(name)) {
                if (field.getType() == cls) {
                    return field;
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findField(Class<?> type, String name, Class fieldType) {
        java.lang.reflect.Field field = null;
        field = findDeclaredField(type, name, fieldType);
        if (field != null)
            return field;

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, fieldType);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    private static java.lang.reflect.Field resolveField(long arg) {
        int off = decodeString(arg);
        Object cached = resolved[off];
        if (cached instanceof String) {
            String string = classNames[off];
            int i = 0;
            int ln = 0;
            i = string.indexOf('\b', 0);
            String ownerId = string.substring(0, i);
            Class owner = resolveClass(Long.parseLong(ownerId, 36));
            ++i;
            ln = string.indexOf('\b', i);
            String name = string.substring(i, ln);
            ++ln;
            String typeId = string.substring(ln);
            Class fieldType = resolveClass(Long.parseLong(typeId, 36));
            Class current = owner;
            // Find declared fields that match the name and type, including interfaces and superclasses
            while (true) {
                java.lang.reflect.Field field = null;
                field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolved[off] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        field = findField(interfaces[n], name, fieldType);
                        if (field != null) {
                            resolved[off] = field;
                            return field;
                        }
                    }
                }

                // Reached java.lang.Object without a match
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException").append(" in ");
                    stringBuffer.append(owner.getName());
                    stringBuffer.append(' ').append(fieldType.getName());
                    stringBuffer.append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }

                // Superclass
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(271071819575215L);
                }
            }
        }
        return (java.lang.reflect.Field) cached;
    }

    private static Method findDeclaredMethod(Class<?> type, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method method = null;
        Method[] methods = type.getDeclaredMethods();
        outer:
        for (Method candidate : methods) {
            if (!candidate.getName().equals(name)) continue;
            if (candidate.getReturnType() != returnType) continue;
            Class[] params = candidate.getParameterTypes();
            if (params.length != paramCount) continue;
            for (int x = 0; x < paramCount; x++) {
                if (params[x] != paramTypes[x]) continue outer;
            }
            method = candidate;
            break;
        }
        return method;
    }

    private static Method findMethod(Class<?> type, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null)
            return method;
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    private static Method resolveMethod(long arg) {
        Method method = null;
        int i = decodeString(arg);
        Object cached = resolved[i];
        if (cached instanceof String) {
            String string = classNames[i];
            int q = string.indexOf('\b', 0);
            String ownerId = string.substring(0, q);

            Class owner = resolveClass(Long.parseLong(ownerId, 36));
            ++q;
            int nameStart = q;
            q = string.indexOf('\b', q);

            String name = string.substring(nameStart, q);
            int count = -1;
            int n = q;
            do {
                ++count;
                ++n;
            } while ((n = string.indexOf('\b', n)) > -1);
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            // The last type after the name is the return type, the rest are parameter types
            int n2 = q + 1;
            for (int x = 0; x < count; x++) {

                q = string.indexOf('\b', n2);
                String typeId = string.substring(n2, q);
                returnType = resolveClass(Long.parseLong(typeId, 36));
                if (x < count - 1)
                    paramTypes[x] = returnType;
                else
                    break;
                n2 = q + 1;
            }
            Class current = owner;
            while (true) {
                method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    resolved[i] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(271071819575215L);
                    continue;
                }
            }
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        method = findMethod(interfaces[j], name, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            resolved[i] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(271071819575215L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException").append(" in ");
            stringBuffer.append(owner.getName());
            stringBuffer.append(' ').append(returnType.getName());
            stringBuffer.append(' ').append(name);
            stringBuffer.append('(');
            for (int n3 = 0; n3 < paramTypes.length; n3++) {
                stringBuffer.append(paramTypes[n3].getName());
                if (n3 + 1 < paramTypes.length)
                    stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) cached;
    }

    private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long arg) {
        MethodHandle methodHandle = null;
        char code = string.charAt(0);
        java.lang.reflect.Field field = null;
        Method method = null;
        try {
            if (code == 226 || code == 88 || code == 66 || code == 217) {
                field = resolveField(arg);

                Class type = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();

                if (code == 226) // getfield
                {
                    methodHandle = lookup.findGetter(type, name, fieldType);
                } else if (code == 88) // putfield
                {
                    methodHandle = lookup.findSetter(type, name, fieldType);
                } else if (code == 66) // getstatic
                {
                    methodHandle = lookup.findStaticGetter(type, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(type, name, fieldType);
                }
            } else {
                method = resolveMethod(arg);
                Class type = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType0 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (code == 249) // invokevirtual
                {
                    methodHandle = lookup.findVirtual(type, name, methodType0);
                } else if (code == 231) // invokestatic
                {
                    methodHandle = lookup.findStatic(type, name, methodType0);
                } else // invokespecial
                {
                    methodHandle = lookup.findSpecial(type, name, methodType0, lookup.lookupClass());
                }
            }
            int count = methodType.parameterCount();
            methodHandle = MethodHandles.dropArguments(methodHandle, count - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder errorString = new StringBuilder();
            errorString.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(errorString.toString());
        }
        return methodHandle;
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] os) {
        MethodHandle methodHandle = null;
        Long long_ = (Long) os[os.length - 1];
        long arg = long_.longValue();
        methodHandle = buildHandle(lookup, mutableCallSite, string, methodType, arg);
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));

        Object[] os0 = (java.lang.Object[]) os;
        MethodHandle invoker = methodHandle.asSpreader(Object[].class, os0.length);
        try {
            return invoker.invoke(os0);
        } catch (Throwable throwable) {
            throw MouseBuffers.rethrow(throwable);
        }

    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = null;
        mutableCallSite = new MutableCallSite(methodType);

        try {
            MethodHandle h;
            h = bootstrapHandle1();
            h = h.asCollector(Object[].class, methodType.parameterCount());
            h = MethodHandles.insertArguments(h, 0, lookup, mutableCallSite, string, methodType);

            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(h, methodType));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), e);
        }

        return mutableCallSite;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bs, Object... args) {
            try {
                Object ret = bs.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();

                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bs, Object... args) {
            try {
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity(((Class<?>) args[2])).invoke(bs.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException inner) {
            if (inner.getCause() instanceof LinkageError) return (LinkageError) inner.getCause();

            LinkageError result = new IncompatibleClassChangeError(inner.getMessage());
            if (inner instanceof IllegalAccessException) result = new IllegalAccessError(inner.getMessage());
            if (inner instanceof NoSuchMethodException) result = new NoSuchMethodError(inner.getMessage());
            if (inner instanceof NoSuchFieldException) result = new NoSuchFieldError(inner.getMessage());

            result.initCause(inner.getCause() == null ? inner : inner.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    private static String linkString0(int id0, long id1) {
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                l = Linkage.keep(0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", decodeMethodType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(0, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle handle = cs.getTarget();
            return (String) handle.invokeExact(id0, id1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType decodeMethodType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String linkString1(int id0, long id1) {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                l = Linkage.keep(2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", decodeMethodType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(2, null, e);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle handle = cs.getTarget();
            return (String) handle.invokeExact(id0, id1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                l = Linkage.keep(3, MethodHandles.lookup().findStatic(MouseBuffers.class, "", invokeMethodType()), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(3, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(3, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType invokeMethodType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

}
