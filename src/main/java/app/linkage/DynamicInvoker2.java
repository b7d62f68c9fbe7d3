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

public class DynamicInvoker2 extends MemberBinding {
    private final MemberAccessor firstSite = this.bindField(DynamicInvoker2.decodeSite0(140, 335263954111946L), true, TypeConstants.VALUE_TYPE);
    private final MemberAccessor secondSite = this.bindField(DynamicInvoker2.decodeSite1(141, 335263954111946L), true, TypeConstants.VALUE_TYPE);
    private final MemberAccessor thirdSite = this.bindField(DynamicInvoker2.decodeSite2(142, 335263954111946L), true, TypeConstants.VALUE_TYPE);
    private final MemberAccessor fourthSite = this.bindField(DynamicInvoker2.decodeSite3(143, 335263954111946L), true, TypeConstants.VALUE_TYPE);
    private final MemberAccessor fifthSite = this.bindField(DynamicInvoker2.decodeSite4(144, 335263954111946L), true, TypeConstants.VALUE_TYPE);
    private final MemberAccessor sixthSite = this.bindField(DynamicInvoker2.decodeSite5(145, 335263954111946L), true, TypeConstants.VALUE_TYPE);
    // Encoded entries; replaced by the resolved Class, Field or Method once looked up
    private static final Object[] entries = new Object[5];
    // Decoded form of each entry
    private static final String[] decodedStrings = new String[5];

    public DynamicInvoker2() {
        super(TypeConstants.OWNER_TYPE);
    }

    private Object firstOp(Object target) {
        return this.firstSite.getObject(target);
    }

    private Object secondOp(Object target) {
        return this.secondSite.getObject(target);
    }

    private Object thirdOp(Object target) {
        return this.thirdSite.getObject(target);
    }

    private Object fourthOp(Object target) {
        return this.fourthSite.getObject(target);
    }

    private Object fifthOp(Object target) {
        return this.fifthSite.getObject(target);
    }

    private Object sixthOp(Object target) {
        return this.sixthSite.getObject(target);
    }

    static Object accessFirstOp(DynamicInvoker2 binding, Object target) {
        return binding.firstOp(target);
    }

    static Object accessSecondOp(DynamicInvoker2 binding, Object target) {
        return binding.secondOp(target);
    }

    static Object accessThirdOp(DynamicInvoker2 binding, Object target) {
        return binding.thirdOp(target);
    }

    static Object accessFourthOp(DynamicInvoker2 binding, Object target) {
        return binding.fourthOp(target);
    }

    static Object accessFifthOp(DynamicInvoker2 binding, Object target) {
        return binding.fifthOp(target);
    }

    static Object accessSixthOp(DynamicInvoker2 binding, Object target) {
        return binding.sixthOp(target);
    }

