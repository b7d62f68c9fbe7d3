/*
 * Resolves fields and methods from packed long keys, links them through dynamic call sites, and
 * exposes two per-instance invokers chosen by major version. A key's top bits pick a slot in the
 * shared cache arrays. decodeName turns that slot's stored text into a descriptor held in
 * cachedNames. loadClass, resolveField and resolveMethod then replace the slot's entry with the
 * resolved Class, Field or Method, so each slot is decoded and looked up once. bootstrap gives
 * each call site a first target that, on its first call, builds a field or method handle from the
 * key passed as the last argument and installs it. LinkageCell memoises four lazily created
 * handles and call sites, keeping either the value or the linkage error for all later calls.
 */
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

public class DynamicLinker11 extends MemberBinding {

    /**
     * Assigned only when the major version is below 23, and null otherwise, so invokeForString and
     * callString need an instance built under such a version.
     */
    private Invoker stringInvoker;
    /**
     * Assigned only when the major version is 23 or above, the counterpart of stringInvoker.
     */
    private Invoker objectInvoker;

    /**
     * Shared by every instance and thread. Each slot starts as encoded text or a preset Class, and
     * a resolver overwrites it with its Class, Field or Method. Keys must yield a slot below 5.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded descriptor per slot, filled once by decodeName; a non-null entry makes later decodes
     * return at once.
     */
    private static final String[] cachedNames = new String[5];

    static {
        initCache();
    }

    public DynamicLinker11() {
        super(Items.ownerType);

        // The version decides which invoker is bound, and with it the declared result type: the
        // result type from Items, or String. Both names come from the decode sites, with different
        // ids and the same key.
        if (GameVersion.getMajorVersion() >= 23) {
            objectInvoker = bindMethod(decodeSiteA(338, 343917681563800L), true,
                    Items.resultType, new Class[0]);
        } else {
            stringInvoker = bindMethod(decodeSiteB(339, 343917681563800L), true, String.class, new Class[0]);
        }
    }

    /**
     * Passes no arguments and casts the result, so a result that isn't a String fails with
     * ClassCastException.
     */
    private String invokeForString(Object arg0) {
        return (String) stringInvoker.invoke(arg0, new Object[0]);
    }

    private Object invokeForObject(Object arg0) {
        return objectInvoker.invoke(arg0, new Object[0]);
    }

    /**
     * Static forms of the private helpers, taking the target instance as the first parameter.
     */
    static Object callObject(DynamicLinker11 obj, Object arg0) {
        return obj.invokeForObject(arg0);
    }

    static String callString(DynamicLinker11 obj, Object arg0) {
        return obj.invokeForString(arg0);
    }

