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

/**
 * The slider feature
 */
public class SliderModule2 extends Module3 {
    
    private final DoubleSetting slider;
    
    public SliderModule2() {
        super(Strings.get(447), 0xFF00FFE5, Category.DEFAULT, Strings.get(448));
        slider = DoubleSetting.create(this, stringSite0(449, 346610795830652L), stringSite1(450, 346610795830652L), "", 0.0, 0.35, 1.0, 0.01);
        addSettings(new ConfigEntry[] { this.slider });
    }
    
    public float getSafeValue() {
        if (!this.isEnabled()) return 0.0F;
        return this.slider.getValue().floatValue();
    }
    
    /**
     *  Returns the value of the slider
     *  @return float
     */
    public float getValue() {
        return this.slider.getValue().floatValue();
    }
    
    private static final Object[] objectCache = new Object[5];
    private static final String[] stringCache = new String[5];
    
    // Decodes the cached descriptor at the index carried in the key and returns that index
    private static int getr(long key) {
        int index = (int) (key >>> 46);
        if (stringCache[index] != null) {
            return index;
        } else {
            Object cached = objectCache[index];
            if (!(cached instanceof String)) {
                return index;
            } else {
                int shift = 0;
                switch ((int) ((key >>> 42) & 63)) {
                case 0:
                    shift = 52;
                    break;
                case 1:
                    shift = 22;
                    break;
                case 2:
                    shift = 41;
                    break;
                case 3:
                    shift = 46;
                    break;
                case 4:
                    shift = 48;
                    break;
                case 5:
                    shift = 50;
                    break;
                case 6:
                    shift = 45;
                    break;
                case 7:
                    shift = 20;
                    break;
                case 8:
                    shift = 55;
                    break;
                case 9:
                    shift = 21;
                    break;
                case 10:
                    shift = 12;
                    break;
                case 11:
                    shift = 29;
                    break;
                case 12:
                    shift = 31;
                    break;
                case 13:
                    shift = 33;
                    break;
                case 14:
                    shift = 38;
                    break;
                case 15:
                    shift = 8;
                    break;
                case 16:
                    shift = 2;
                    break;
                case 17:
                    shift = 51;
                    break;
                case 18:
                    shift = 47;
                    break;
                case 19:
                    shift = 25;
                    break;
                case 20:
                    shift = 39;
                    break;
                case 21:
                    shift = 36;
                    break;
                case 22:
                    shift = 9;
                    break;
                case 23:
                    shift = 58;
                    break;
                case 24:
                    shift = 17;
                    break;
                case 25:
                    shift = 0;
                    break;
                case 26:
                    shift = 57;
                    break;
                case 27:
                    shift = 28;
                    break;
                case 28:
                    shift = 53;
                    break;
                case 29:
                    shift = 54;
                    break;
                case 30:
                    shift = 37;
                    break;
                case 31:
                    shift = 4;
                    break;
                case 32:
                    shift = 13;
                    break;
                case 33:
                    shift = 18;
                    break;
                case 34:
                    shift = 40;
                    break;
                case 35:
                    shift = 24;
                    break;
                case 36:
                    shift = 27;
                    break;
                case 37:
                    shift = 49;
                    break;
                case 38:
                    shift = 62;
                    break;
                case 39:
                    shift = 34;
                    break;
                case 40:
                    shift = 11;
                    break;
                case 41:
                    shift = 43;
                    break;
                case 42:
                    shift = 63;
                    break;
                case 43:
                    shift = 56;
                    break;
                case 44:
                    shift = 19;
                    break;
                case 45:
                    shift = 60;
                    break;
                case 46:
                    shift = 1;
                    break;
                case 47:
                    shift = 23;
                    break;
                case 48:
                    shift = 15;
                    break;
                case 49:
                    shift = 10;
                    break;
                case 50:
                    shift = 35;
                    break;
                case 51:
                    shift = 3;
                    break;
                case 52:
                    shift = 16;
                    break;
                case 53:
                    shift = 5;
                    break;
                case 54:
                    shift = 30;
                    break;
                case 55:
                    shift = 26;
                    break;
                case 56:
                    shift = 59;
                    break;
                case 57:
                    shift = 44;
                    break;
                case 58:
                    shift = 14;
                    break;
                case 59:
                    shift = 42;
                    break;
                case 60:
                    shift = 6;
                    break;
                case 61:
                    shift = 32;
                    break;
                case 62:
                    shift = 7;
                    break;
                default:
                    shift = 61;
                }
                int offset = shift;
                int[] masks = new int[6];
                for (int i = 0; i < 6; i++) {
                    int part = (int) ((key >>> (7 * (5 - i))) & 127);
                    part -= offset;
                    if (part < 0)
                        part += 128;
                    masks[i] = part;
                }
                char[] chars = ((String) cached).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int mask = masks[i % masks.length];
                    if (mask == 0)
                        break;
                    chars[i] = (char) (chars[i] ^ mask);
                }
                stringCache[index] = new String(chars);
                return index;
            }
        }
    }
    
    private static void initCaches() {
        objectCache[0] = "";
        objectCache[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }
    
    static {
        initCaches();
    }
    
    private static Class resolveClass(long key) {
        int index = getr(key);
        Object cached = objectCache[index];
        try {
            if (cached instanceof String) {
                cached = Class.forName(stringCache[index]);
                objectCache[index] = cached;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }
    
    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields)
            if (field.getName().equals(name) && (field.getType() == type))
                return field;
        Field found = null;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                found = findField(interfaces[i], name, type);
                if (found != null)
                    return found;
            }
        return null;
    }
    
    private static Field resolveField(long key) {
        int index = getr(key);
        Object cached = objectCache[index];
        if (cached instanceof String) {
            String descriptor = stringCache[index];
            int end = descriptor.indexOf('\b');
            long classKey = Long.parseLong(descriptor.substring(0, end), Character.MAX_RADIX);
            Class owner = resolveClass(classKey);
            int start = end + 1;
            end = descriptor.indexOf('\b', start);
            String name = descriptor.substring(start, end);
            start = end + 1;
            classKey = Long.parseLong(descriptor.substring(start), Character.MAX_RADIX);
            Class type = resolveClass(classKey);
            Class current = owner;
            Field field;
            while (true) {
                field = findField(current, name, type);
                if (field != null)
                    break;
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null)
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            objectCache[index] = field;
                            return field;
                        }
                    }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(243924850000232L);
            }
            if (field != null) {
                objectCache[index] = field;
                return field;
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
            .append(name);
            throw new RuntimeException(message.toString());
        } else {
            return (Field) cached;
        }
    }
    
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && (method.getReturnType() == returnType)) {
                Class[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    boolean matches = true;
                    for (int i = 0; i < parameterCount; i++)
                        if (types[i] != parameterTypes[i]) {
                            matches = false;
                            break;
                        }
                    if (matches)
                        return method;
                }
            }
        }
        return null;
    }
    
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method found = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (found != null)
            return found;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                found = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null)
                    return found;
            }
        return null;
    }
    
    private static Method resolveMethod(long key) {
        int index = getr(key);
        Object cached = objectCache[index];
        if (cached instanceof String) {
            String descriptor = stringCache[index];
            int classEnd = descriptor.indexOf('\b');
            long classKey = Long.parseLong(descriptor.substring(0, classEnd), 36);
            Class owner = resolveClass(classKey);
            int start = classEnd + 1;
            int end = descriptor.indexOf('\b', start);
            String name = descriptor.substring(start, end);
            int typeCount = -1;
            int position = end;
            do
                typeCount++;
            while ((position = descriptor.indexOf('\b', ++position)) > -1);
            Class[] parameterTypes;
            parameterTypes = new Class[typeCount - 1];
            // the last listed type is the return type
            Class returnType = null;
            start = end + 1;
            for (int i = 0; i < typeCount; i++) {
                end = descriptor.indexOf('\b', start);
                classKey = Long.parseLong(descriptor.substring(start, end), 36);
                returnType = resolveClass(classKey);
                if (i < parameterTypes.length)
                    parameterTypes[i] = returnType;
                start = end + 1;
            }
            Class current = owner;
            Method method;
            while (true) {
                method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
                if (method != null)
                    break;
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(243924850000232L);
                    continue;
                }
            }
            if (method == null) {
                current = owner;
                Class[] interfaces;
                while ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            objectCache[index] = method;
                            return method;
                        }
                    }
                    if (current.getName().equals("java.lang.Object"))
                        break;
                    current = current.getSuperclass();
                    if (current == null)
                        current = resolveClass(243924850000232L);
                }
            }
            if (method != null) {
                objectCache[index] = method;
                return method;
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
            .append(name).append('(');
            for (int i = 0; i < parameterTypes.length; i++) {
                message.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length)
                    message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) cached;
        }
    }
    
    private static MethodHandle createMethodHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Object handle = null;
        Field field = null;
        Method method = null;
        try {
            if ((kind == 235) || (kind == 206) || (kind == 204) || (kind == 196)) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 235)
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                else if (kind == 206)
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                else if (kind == 204)
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                else
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 229)
                    handle = lookup.findVirtual(owner, methodName, methodType);
                else if (kind == 203)
                    handle = lookup.findStatic(owner, methodName, methodType);
                else
                    handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
            }
            handle = MethodHandles.dropArguments((MethodHandle) handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
            .append(e.toString());
            throw new RuntimeException(message.toString());
        }
        return (MethodHandle) handle;
    }
    
    private static Object invokeLinked(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = createMethodHandle(lookup, site, name, type, ((Long) arguments[(arguments.length - 1)]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    private static CallSite bootstrapSite(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    
    private static MethodType stringType() {
        Class[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }
    
    private static String stringSite0(int imm0, long imm1) {
        LinkCell site0 = LinkCell.cells.get(0);
        if (site0 == null) {
            try {
                site0 = LinkCell.keep(0, LinkCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                site0 = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) site0.get()).getTarget().invokeExact(imm0, imm1);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }
    
    
    private static String stringSite1(int imm0, long imm1) {
        LinkCell site1 = LinkCell.cells.get(2);
        if (site1 == null) {
            try {
                site1 = LinkCell.keep(2, LinkCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                site1 = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site1.get()).getTarget().invokeExact(imm0, imm1);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }
    
    private static final class LinkCell {
        
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
        
        final Object value;
        
        final LinkageError error;
        
        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        // stores the value or error for a cell unless one is already kept, then returns the kept cell
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null) throw error;
            return value;
        }
        
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            // args[2] is the type of the constant
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError toError(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError)
                return (LinkageError) t.getCause();
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    
    
    private static MethodHandle bootstrapHandle0() {
        LinkCell handle0 = LinkCell.cells.get(1);
        if (handle0 == null) {
            try {
                handle0 = LinkCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                handle0 = LinkCell.keep(1, null, LinkCell.toError(e));
            } catch (LinkageError e) {
                handle0 = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) handle0.get();
    }
    
    private static MethodType bootstrapType0() {
        Class<?>[] c = { Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, c);
    }
    
    
    private static MethodHandle invokeHandle() {
        LinkCell handle0 = LinkCell.cells.get(3);
        if (handle0 == null) {
            try {
                handle0 = LinkCell.keep(3, MethodHandles.lookup().findStatic(SliderModule2.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                handle0 = LinkCell.keep(3, null, LinkCell.toError(e));
            } catch (LinkageError e) {
                handle0 = LinkCell.keep(3, null, e);
            }
        }
        return (MethodHandle) handle0.get();
    }
    
    private static MethodType invokeType() {
        Class<?>[] c = { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, c);
    }
    
}
