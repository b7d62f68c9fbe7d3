package app.linkage;

import com.google.common.base.Predicate;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FilteredListInvoker extends MemberBinding {
    private final Invoker callSite;

    private static final Object[] constants = new Object[5];
    private static final String[] names = new String[5];
    static {
        initConstants();
    }

    public FilteredListInvoker() {
        super(Items.filteredListOwner);
        if (GameVersion.getMajorVersion() == 13) {
            callSite =
            bindMethod(bootstrapString(776, 325432596957903L), true, void.class,
                        Items.filterSubjectType, Items.filterScopeType, List.class, Items.filterPredicateType);
        } else {
            callSite =
            bindMethod(alternateBootstrapString(777, 325432596957903L), true, void.class,
                        Items.filterSubjectType, Items.filterScopeType, List.class, Predicate.class);
        }
    }

    public void invoke(Object owner, Object entity, Object renderMatrix, List boxes, Object projection) {
        callSite.invoke(owner, new Object[]{entity, renderMatrix, boxes, projection});
    }

    // Decodes the entry at the index held in the id's upper bits once and returns that index.
    private static int decodeName(long nameId) {
        int index = (int)(nameId >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object constant = constants[index];
        if (!(constant instanceof String)) {
            return index;
        }
        int key = 0;
        switch ((int)(nameId >>> 42 & 0x3F)) {
        case 0:
            key = 34;
            break;
        case 1:
            key = 9;
            break;
        case 2:
            key = 31;
            break;
        case 3:
            key = 58;
            break;
        case 4:
            key = 61;
            break;
        case 5:
            key = 60;
            break;
        case 6:
            key = 29;
            break;
        case 7:
            key = 21;
            break;
        case 8:
            key = 52;
            break;
        case 9:
            key = 62;
            break;
        case 10:
            key = 10;
            break;
        case 11:
            key = 20;
            break;
        case 12:
            key = 26;
            break;
        case 13:
            key = 22;
            break;
        case 14:
            key = 40;
            break;
        case 15:
            key = 49;
            break;
        case 16:
            key = 18;
            break;
        case 17:
            key = 16;
            break;
        case 18:
            key = 23;
            break;
        case 19:
            key = 1;
            break;
        case 20:
            key = 53;
            break;
        case 21:
            key = 48;
            break;
        case 22:
            key = 27;
            break;
        case 23:
            key = 50;
            break;
        case 24:
            key = 17;
            break;
        case 25:
            key = 43;
            break;
        case 26:
            key = 25;
            break;
        case 27:
            key = 4;
            break;
        case 28:
            key = 14;
            break;
        case 29:
            key = 47;
            break;
        case 30:
            key = 42;
            break;
        case 31:
            key = 63;
            break;
        case 32:
            key = 0;
            break;
        case 33:
            key = 39;
            break;
        case 34:
            key = 46;
            break;
        case 35:
            key = 11;
            break;
        case 36:
            key = 37;
            break;
        case 37:
            key = 55;
            break;
        case 38:
            key = 24;
            break;
        case 39:
            key = 41;
            break;
        case 40:
            key = 6;
            break;
        case 41:
            key = 7;
            break;
        case 42:
            key = 12;
            break;
        case 43:
            key = 36;
            break;
        case 44:
            key = 13;
            break;
        case 45:
            key = 33;
            break;
        case 46:
            key = 15;
            break;
        case 47:
            key = 30;
            break;
        case 48:
            key = 28;
            break;
        case 49:
            key = 51;
            break;
        case 50:
            key = 38;
            break;
        case 51:
            key = 19;
            break;
        case 52:
            key = 8;
            break;
        case 53:
            key = 54;
            break;
        case 54:
            key = 35;
            break;
        case 55:
            key = 44;
            break;
        case 56:
            key = 45;
            break;
        case 57:
            key = 3;
            break;
        case 58:
            key = 32;
            break;
        case 59:
            key = 2;
            break;
        case 60:
            key = 59;
            break;
        case 61:
            key = 5;
            break;
        case 62:
            key = 57;
            break;
        default:
            key = 56;
            break;
        }
        int[] codes = new int[6];
        for (int pos = 0; pos < 6; ++pos) {
            int code = (int)(nameId >>> 7 * (5 - pos) & 0x7F) - key;
            if (code < 0) {
                code += 128;
            }
            codes[pos] = code;
        }
        String encoded = (String)constant;
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; ++pos) {
            int code = codes[pos % codes.length];
            if (code == 0) {
                break;
            }
            chars[pos] ^= code;
        }
        names[index] = new String(chars);
        return index;
    }

    private static void initConstants() {
        Object[] constants = FilteredListInvoker.constants;
        constants[0] = "";
        constants[1] = int.class;
        names[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    private static Class loadClass(long nameId) {
        Object constant = null;
        int index = decodeName(nameId);
        constant = constants[index];
        try {
            if (constant instanceof String) {
                Class loaded = Class.forName(names[index]);
                constants[index] = loaded;
                return loaded;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)constant;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Class[] interfaces;
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] classArray = interfaces = type.getInterfaces();
        if (classArray != null) {
            for (int index = 0; index < classArray.length; ++index) {
                Field inherited = findFieldInInterfaces(interfaces[index], name, fieldType);
                if (inherited == null) continue;
                return inherited;
            }
        }
        return null;
    }

    // Resolves an encoded "owner, name, type" field spec through superclasses and interfaces and caches it.
    private static Field resolveField(long nameId) {
        int index = decodeName(nameId);
        Object cached = constants[index];
        if (cached instanceof String) {
            String spec = names[index];
            int pos = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, pos), 36));
            int start = pos + 1;
            pos = spec.indexOf(8, start);
            String fieldName = spec.substring(start, pos);
            start = pos + 1;
            Class fieldType = loadClass(Long.parseLong(spec.substring(start), 36));
            Class current = owner;
            while (true) {
                Class[] interfaces;
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    constants[index] = field;
                    return field;
                }
                Class<?>[] classArray = interfaces = current.getInterfaces();
                if (classArray != null) {
                    for (int idx = 0; idx < interfaces.length; ++idx) {
                        Field inherited = findFieldInInterfaces(interfaces[idx], fieldName, fieldType);
                        if (inherited == null) continue;
                        constants[index] = inherited;
                        return inherited;
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }
                if ((current = current.getSuperclass()) != null) continue;
                current = loadClass(232537994931040L);
            }
        }
        return (Field)cached;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        candidates:
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] actual = method.getParameterTypes();
            if (actual.length != parameterCount) continue;
            for (int idx = 0; idx < parameterCount; ++idx) {
                if (actual[idx] != parameterTypes[idx]) continue candidates;
            }
            return method;
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Class[] interfaces;
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] classArray = interfaces = type.getInterfaces();
        if (classArray != null) {
            for (int idx = 0; idx < classArray.length; ++idx) {
                Method inherited = findMethodInInterfaces(interfaces[idx], name, returnType, parameterCount, parameterTypes);
                if (inherited == null) continue;
                return inherited;
            }
        }
        return null;
    }

    // Resolves an encoded "owner, name, parameter types..., return type" method spec and caches it.
    private static Method resolveMethod(long nameId) {
        int index = decodeName(nameId);
        Object cached = constants[index];
        if (cached instanceof String) {
            String spec = names[index];
            int pos = spec.indexOf(8);
            Class owner = loadClass(Long.parseLong(spec.substring(0, pos), 36));
            int start = pos + 1;
            pos = spec.indexOf(8, start);
            String methodName = spec.substring(start, pos);
            int elementCount = -1;
            int probe = pos;
            do {
                ++elementCount;
                ++probe;
            } while ((probe = spec.indexOf(8, probe)) > -1);
            Class[] parameterTypes = new Class[elementCount - 1];
            int kind = 0;
            Class returnType = null;
            start = pos + 1;
            while (kind < elementCount) {
                String token = spec;
                pos = token.indexOf(8, start);
                returnType = loadClass(Long.parseLong(token.substring(start, pos), 36));
                if (kind < parameterTypes.length) {
                    parameterTypes[kind] = returnType;
                }
                start = pos + 1;
                ++kind;
            }
            Class current = owner;
            while (true) {
                Class[] interfaces;
                Method method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    constants[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = loadClass(232537994931040L);
                continue;
            }
            current = owner;
            while (true) {
                Class[] interfaces;
                Class[] classArray = interfaces = current.getInterfaces();
                if (classArray != null) {
                    for (int idx = 0; idx < interfaces.length; ++idx) {
                        Method inherited = findMethodInInterfaces(interfaces[idx], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (inherited == null) continue;
                        constants[index] = inherited;
                        return inherited;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = loadClass(232537994931040L);
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int idx = 0; idx < parameterTypes.length; ++idx) {
                message.append(parameterTypes[idx].getName());
                if (idx + 1 >= parameterTypes.length) continue;
                message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method)cached;
    }

    // The first character of the name selects the access kind: field getters/setters or virtual/static/special calls.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long nameId) {
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle target;
            MethodHandle handle;
            if (kind == 'X' || kind == 'I' || kind == 'y' || kind == 'H') {
                field = resolveField(nameId);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'X') {
                    target = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'I') {
                    target = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 'y') {
                    target = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                    target = handle;
                }
            } else {
                Class<?> owner;
                method = resolveMethod(nameId);
                owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e7') {
                    target = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 'C') {
                    target = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
                    target = handle;
                }
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite thisSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(caller, thisSite, name, type, (Long)args[args.length - 1]);
            thisSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw FilteredListInvoker.rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
        return callSite;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String bootstrapString(int index, long key) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String alternateBootstrapString(int index, long key) {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle invokerHandle() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, MethodHandles.lookup().findStatic(FilteredListInvoker.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(3, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType invokerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