    /**
     * Decodes the slot's text into cachedNames if needed and returns the slot, so callers read
     * both arrays at that index.
     */
    private static int decodeName(long v) {
        // The top 18 bits pick the slot; for example, a key whose bits above 46 hold 3 uses slot
        // 3. A slot of 5 or more throws ArrayIndexOutOfBoundsException.
        int slot = (int) (v >>> 46);
        // Already decoded, so decoding runs at most once per slot.
        if (cachedNames[slot] != null) {
            return slot;
        }
        Object value = cache[slot];
        // The entry is already a Class, Field or Method, or preset like slot 1, so there is no
        // text to decode.
        if (!(value instanceof String)) {
            return slot;
        }
        // Bits 42 to 47 give a value from 0 to 63 that selects one bias from the table below.
        int shift = (int) ((v >>> 42) & 0x3F);
        int bias = 0;
        switch (shift) {
            case 0:
                bias = 3;
                break;
            case 1:
                bias = 55;
                break;
            case 2:
                bias = 27;
                break;
            case 3:
                bias = 35;
                break;
            case 4:
                bias = 11;
                break;
            case 5:
                bias = 52;
                break;
            case 6:
                bias = 33;
                break;
            case 7:
                bias = 43;
                break;
            case 8:
                bias = 17;
                break;
            case 9:
                bias = 48;
                break;
            case 10:
                bias = 0;
                break;
            case 11:
                bias = 26;
                break;
            case 12:
                bias = 59;
                break;
            case 13:
                bias = 60;
                break;
            case 14:
                bias = 19;
                break;
            case 15:
                bias = 44;
                break;
            case 16:
                bias = 23;
                break;
            case 17:
                bias = 6;
                break;
            case 18:
                bias = 7;
                break;
            case 19:
                bias = 14;
                break;
            case 20:
                bias = 16;
                break;
            case 21:
                bias = 53;
                break;
            case 22:
                bias = 1;
                break;
            case 23:
                bias = 12;
                break;
            case 24:
                bias = 42;
                break;
            case 25:
                bias = 32;
                break;
            case 26:
                bias = 24;
                break;
            case 27:
                bias = 62;
                break;
            case 28:
                bias = 41;
                break;
            case 29:
                bias = 15;
                break;
            case 30:
                bias = 5;
                break;
            case 31:
                bias = 49;
                break;
            case 32:
                bias = 22;
                break;
            case 33:
                bias = 40;
                break;
            case 34:
                bias = 63;
                break;
            case 35:
                bias = 2;
                break;
            case 36:
                bias = 8;
                break;
            case 37:
                bias = 36;
                break;
            case 38:
                bias = 20;
                break;
            case 39:
                bias = 10;
                break;
            case 40:
                bias = 38;
                break;
            case 41:
                bias = 47;
                break;
            case 42:
                bias = 45;
                break;
            case 43:
                bias = 30;
                break;
            case 44:
                bias = 51;
                break;
            case 45:
                bias = 29;
                break;
            case 46:
                bias = 34;
                break;
            case 47:
                bias = 39;
                break;
            case 48:
                bias = 56;
                break;
            case 49:
                bias = 28;
                break;
            case 50:
                bias = 25;
                break;
            case 51:
                bias = 18;
                break;
            case 52:
                bias = 21;
                break;
            case 53:
                bias = 54;
                break;
            case 54:
                bias = 61;
                break;
            case 55:
                bias = 58;
                break;
            case 56:
                bias = 31;
                break;
            case 57:
                bias = 4;
                break;
            case 58:
                bias = 57;
                break;
            case 59:
                bias = 37;
                break;
            case 60:
                bias = 50;
                break;
            case 61:
                bias = 13;
                break;
            case 62:
                bias = 46;
                break;
            case 63:
                bias = 9;
                break;
        }
        // Six mask values come from six 7-bit groups of the key, highest first, from bits 35-41
        // down to bits 0-6. Each has the bias subtracted and is wrapped into 0..127. With shift 0
        // the bias is 3, so a group holding 1 gives 1 - 3 = -2, then 126, and a group holding 3
        // gives 0.
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int b = (int) ((v >>> (7 * (5 - i))) & 0x7F) - bias;
            if (b < 0) {
                b += 128;
            }
            mask[i] = b;
        }
        char[] chars = ((String) value).toCharArray();
        // Each char is XORed with the mask value for its position modulo 6. The first zero mask
        // value ends the loop, so that char and every later one stay unchanged.
        for (int i = 0; i < chars.length; i++) {
            int m = mask[i % mask.length];
            if (m == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ m);
        }
        // Only the decoded text is stored here; the cache entry stays text until a resolver
        // replaces it.
        cachedNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Seeds the shared table at class initialisation, before any key is decoded. Slot 1 starts as
     * int.class, so loadClass returns it directly without decoding or calling Class.forName.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Returns the Class for a key's slot, loading it by its decoded name the first time.
     */
    private static Class loadClass(long v) {
        Class result = null;
        int slot = decodeName(v);
        Object value = cache[slot];
        try {
            if (value instanceof String) {
                // Replacing the text with the Class makes later calls skip both decoding and
                // loading. Any failure becomes a RuntimeException carrying only the exception's
                // text.
                result = Class.forName(cachedNames[slot]);
                cache[slot] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) value;
        return result;
    }

    /**
     * Checks only the class's own declared fields, of any access, requiring an equal name and an
     * identical type; returns null if none match.
     */
    private static Field findField(Class clazz, String name, Class type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) &&
                    field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first search: the class itself, then each interface in declaration order along with
     * its superinterfaces. The first match wins.
     */
    private static Field findFieldDeep(Class clazz, String name, Class type) {
        Field field = findField(clazz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldDeep(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Returns the Field for a key's slot, resolving and caching it on first use.
     */
    private static Field resolveField(long v) {
        int slot = decodeName(v);
        Object value = cache[slot];
        if (value instanceof String) {
            String descriptor = cachedNames[slot];
            // The descriptor reads owner key, backspace, field name, backspace, type key. Each key
            // is a base-36 long that is itself a packed key handed back to loadClass.
            int split = descriptor.indexOf('\b');
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, split), 36));
            int mark = split + 1;
            split = descriptor.indexOf('\b', mark);
            String name = descriptor.substring(mark, split);
            mark = split + 1;
            Class type = loadClass(Long.parseLong(descriptor.substring(mark), 36));
            Class current = owner;
            // Walks up from the owner, checking at each class its declared fields, then its
            // interfaces deep, then its superclass. The first match is cached in the slot.
            do {
                Field field = findField(current, name, type);
                if (field != null) {
                    cache[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldDeep(interfaces[i], name, type);
                        if (field != null) {
                            cache[slot] = field;
                            return field;
                        }
                    }
                }
                // Stops once java.lang.Object has been searched. A class with no superclass, such
                // as an interface, continues from the class loaded by a fixed key.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(277629476758967L);
                }
            } while (true);

            // No class on the chain had the field; the message names the owner, the type and the
            // field name.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ")
                    .append(owner.getName()).append(' ')
                    .append(type.getName()).append(' ')
                    .append(name);
            throw new RuntimeException(message.toString());
        } else {
            return (Field) value;
        }
    }

