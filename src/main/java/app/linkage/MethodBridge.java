package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MethodBridge extends MemberBinding {
    private MemberAccessor entries = this.bindField(linkedString0(742, 283186326379796L), true, Set.class);
    private Invoker indexer = this.bindMethod(linkedString1(743, 283186326379796L), true, TypeConstants.elementType, Integer.TYPE);
    private Invoker assigner = this.bindMethod(linkedString2(744, 283186326379796L), true, Void.TYPE, Integer.TYPE, TypeConstants.elementType);

    public MethodBridge() {
        super(TypeConstants.ownerType);
    }

    public Set entriesOf(Object target) {
        return (Set) this.entries.getObject(target);
    }

    public Object getAt(Object target, int index) {
        return this.indexer.invoke(target, new Object[]{Integer.valueOf(index)});
    }

    public void setAt(Object target, int index, PropertyHandle value) {
        this.assigner.invoke(target, new Object[]{Integer.valueOf(index), value.getHandle()});
    }

    private static final Object[] constantPool = new Object[5];
    private static final String[] classNames = new String[5];

    // Decodes the pooled string selected by the key in place, once, and returns its slot.
    private static int resolveIndex(long keyed) {
        int index = (int) (keyed >>> 46);
        if (classNames[index] != null) {
            return index;
        }

        Object tombstone = constantPool[index];
        if (!(tombstone instanceof String)) {
            return index;
        }

        int base;
        switch ((int) (keyed >>> 42 & 63)) {
            case 0:
                base = 56;
                break;
            case 1:
                base = 31;
                break;
            case 2:
                base = 53;
                break;
            case 3:
                base = 29;
                break;
            case 4:
                base = 12;
                break;
            case 5:
                base = 27;
                break;
            case 6:
                base = 26;
                break;
            case 7:
                base = 38;
                break;
            case 8:
                base = 35;
                break;
            case 9:
                base = 46;
                break;
            case 10:
                base = 16;
                break;
            case 11:
                base = 24;
                break;
            case 12:
                base = 40;
                break;
            case 13:
                base = 57;
                break;
            case 14:
                base = 25;
                break;
            case 15:
                base = 22;
                break;
            case 16:
                base = 5;
                break;
            case 17:
                base = 10;
                break;
            case 18:
                base = 62;
                break;
            case 19:
                base = 17;
                break;
            case 20:
                base = 48;
                break;
            case 21:
                base = 1;
                break;
            case 22:
                base = 59;
                break;
            case 23:
                base = 54;
                break;
            case 24:
                base = 6;
                break;
            case 25:
                base = 45;
                break;
            case 26:
                base = 21;
                break;
            case 27:
                base = 44;
                break;
            case 28:
                base = 32;
                break;
            case 29:
                base = 51;
                break;
            case 30:
                base = 61;
                break;
            case 31:
                base = 49;
                break;
            case 32:
                base = 34;
                break;
            case 33:
                base = 7;
                break;
            case 34:
                base = 3;
                break;
            case 35:
                base = 15;
                break;
            case 36:
                base = 19;
                break;
            case 37:
                base = 13;
                break;
            case 38:
                base = 58;
                break;
            case 39:
                base = 55;
                break;
            case 40:
                base = 0;
                break;
            case 41:
                base = 37;
                break;
            case 42:
                base = 39;
                break;
            case 43:
                base = 9;
                break;
            case 44:
                base = 41;
                break;
            case 45:
                base = 50;
                break;
            case 46:
                base = 28;
                break;
            case 47:
                base = 36;
                break;
            case 48:
                base = 4;
                break;
            case 49:
                base = 2;
                break;
            case 50:
                base = 8;
                break;
            case 51:
                base = 63;
                break;
            case 52:
                base = 42;
                break;
            case 53:
                base = 11;
                break;
            case 54:
                base = 60;
                break;
            case 55:
                base = 14;
                break;
            case 56:
                base = 43;
                break;
            case 57:
                base = 18;
                break;
            case 58:
                base = 47;
                break;
            case 59:
                base = 30;
                break;
            case 60:
                base = 52;
                break;
            case 61:
                base = 20;
                break;
            case 62:
                base = 23;
                break;
            default:
                base = 33;
        }

        int[] keys = new int[6];

        int i;
        for (i = 0; i < 6; i++) {
            int v = (int) (keyed >>> 7 * (5 - i) & 127) - base;
            if (v < 0) {
                v += 128;
            }
            keys[i] = v;
        }

        char[] chars = ((String) tombstone).toCharArray();
        for (i = 0; i < chars.length; i++) {
            int v = keys[i % keys.length];
            if (v == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ v);
        }

        classNames[index] = new String(chars);
        return index;
    }

    static {
        constantPool[0] = "";
        constantPool[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        constantPool[2] = "";
        constantPool[3] = "";
        constantPool[4] = "";
    }

    private static Class resolveClass(long keyed) {
        Class clazz;
        int index = resolveIndex(keyed);
        Object tombstone = constantPool[index];
        try {
            if (tombstone instanceof String) {
                clazz = Class.forName(classNames[index]);
                constantPool[index] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class) tombstone;
        return clazz;
    }

    private static Field findField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class clazz, String name, Class type) {
        Field field = findField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInInterfaces(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long keyed) {
        Field field = null;
        int index = resolveIndex(keyed);

        Object tombstone = constantPool[index];
        if (tombstone instanceof String) {
            String className = classNames[index];
            // owner class key, field name and field type key, separated by '\b'
            int start = 0;
            int end = className.indexOf('\b', start);
            Class clazz = resolveClass(Long.parseLong(className.substring(start, end), 36));

            start = end + 1;
            end = className.indexOf('\b', start);
            String name = className.substring(start, end);

            start = end + 1;
            Class type = resolveClass(Long.parseLong(className.substring(start), 36));
            for (Class cls = clazz; ; ) {
                field = findField(cls, name, type);
                if (field != null) {
                    break;
                }

                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], name, type);
                        if (field != null) {
                            break;
                        }
                    }
                }
                if (field != null) {
                    break;
                }

                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(211127801722969l);
                }
            }
            tombstone = field;
            constantPool[index] = tombstone;
        }
        return (Field) tombstone;
    }

    private static Method findMethod(Class clazz, String name, Class returnType, int count, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] params = method.getParameterTypes();
                if (params.length == count) {
                    for (int p = 0; ; p++) {
                        if (p >= count) {
                            return method;
                        }
                        if (params[p] != paramTypes[p]) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class clazz, String name, Class returnType, int count, Class[] paramTypes) {
        Method method = findMethod(clazz, name, returnType, count, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInInterfaces(interfaces[i], name, returnType, count, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long customized_constant) {
        Method method = null;
        // calculate index
        int index = resolveIndex(customized_constant);

        Object tombstone2 = constantPool[index];
        if (tombstone2 instanceof String) {
            String className = classNames[index];

            // owner class key, method name, parameter type keys and return type key, separated by '\b'
            int start = 0;
            int end = className.indexOf('\b', start);
            Class clazz = resolveClass(Long.parseLong(className.substring(start, end), 36));

            start = end + 1;
            end = className.indexOf('\b', start);
            String name = className.substring(start, end);

            // count the separators that follow the name
            int count = -1;
            int ep = end;
            do {
                count++;
                ep++;
            } while ((ep = className.indexOf('\b', ep)) > -1);
            Class[] paramTypes = new Class[count - 1];

            Class returnType = null;
            start = end + 1;
            for (int i = 0; i < paramTypes.length + 1; i++) {
                end = className.indexOf('\b', start);
                returnType = resolveClass(Long.parseLong(className.substring(start, end), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }

            for (Class clazz2 = clazz; ; ) {
                method = findMethod(clazz2, name, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    break;
                }
                String n = clazz2.getName();
                if (n.equals("java.lang.Object")) {
                    break;
                }
                clazz2 = clazz2.getSuperclass();
                if (clazz2 == null) {
                    clazz2 = resolveClass(211127801722969l);
                    continue;
                }
            }

            for (Class clazz3 = clazz; ; ) {
                if (method != null) {
                    break;
                }
                Class[] interfaces = clazz3.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethodInInterfaces(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            break;
                        }
                    }
                }
                if (method != null) {
                    break;
                } else {
                    String n = clazz3.getName();
                    if (n.equals("java.lang.Object")) {
                        break;
                    }
                    clazz3 = clazz3.getSuperclass();
                    if (clazz3 == null) {
                        clazz3 = resolveClass(211127801722969l);
                    }
                }
            }

            if (method == null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                for (int i = 0; i < paramTypes.length; i++) {
                    buffer.append(paramTypes[i].getName());
                    if (i + 1 < paramTypes.length) {
                        buffer.append(", ");
                    }
                }
                buffer.append(')');
                throw new RuntimeException(buffer.toString());
            }

            constantPool[index] = method;
            tombstone2 = method;
        }
        return (Method) tombstone2;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType expectedType, long customized_constant) {
        char type = name.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle = null;
        try {
            if (type == 240 || type == 252 || type == 100 || type == 202) {
                if (type == 240 || type == 252) {
                    field = resolveField(customized_constant);
                    Class clazz = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class fieldType = field.getType();
                    if (type == 240) {
                        handle = caller.findGetter(clazz, fieldName, fieldType);
                    } else if (type == 252) {
                        handle = caller.findSetter(clazz, fieldName, fieldType);
                    }
                } else {
                    field = resolveField(customized_constant);
                    Class clazz = field.getDeclaringClass();
                    String fieldName = field.getName();
                    Class fieldType = field.getType();
                    if (type == 100) {
                        handle = caller.findStaticGetter(clazz, fieldName, fieldType);
                    } else {
                        handle = caller.findStaticSetter(clazz, fieldName, fieldType);
                    }
                }
            } else {
                method = resolveMethod(customized_constant);
                Class clazz = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == 199) {
                    handle = caller.findVirtual(clazz, methodName, methodType);
                } else if (type == 212) {
                    handle = caller.findStatic(clazz, methodName, methodType);
                } else {
                    handle = caller.findSpecial(clazz, methodName, methodType, caller.lookupClass());
                }
            }
            int parameterCount = expectedType.parameterCount();
            handle = MethodHandles.dropArguments(handle, parameterCount - 1, Long.TYPE);
        } catch (Exception ex) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return handle;
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType expectedType, Object[] args) {
        try {
            long customized_constant = ((Long) args[args.length - 1]).longValue();

            MethodHandle handle = createHandle(caller, callSite, name, expectedType, customized_constant);

            callSite.setTarget(MethodHandles.explicitCastArguments(handle, expectedType));
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType expectedType) {
        MutableCallSite callSite = new MutableCallSite(expectedType);
        try {
            MethodHandle mh = linkHandle1();
            mh = mh.asCollector(Object[].class, expectedType.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, callSite, name, expectedType);
            mh = MethodHandles.explicitCastArguments(mh, expectedType);
            callSite.setTarget(mh);
            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + expectedType.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable object) throws T {
        throw (T) object;
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells;

        static {
            int size = 5;
            cells = new AtomicReferenceArray<LinkCell>(size);
        }

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));

            return cells.get(cell);
        }

        Object getValue() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object makeSite(MethodHandle handle, Object... args) {
            try {
                Object cs = handle.invokeWithArguments(args);

                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object makeConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 ||
                        handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());

            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }

            error.initCause((ex.getCause() == null) ? ex : ex.getCause()); return error;
        }

        static <T extends Throwable> RuntimeException rethrowThrowable(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String linkedString0(int encoded, long key) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(linkHandle0(), MethodHandles.lookup(), "", linkType1());
                cell = LinkCell.store(0, site, null);
            } catch (LinkageError error) {
                cell = LinkCell.store(0, null, error);
            }
        }
        try {
            String v = (String) ((java.lang.invoke.CallSite) cell.getValue()).getTarget().invokeExact(encoded, key);
            return v;
        } catch (Throwable throwable) {
            throw LinkCell.rethrowThrowable(throwable);
        }
    }

    private static MethodHandle linkHandle0() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", linkType0());
                cell = LinkCell.store(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkCell.store(1, null, LinkCell.toLinkageError(ex));
            } catch (LinkageError error) {
                cell = LinkCell.store(1, null, error);
            }
        }
        return (MethodHandle) cell.getValue();
    }

    private static MethodType linkType1() {
        Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE}
        ;
        return MethodType.methodType(String.class, types);
    }

    private static MethodType linkType0() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}
        ;
        return MethodType.methodType(CallSite.class, types);
    }

    private static String linkedString1(int encoded, long key) {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(linkHandle0(), MethodHandles.lookup(), "", linkType1());
                cell = LinkCell.store(2, site, null);
            } catch (LinkageError error) {
                cell = LinkCell.store(2, null, error);
            }
        }
        try {
            String v = (String) ((java.lang.invoke.CallSite) cell.getValue()).getTarget().invokeExact(encoded, key);
            return v;
        } catch (Throwable throwable) {
            throw LinkCell.rethrowThrowable(throwable);
        }
    }

    private static String linkedString2(int encoded, long key) {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = LinkCell.makeSite(linkHandle0(), MethodHandles.lookup(), "", linkType1());
                cell = LinkCell.store(3, site, null);
            } catch (LinkageError error) {
                cell = LinkCell.store(3, null, error);
            }
        }
        try {
            String v = (String) ((java.lang.invoke.CallSite) cell.getValue()).getTarget().invokeExact(encoded, key);
            return v;
        } catch (Throwable throwable) {
            throw LinkCell.rethrowThrowable(throwable);
        }
    }

    private static MethodHandle linkHandle1() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(MethodBridge.class, "", linkType2());
                cell = LinkCell.store(4, handle, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkCell.store(4, null, LinkCell.toLinkageError(ex));
            } catch (LinkageError error) {
                cell = LinkCell.store(4, null, error);
            }
        }
        return (MethodHandle) cell.getValue();
    }

    private static MethodType linkType2() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
        ;
        return MethodType.methodType(Object.class, types);
    }
}