    // The upper bits of the key select the entry; the lower bits give the XOR key used to decode it
    private static int decodeIndex(long encoded) {
        int i = (int) (encoded >>> 46);
        if (decodedStrings[i] != null) {
            return i;
        }
        Object entry = entries[i];
        if (!(entry instanceof String)) {
            return i;
        }
        int base;
        switch ((int) ((encoded >>> 42) & 0x3fL)) {
            case 0:
                base = 10;
                break;
            case 1:
                base = 25;
                break;
            case 2:
                base = 58;
                break;
            case 3:
                base = 0;
                break;
            case 4:
                base = 46;
                break;
            case 5:
                base = 33;
                break;
            case 6:
                base = 9;
                break;
            case 7:
                base = 42;
                break;
            case 8:
                base = 53;
                break;
            case 9:
                base = 21;
                break;
            case 10:
                base = 51;
                break;
            case 11:
                base = 12;
                break;
            case 12:
                base = 39;
                break;
            case 13:
                base = 52;
                break;
            case 14:
                base = 7;
                break;
            case 15:
                base = 57;
                break;
            case 16:
                base = 55;
                break;
            case 17:
                base = 38;
                break;
            case 18:
                base = 13;
                break;
            case 19:
                base = 37;
                break;
            case 20:
                base = 56;
                break;
            case 21:
                base = 54;
                break;
            case 22:
                base = 28;
                break;
            case 23:
                base = 49;
                break;
            case 24:
                base = 17;
                break;
            case 25:
                base = 14;
                break;
            case 26:
                base = 6;
                break;
            case 27:
                base = 29;
                break;
            case 28:
                base = 41;
                break;
            case 29:
                base = 18;
                break;
            case 30:
                base = 43;
                break;
            case 31:
                base = 4;
                break;
            case 32:
                base = 15;
                break;
            case 33:
                base = 34;
                break;
            case 34:
                base = 19;
                break;
            case 35:
                base = 40;
                break;
            case 36:
                base = 45;
                break;
            case 37:
                base = 31;
                break;
            case 38:
                base = 24;
                break;
            case 39:
                base = 27;
                break;
            case 40:
                base = 8;
                break;
            case 41:
                base = 5;
                break;
            case 42:
                base = 22;
                break;
            case 43:
                base = 61;
                break;
            case 44:
                base = 36;
                break;
            case 45:
                base = 11;
                break;
            case 46:
                base = 32;
                break;
            case 47:
                base = 20;
                break;
            case 48:
                base = 2;
                break;
            case 49:
                base = 35;
                break;
            case 50:
                base = 47;
                break;
            case 51:
                base = 26;
                break;
            case 52:
                base = 23;
                break;
            case 53:
                base = 3;
                break;
            case 54:
                base = 44;
                break;
            case 55:
                base = 50;
                break;
            case 56:
                base = 60;
                break;
            case 57:
                base = 16;
                break;
            case 58:
                base = 30;
                break;
            case 59:
                base = 48;
                break;
            case 60:
                base = 63;
                break;
            case 61:
                base = 62;
                break;
            case 62:
                base = 1;
                break;
            default:
                base = 59;
                break;
        }
        int b = base;
        int[] keys = new int[6];
        int i2 = 0;
        while (i2 < 6) {
            int v = ((int) ((encoded >>> (7 * (5 - i2))) & 0x7fL)) - b;
            if (v < 0) {
                v += 128;
            }
            keys[i2] = v;
            i2++;
        }
        char[] result = ((String) entry).toCharArray();
        int i3 = 0;
        while (i3 < result.length) {
            int k = keys[i3 % keys.length];
            if (k == 0) {
                break;
            }
            result[i3] = (char) (result[i3] ^ k);
            i3++;
        }
        decodedStrings[i] = new String(result);
        return i;
    }

    private static void initStrings() {
        entries[0] = "04\t";
        entries[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    private static Class loadClass(long encoded) {
        int i = decodeIndex(encoded);
        Object obj = entries[i];
        Class clazz;
        try {
            if (obj instanceof String) {
                clazz = Class.forName(decodedStrings[i]);
                entries[i] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        clazz = (Class) obj;
        return clazz;
    }

    private static Field findDeclaredField(Class c, String name, Class type) {
        for (Field f : c.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class c, String name, Class type) {
        Field f2 = findDeclaredField(c, name, type);
        if (f2 != null) {
            return f2;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field f3 = findFieldInHierarchy(interfaces[i], name, type);
                if (f3 != null) {
                    return f3;
                }
            }
        }
        return null;
    }

    // The spec is "owner<BS>name<BS>type" with base-36 class keys, separated by backspace characters
    private static Field resolveField(long encoded) {
        int index = decodeIndex(encoded);
        Object entry = entries[index];
        Field field2 = null;
        if (entry instanceof String) {
            String spec = decodedStrings[index];
            int p = spec.indexOf(8);
            Class ownerClass = loadClass(Long.parseLong(spec.substring(0, p), 36));
            int start = p + 1;
            int p2 = spec.indexOf(8, start);
            String fieldName = spec.substring(start, p2);
            int typeStart = p2 + 1;
            Class fieldType = loadClass(Long.parseLong(spec.substring(typeStart), 36));
            Class current = ownerClass;
            while (true) {
                Field found = findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    field2 = found;
                    break;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int i = 0;
                    while (true) {
                        if (i >= interfaces.length) {
                            break;
                        }
                        Field found2 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (found2 != null) {
                            field2 = found2;
                            break;
                        }
                        i++;
                    }
                }
                if (field2 != null) {
                    break;
                } else if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buf.toString());
                } else {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = loadClass(237447024586846L);
                    }
                }
            }
            Field field3 = field2;
            entries[index] = field3;
            return field3;
        }
        return (Field) entry;
    }