    /**
     * Matches declared methods by name, identical return type and identical parameter types in
     * order. Only the first argLength entries of arg are compared.
     */
    private static Method findMethod(Class clazz, String name, Class returnClass, int argLength, Class[] arg) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) &&
                    method.getReturnType() == returnClass) {
                Class[] args = method.getParameterTypes();
                if (args.length == argLength) {
                    boolean diff = false;
                    for (int i = 0; i < argLength; i++) {
                        if (args[i] != arg[i]) {
                            diff = true;
                            break;
                        }
                    }
                    if (!diff) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of the class and then its interfaces and their superinterfaces, in
     * declaration order; the first match wins.
     */
    private static Method findMethodDeep(Class clazz, String name, Class returnClass, int argLength, Class[] arg) {
        Method method = findMethod(clazz, name, returnClass, argLength, arg);
        if (method != null) {
            return method;
        }

        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodDeep(interfaces[i], name, returnClass, argLength, arg);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns the Method for a key's slot, resolving and caching it on first use.
     */
    private static Method resolveMethod(long v) {
        int slot = decodeName(v);
        Object value = cache[slot];
        if (value instanceof String) {
            String descriptor = cachedNames[slot];
            int split = descriptor.indexOf('\b');
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, split), 36));
            int mark = split + 1;
            split = descriptor.indexOf('\b', mark);
            String name = descriptor.substring(mark, split);
            // Counts the type keys after the name, each ending with a backspace, the last one
            // included. For owner, name, then A, B, R each followed by a backspace, the loop ends
            // with argLength 3. A and B become the parameters, and R, the last key read, becomes
            // the return type.
            int argLength = -1;
            int index = split;
            do {
                argLength++;
                index++;
            } while ((index = descriptor.indexOf('\b', index)) > -1);
            Class returnClass = null;
            // The descriptor needs at least one type key, the return type; arg holds one entry
            // fewer.
            Class[] arg = new Class[argLength - 1];
            mark = split + 1;
            for (int i = 0; i < argLength; i++) {
                split = descriptor.indexOf('\b', mark);
                returnClass = loadClass(Long.parseLong(descriptor.substring(mark, split), 36));
                if (i < argLength - 1) {
                    arg[i] = returnClass;
                }
                mark = split + 1;
            }
            Class current = owner;
            // First pass covers only the classes on the superclass chain, so a method declared in
            // any superclass wins over one from an interface.
            do {
                Method method = findMethod(current, name, returnClass, argLength - 1, arg);
                if (method != null) {
                    cache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(277629476758967L);
                    continue;
                }
            } while (true);
            // Second pass walks the same chain again, searching each class's interfaces deep.
            current = owner;
            do {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodDeep(interfaces[i], name, returnClass, argLength - 1, arg);
                        if (method != null) {
                            cache[slot] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(277629476758967L);
                }
            } while (true);
            // Neither pass matched; the message gives the owner, return type, name and parameter
            // types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ")
                    .append(owner.getName()).append(' ')
                    .append(returnClass.getName()).append(' ')
                    .append(name).append('(');
            for (int i = 0; i < argLength - 1; i++) {
                message.append(arg[i].getName());
                if (i + 1 < argLength - 1) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) value;
        }
    }

    /**
     * Builds the handle for one call site from the member resolved by the key. The first char of
     * text selects the kind of access.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String text, MethodType type, long v) {
        char code = text.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            // 'i' and 'f' give instance getter and setter, and 'z' and U+00C2 give static getter
            // and setter.
            if (code == 'i' || code == 'f' || code == 'z' || code == '\u00C2') {
                field = resolveField(v);
                Class resolvedClass = field.getDeclaringClass();
                String resolvedName = field.getName();
                Class resolvedType = field.getType();
                if (code == 'i') {
                    handle = lookup.findGetter(resolvedClass, resolvedName, resolvedType);
                } else if (code == 'f') {
                    handle = lookup.findSetter(resolvedClass, resolvedName, resolvedType);
                } else if (code == 'z') {
                    handle = lookup.findStaticGetter(resolvedClass, resolvedName, resolvedType);
                } else {
                    handle = lookup.findStaticSetter(resolvedClass, resolvedName, resolvedType);
                }
            } else {
                // U+00ED gives a virtual handle and 'A' a static one. Any other char gives a
                // special, non-virtual handle, invoked as if from the lookup class.
                method = resolveMethod(v);
                Class resolvedClass = method.getDeclaringClass();
                String resolvedName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == '\u00ED') {
                    handle = lookup.findVirtual(resolvedClass, resolvedName, methodType);
                } else if (code == '\u0041') {
                    handle = lookup.findStatic(resolvedClass, resolvedName, methodType);
                } else {
                    handle = lookup.findSpecial(resolvedClass, resolvedName, methodType, lookup.lookupClass());
                }
            }
            // The site's last parameter is the packed key. An ignored long is added at that
            // position, so the handle takes the same arguments as the site.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(message.toString());
        }
        return handle;
    }

    /**
     * Runs on a site's first call, with the site's arguments collected into args and the key last.
     * It installs the built handle, cast to the site's type, so later calls go straight to it. It
     * then performs this first call itself.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite caller, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, caller, name, type, ((Long) args[args.length - 1]).longValue());
            caller.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader with args.length lets the handle, whose arity matches the site, take the
            // collected array back as separate arguments.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Any Throwable, checked or not, propagates unchanged.
            throw rethrow(t);
        }
    }

    /**
     * Creates a site whose first target collects all of the site's arguments into an Object array.
     * It calls the handle from bootstrapInvokeHandle with lookup, site, name and type bound in
     * front. explicitCastArguments adapts the Object result and any primitive parameters to the
     * site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite caller = new MutableCallSite(type);
        try {
            MethodHandle handle = bootstrapInvokeHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, caller, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            caller.setTarget(handle);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return caller;
    }

    /**
     * The unchecked cast to a type variable lets any Throwable, checked ones included, escape
     * without a throws clause. The RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * Holds one lazily linked value, or the LinkageError that linking it raised. The four shared
     * cells are: 0 the first decode site, 1 the decode bootstrap handle, 2 the second decode site,
     * 3 the handle behind bootstrap.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first cell stored for a slot is kept. A thread that loses the race gets the
         * winner's cell, so every caller sees the same value or error.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on each call, so a slot that failed to link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the factory with args as lookup, name and type, and accepts only a CallSite whose
         * target has exactly the type in args[2]. A wrong type, a result that isn't a CallSite, or
         * any other non-Error throwable ends as BootstrapMethodError. Errors pass through as they
         * are.
         */
        static Object site(MethodHandle factory, Object... args)
        {
            try {
                Object site = factory.invokeWithArguments(args);
                if (site instanceof CallSite)
                {
                    if (((CallSite) site).getTarget().type().equals(args[2])) {
                        return site;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a factory with at least two parameters and a Lookup first. Its result goes
         * through an identity handle of the class in args[2], which converts it to that type or
         * fails.
         */
        static Object constant(MethodHandle factory, Object... args)
        {
            try {
                if (factory.type().parameterCount() < 2 ||
                        factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(factory.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError, reusing its cause if that already is one.
         * IncompatibleClassChangeError is the default, replaced by the error matching
         * IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, available within the cell class.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * On first use, links a call site of type (int, long)String through the decode bootstrap and
     * caches it in cell 0. It then calls the site's target with id and key. A linkage failure is
     * cached and thrown again on every later call.
     */
    private static String decodeSiteA(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact static type, which the String cast and the int and long
            // arguments supply.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Looks up the static bootstrap method of Strings with a (Lookup, String, MethodType)CallSite
     * type once, and caches the handle or the error in cell 1. Reflective failures are first
     * converted to LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(
                                Strings.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
            }
            catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                });
    }

    /**
     * Must equal the target type that LinkageCell.site checks, and the signature the invokeExact
     * calls use.
     */
    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same as decodeSiteA, but with its own call site in cell 2, so the two sites are linked and
     * cached separately.
     */
    private static String decodeSiteB(int id, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Looks up, once, a static method of this class with bootstrapInvokeType's shape, the shape
     * bootstrapInvoke has, and caches the handle or the error in cell 3.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(
                        DynamicLinker11.class,
                        "",
                        bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(failure));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match bootstrapInvoke's parameters in order. bootstrap inserts lookup, site, name and
     * type at positions 0 to 3 and collects the remaining arguments into the Object array.
     */
    private static MethodType bootstrapInvokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class});
    }
}