    private static Method findDeclaredMethod(Class c, String name, Class type, int count, Class[] params) {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == type) {
                Class[] pTypes = m.getParameterTypes();
                if (pTypes.length == count) {
                    int i = 0;
                    while (i < count && pTypes[i] == params[i]) {
                        i++;
                    }
                    if (i == count) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class c, String name, Class type, int count, Class[] params) {
        Method m2 = findDeclaredMethod(c, name, type, count, params);
        if (m2 != null) {
            return m2;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method m3 = findMethodInHierarchy(interfaces[i], name, type, count, params);
                if (m3 != null) {
                    return m3;
                }
            }
        }
        return null;
    }

    // The spec is "owner<BS>name<BS>param...<BS>return<BS>"; the last class key is the return type
    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decodedStrings[index];
            int p = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, p), 36));
            int start = p + 1;
            int typeStart = spec.indexOf(8, start);
            String methodName = spec.substring(start, typeStart);
            int count = -1;
            int search = typeStart;
            do {
                count++;
                search++;
            } while ((search = spec.indexOf(8, search)) > -1);
            Class[] paramTypes = new Class[count - 1];
            int i = 0;
            int position = typeStart + 1;
            Class type = null;
            while (i < count) {
                int next = spec.indexOf(8, position);
                Class type2 = loadClass(Long.parseLong(spec.substring(position, next), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = type2;
                }
                i++;
                position = next + 1;
                type = type2;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, type, paramTypes.length, paramTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                } else if (current.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    current = current.getSuperclass();
                    if (current == null) {
                        current = loadClass(237447024586846L);
                        continue;
                    }
                }
            }
            Class current2 = owner;
            while (true) {
                Class[] interfaces = current2.getInterfaces();
                if (interfaces != null) {
                    int i2 = 0;
                    while (true) {
                        if (i2 >= interfaces.length) {
                            break;
                        }
                        Method method2 = findMethodInHierarchy(interfaces[i2], methodName, type, paramTypes.length, paramTypes);
                        if (method2 != null) {
                            Method result2 = method2;
                            entries[index] = result2;
                            return result2;
                        }
                        i2++;
                    }
                }
                if (current2.getName().equals("java.lang.Object")) {
                    break;
                }
                current2 = current2.getSuperclass();
                if (current2 == null) {
                    current2 = loadClass(237447024586846L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(methodName).append('(');
            int i3 = 0;
            while (i3 < paramTypes.length) {
                buf.append(paramTypes[i3].getName());
                if (i3 + 1 < paramTypes.length) {
                    buf.append(", ");
                }
                i3++;
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) entry;
    }

    // The first character of the tag selects the kind of access: field getters/setters or virtual/static/special calls
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String tag, MethodType mt, long encoded) {
        char access = tag.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle mthd;
        try {
            if (access == 'G' || access == 198 || access == 'f' || access == 250) {
                field = resolveField(encoded);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class cls2 = field.getType();
                if (access == 'G') {
                    mthd = lookup.findGetter(cls, name, cls2);
                } else if (access == 198) {
                    mthd = lookup.findSetter(cls, name, cls2);
                } else if (access == 'f') {
                    mthd = lookup.findStaticGetter(cls, name, cls2);
                } else {
                    mthd = lookup.findStaticSetter(cls, name, cls2);
                }
            } else {
                method = resolveMethod(encoded);
                Class cls3 = method.getDeclaringClass();
                String name2 = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (access == 202) {
                    mthd = lookup.findVirtual(cls3, name2, mtype);
                } else if (access == 'z') {
                    mthd = lookup.findStatic(cls3, name2, mtype);
                } else {
                    mthd = lookup.findSpecial(cls3, name2, mtype, lookup.lookupClass());
                }
            }
            return MethodHandles.dropArguments(mthd, mt.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String tag, MethodType mt, Object[] rawArgs) {
        try {
            long encoded = ((Long) rawArgs[rawArgs.length - 1]).longValue();
            MethodHandle mh = createHandle(lookup, callSite, tag, mt, encoded);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, rawArgs.length).invoke(rawArgs);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String tag, MethodType mt) {
        MutableCallSite result = new MutableCallSite(mt);
        try {
            MethodHandle mh = MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, mt.parameterCount()), 0, caller, result, tag, mt);
            result.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return result;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + tag + " : " + mt.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeSite0(int i, long key) {
        LinkCell linkCell = LinkCell.cells.get(0);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(0, null, th);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable th2) {
            throw LinkCell.pass(th2);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linkCell = LinkCell.cells.get(1);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkCell = LinkCell.keep(1, null, LinkCell.failure(ex));
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(1, null, th);
            }
        }
        return (MethodHandle) linkCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType decodeType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    private static String decodeSite1(int i, long key) {
        LinkCell linkCell = LinkCell.cells.get(2);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(2, null, th);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable th2) {
            throw LinkCell.pass(th2);
        }
    }

    private static String decodeSite2(int i, long key) {
        LinkCell linkCell = LinkCell.cells.get(3);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(3, null, th);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable th2) {
            throw LinkCell.pass(th2);
        }
    }

    private static String decodeSite3(int i, long key) {
        LinkCell linkCell = LinkCell.cells.get(4);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(4, null, th);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable th2) {
            throw LinkCell.pass(th2);
        }
    }

    private static String decodeSite4(int i, long key) {
        LinkCell linkCell = LinkCell.cells.get(5);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(5, null, th);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable th2) {
            throw LinkCell.pass(th2);
        }
    }

    private static String decodeSite5(int i, long key) {
        LinkCell linkCell = LinkCell.cells.get(6);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(6, null, th);
            }
        }
        try {
            return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable th2) {
            throw LinkCell.pass(th2);
        }
    }

    private static MethodHandle collectorHandle() {
        LinkCell linkCell = LinkCell.cells.get(7);
        if (linkCell == null) {
            try {
                linkCell = LinkCell.keep(7, MethodHandles.lookup().findStatic(DynamicInvoker2.class, "", linkType()), null);
            } catch (ReflectiveOperationException ex) {
                linkCell = LinkCell.keep(7, null, LinkCell.failure(ex));
            } catch (LinkageError th) {
                linkCell = LinkCell.keep(7, null, th);
            }
        }
        return (MethodHandle) linkCell.get();
    }

    private static MethodType linkType() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = MethodType.class;
        clsArr[4] = Object[].class;
        return MethodType.methodType(Object.class, clsArr);
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        LinkCell(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        static LinkCell keep(int slot, Object value2, LinkageError error2) {
            LinkCell created = new LinkCell(value2, error2);
            cells.compareAndSet(slot, null, created);
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value2 = bootstrap.invokeWithArguments(args);
                if (!(value2 instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) value2).getTarget().type().equals(args[2])) {
                    return value2;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            if (cause.getCause() instanceof LinkageError) {
                error = (LinkageError) cause.getCause();
            } else {
                error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
            }
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        DynamicInvoker2.initStrings();
    }
}
