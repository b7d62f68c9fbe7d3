/*
 * Resolves classes, fields and methods at run time from packed long keys and binds them into
 * invokedynamic-style call sites. Each key selects a slot in the shared constants and names
 * arrays; decodeEntry turns the slot's text into names, and resolveClass, resolveField and
 * resolveMethod replace the slot's placeholder with the reflected object they find. bootstrap
 * builds a MutableCallSite whose first call goes through createHandle, which turns the resolved
 * member into a MethodHandle and installs it as the site's target. The Link cells cache the
 * bootstrap handles and the text-decoding call site, including any failure, so later calls reuse
 * them.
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

public class LinkedInvoker3 extends MemberBinding {

    /**
     * Set once in the constructor; dispatch sends every call through it.
     */
    private Invoker callSite;
    /**
     * Shared with names slot for slot: a slot holds a String placeholder until a resolver replaces
     * it with the Class, Field or Method it found.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Decoded text for each slot, filled in lazily by decodeEntry; a non-null entry marks the slot
     * as already decoded.
     */
    private static final String[] names = new String[5];

    public LinkedInvoker3()
    {
        super(Items.INVOKER_ENTRY);
        // The bound signature (float, float, boolean) returning void matches the arguments that
        // dispatch boxes.
        callSite = bindMethod(
                decodeText(966, 351677112019033L),
                false,
                void.class, float.class, float.class, boolean.class);
    }

    private Object dispatch(float a, float b, boolean c) {
        // Arguments are boxed in declaration order, so the bound target receives the floats then
        // the boolean.
        return callSite.invoke(new Object[]{a, b, c});
    }

    /**
     * Static entry point that forwards to the private instance method, so callers need no access
     * to dispatch itself.
     */
    static Object dispatchFor(LinkedInvoker3 target, float a, float b, boolean c) {
        return target.dispatch(a, b, c);
    }

    /**
     * Top 18 bits pick the slot, bits 42 to 47 pick a seed from the fixed table, and the low 42
     * bits give six 7-bit key bytes. Decoding is done once per slot and only while the slot still
     * holds a String.
     */
    private static int decodeEntry(long encoded) {
        int slot = (int) (encoded >>> 46);
        // Skips work when a slot is already decoded, which also keeps the preset name of slot 1
        // from being overwritten.
        if (names[slot] != null) {
            return slot;
        }
        Object value = constants[slot];
        // A slot that already holds a resolved object has nothing left to decode.
        if (!(value instanceof String)) {
            return slot;
        }
        int seed;
        // The selector is six bits, so values 0 to 63 reach this switch; 63 falls to the default.
        switch ((int) (encoded >>> 42 & 63)) {
            case 0: seed = 24; break;
            case 1: seed = 40; break;
            case 2: seed = 55; break;
            case 3: seed = 41; break;
            case 4: seed = 50; break;
            case 5: seed = 61; break;
            case 6: seed = 25; break;
            case 7: seed = 48; break;
            case 8: seed = 63; break;
            case 9: seed = 10; break;
            case 10: seed = 6; break;
            case 11: seed = 5; break;
            case 12: seed = 42; break;
            case 13: seed = 60; break;
            case 14: seed = 37; break;
            case 15: seed = 30; break;
            case 16: seed = 36; break;
            case 17: seed = 43; break;
            case 18: seed = 59; break;
            case 19: seed = 51; break;
            case 20: seed = 16; break;
            case 21: seed = 39; break;
            case 22: seed = 7; break;
            case 23: seed = 53; break;
            case 24: seed = 13; break;
            case 25: seed = 22; break;
            case 26: seed = 23; break;
            case 27: seed = 18; break;
            case 28: seed = 12; break;
            case 29: seed = 14; break;
            case 30: seed = 3; break;
            case 31: seed = 58; break;
            case 32: seed = 52; break;
            case 33: seed = 11; break;
            case 34: seed = 4; break;
            case 35: seed = 57; break;
            case 36: seed = 9; break;
            case 37: seed = 31; break;
            case 38: seed = 1; break;
            case 39: seed = 26; break;
            case 40: seed = 8; break;
            case 41: seed = 21; break;
            case 42: seed = 27; break;
            case 43: seed = 49; break;
            case 44: seed = 20; break;
            case 45: seed = 32; break;
            case 46: seed = 44; break;
            case 47: seed = 56; break;
            case 48: seed = 62; break;
            case 49: seed = 34; break;
            case 50: seed = 33; break;
            case 51: seed = 38; break;
            case 52: seed = 0; break;
            case 53: seed = 29; break;
            case 54: seed = 17; break;
            case 55: seed = 19; break;
            case 56: seed = 47; break;
            case 57: seed = 46; break;
            case 58: seed = 54; break;
            case 59: seed = 28; break;
            case 60: seed = 35; break;
            case 61: seed = 15; break;
            case 62: seed = 2; break;
            default: seed = 45;
        }

        // Six 7-bit groups exactly fill the low 42 bits of the key.
        int[] bytes = new int[6];

        int left;
        for(left = 0; left < 6; ++left) {
            // Group 0 is the most significant (shift 35) and group 5 the least (shift 0);
            // subtracting the seed and adding 128 on underflow keeps each byte in 0..127, e.g.
            // group 5 with seed 20 gives -15, then 113.
            bytes[left] = (int)(encoded >>> 7 * (5 - left) & 127L) - seed;
            if (bytes[left] < 0) {
                bytes[left] += 128;
            }
        }

        char[] chars = ((String)value).toCharArray();

        // Key bytes repeat every six characters; a zero key byte stops decoding, leaving the rest
        // of the text unchanged.
        for(left = 0; left < chars.length; ++left) {
            int delta = bytes[left % bytes.length];
            if (delta == 0) {
                break;
            }

            chars[left] = (char)(chars[left] ^ delta);
        }

        names[slot] = new String(chars);

        return slot;
    }

    /**
     * Runs from the static initializer, so every slot is filled before any resolver reads it.
     */
    private static void initConstants() {
        Object value = "";
        constants[0] = value;

        // Slot 1 starts already resolved to a Class with its name preset, so decodeEntry and
        // resolveClass return it as is.
        constants[1] = int.class;
        names[1] = "java/lang/Integer";

        value = "";
        constants[2] = value;

        value = "";
        constants[3] = value;

        value = "";
        constants[4] = value;
    }

    static {
        initConstants();
    }

    private static Class resolveClass(long encoded)
    {
        // The result is cached back into constants, so Class.forName runs at most once per slot
        // while the lookup succeeds.
        Object value = null;
        int entry = decodeEntry(encoded);
        value = constants[entry];

        try
        {
            if (value instanceof String)
            {
                value = Class.forName(names[entry]);
                constants[entry] = value;
            }
        }
        catch (Exception e)
        {
            // Only the message of the failure is kept; the original exception is not attached as
            // the cause.
            throw new RuntimeException(e.toString());
        }

        return (Class) value;
    }

    /**
     * The field type must be identical (==), so a field with the right name but a subtype or
     * supertype is not matched.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType)
    {
        Field[] fields = type.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Searches the type and then its superinterfaces depth-first, in declaration order;
     * superclasses are not visited here.
     */
    private static Field findFieldRecursive(Class type, String name, Class fieldType)
    {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null)
        {
            return field;
        }

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                field = findFieldRecursive(interfaces[i], name, fieldType);
                if (field != null)
                {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * The decoded text has three parts split by the character with code 8: an owner key and a type
     * key, both in base 36, around the field name. The found Field is cached in the slot.
     */
    private static Field resolveField(long encoded)
    {
        Object value = null;
        int entry = decodeEntry(encoded);
        value = constants[entry];

        if (value instanceof String)
        {
            String hint = names[entry];
            int start = 0;
            int end = hint.indexOf(8, start);
            // Each base-36 part is itself a packed key, so the owner class is resolved through
            // another slot of the same arrays.
            Class type = resolveClass(Long.parseLong(hint.substring(start, end), 36));
            start = end + 1;
            end = hint.indexOf(8, start);

            String name = hint.substring(start, end);
            start = end + 1;

            // The last part runs to the end of the text, so no trailing separator is needed here.
            Class fieldType = resolveClass(Long.parseLong(hint.substring(start), 36));

            // Walk up the class hierarchy starting at the exact type.
            Class current = type;
            // Each level checks the class's own declared fields first, then its interfaces, before
            // moving to the superclass.
            while (true)
            {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null)
                {
                    constants[entry] = field;
                    return (Field)field;
                }
                else
                {
                    // Loop through each of the implemented interfaces.
                    Class[] interfaces = current.getInterfaces();
                    if (interfaces != null)
                    {
                        for (int i = 0; i < interfaces.length; i++)
                        {
                            Field field2 = findFieldRecursive(interfaces[i], name, fieldType);
                            if (field2 != null)
                            {
                                constants[entry] = field2;
                                return (Field)field2;
                            }
                        }
                    }
                }

                // Check if we're at java.lang.Object and exit now.
                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                // getSuperclass returns null for interfaces and primitive types; the walk then
                // continues from the class in a fixed slot instead of ending.
                current = current.getSuperclass();
                if (current == null)
                {
                    current = resolveClass(241140659557356L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            // Reached only after the class named java.lang.Object has been checked without a
            // match.
            throw new RuntimeException(message.toString());
        }

        return (Field)value;
    }

    /**
     * Matches by name, identical return type, parameter count and each parameter class by
     * identity; the first declared method that fits wins.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameters)
    {
        Method[] methods = type.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    boolean matches = true;
                    for (int j = 0; j < parameterCount; j++) {
                        if (parameterTypes[j] != parameters[j]) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first walk over superinterfaces as findFieldRecursive, applied to methods.
     */
    private static Method findMethodRecursive(Class type, String name, Class returnType, int parameterCount, Class[] parameters)
    {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameters);
        if (method != null)
        {
            return method;
        }

        Class[] interfaces = type.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                method = findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameters);
                if (method != null)
                {
                    return method;
                }
            }
        }

        return null;
    }

    /**
     * Text holds the owner key, the name, then one key per parameter and a final return-type key,
     * each followed by a separator. Class-chain methods are tried before any interface method, and
     * the found Method is cached in the slot.
     */
    private static Method resolveMethod(long encoded)
    {
        Object value = null;
        int entry = decodeEntry(encoded);
        value = constants[entry];

        if (value instanceof String)
        {
            String hint = names[entry];
            int start = 0;
            int end = hint.indexOf(8, start);
            Class type = resolveClass(Long.parseLong(hint.substring(start, end), 36));
            start = end + 1;
            end = hint.indexOf(8, start);

            String name = hint.substring(start, end);
            start = end + 1;

            // Counts the separators after the name: with two parameters there are three (after
            // each parameter and after the return type), so parameterCount becomes 3 and the
            // parameters array gets 2 slots.
            int parameterCount = -1;
            int pos = end;
            do
            {
                parameterCount++;
                pos++;
            }
            while ((pos = hint.indexOf(8, pos)) > -1);

            Class[] parameters = new Class[parameterCount-1];
            Class returnType = null;
            for (int i = 0; i < parameterCount; i++)
            {
                end = hint.indexOf(8, start);
                // Every entry is resolved into returnType, so after the loop it holds the last
                // entry, the return type; earlier entries are also copied into parameters.
                returnType = resolveClass(Long.parseLong(hint.substring(start, end), 36));
                if(i < parameterCount-1)
                {
                    parameters[i] = returnType;
                }

                start = end + 1;
            }

            // Walk up the class hierarchy checking only declared methods.
            Class current = type;
            // First pass checks only declared methods along the superclass chain, so a class
            // method always takes priority over an interface default.
            while (true)
            {
                // Loop through each of the items in this type.
                Method method = findDeclaredMethod(
                        current,
                        name,
                        returnType,
                        parameterCount-1,
                        parameters);

                if (method != null)
                {
                    constants[entry] = method;
                    return method;
                }

                // Check if we're at java.lang.Object and exit now.
                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                current = current.getSuperclass();
                if (current == null)
                {
                    // continue skips nothing here but makes the jump to the fixed fallback class
                    // explicit.
                    current = resolveClass(241140659557356L);
                    continue;
                }
            }

            // Walk up the class hierarchy again, this time through the implemented interfaces.
            current = type;
            // Second pass restarts at the owner and, at each level, searches that level's
            // interfaces recursively.
            while (true)
            {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null)
                {
                    for (int i = 0; i < interfaces.length; i++)
                    {
                        Method method = findMethodRecursive(
                                interfaces[i],
                                name,
                                returnType,
                                parameterCount-1,
                                parameters);

                        if (method != null)
                        {
                            constants[entry] = method;
                            return (Method)method;
                        }
                    }
                }

                // Check if we're at java.lang.Object and exit now.
                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                current = current.getSuperclass();
                if (current == null)
                {
                    current = resolveClass(241140659557356L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            // Parameter names are joined with ", " and no separator follows the last one.
            for (int i = 0; i < parameterCount -1; i++)
            {
                message.append(parameters[i].getName());
                if (i + 1 < parameterCount-1)
                {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }

        return (Method)value;
    }

    /**
     * The first character of tag chooses the member kind: codes 239, 74, 231 and 220 denote fields
     * and any other code denotes a method. The returned handle ignores one extra trailing long
     * argument.
     */
    private static MethodHandle createHandle(
            MethodHandles.Lookup lookup,
            MutableCallSite site,
            String tag,
            MethodType mt,
            long encoded
    ) {
        char type = tag.charAt(0);
        Object handle = null;
        Field field = null;
        Method method = null;

        try {
            if (type == 239 || type == 74 || type == 231 || type == 220) {
                field = resolveField(encoded);
                Class readName = field.getDeclaringClass();
                String name = field.getName();
                Class typeName = field.getType();
                // 74 gives an instance setter, 231 a static getter, 239 an instance getter, and
                // 220 falls to the static setter.
                switch (type) {
                    case 74:
                        handle = lookup.findSetter(readName, name, typeName);
                        break;

                    case 231:
                        handle = lookup.findStaticGetter(readName, name, typeName);
                        break;

                    case 239:
                        handle = lookup.findGetter(readName, name, typeName);
                        break;

                    default:
                        handle = lookup.findStaticSetter(readName, name, typeName);
                }
            } else {
                method = resolveMethod(encoded);
                Class readName = method.getDeclaringClass();
                String name = method.getName();
                MethodType typeName = MethodType.methodType(
                        method.getReturnType(),
                        method.getParameterTypes());

                // 192 gives a static handle, 107 a virtual one, and any other code a special
                // (non-virtual) handle whose caller is the lookup class.
                switch (type) {
                    case 192:
                        handle = lookup.findStatic(readName, name, typeName);
                        break;

                    case 107:
                        handle = lookup.findVirtual(readName, name, typeName);
                        break;

                    default:
                        handle = lookup.findSpecial(readName, name, typeName, lookup.lookupClass());
                }
            }

            // The call site passes its packed key as a last long argument; inserting a dropped
            // long at that position lets the member handle take the same arguments as mt.
            return MethodHandles.dropArguments((MethodHandle) handle, mt.parameterCount() - 1, new Class[]{Long.TYPE});
        }
        catch (Exception e)
        {
            StringBuilder message = new StringBuilder();
            // The message names whichever member had been resolved when the failure happened, or "
            // null " if neither had.
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

	/**
	 * Handles the first call made through a site: the last element of values is the packed key.
	 * The site is relinked directly to the member, then this call is completed by spreading values
	 * into that handle.
	 */
	private static Object bootstrapInvoke(
			MethodHandles.Lookup lookup,
			MutableCallSite site,
			String tag,
			MethodType mt,
			Object[] values
	) {
        try {
            long encoded = (long)values[values.length - 1];
            MethodHandle handle = createHandle(lookup, site, tag, mt, encoded);
            // After this, later calls through the site go straight to the member handle;
            // explicitCastArguments adapts the handle's types to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, mt));
            return handle.asSpreader(Object[].class, values.length).invoke(values);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The site's first target collects all call arguments into an Object[] and passes them, after
     * the lookup, site, name and type, to the handle returned by invokeHandle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt)
    {
        MutableCallSite site = new MutableCallSite(mt);
        try
        {
            MethodHandle handle = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, mt.parameterCount()),
                    0, lookup, site, name, mt);

            // The type is cast back to mt because a MutableCallSite only accepts targets of its
            // own type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, mt));
            return site;
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    new StringBuilder()
                            .append("")
                            .append(" : ")
                            .append(name)
                            .append(" : ")
                            .append(mt.toString()).toString(),
                    e
            );
        }
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown from a method that does not declare
     * it, without wrapping it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The first call builds a call site from the bootstrap handle with type (int, long) returning
     * String and caches it in cell 0; a LinkageError is cached as well and thrown again on each
     * later call.
     */
    private static String decodeText(int index, long encoded)
    {
        Link tag = Link.cells.get(0);

        if (tag == null)
        {
            try {
                tag = Link.keep(0, Link.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                tag = Link.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the static call type (int, long) returning String to match the
            // site's target exactly, which the cast to String ensures.
            return (String) ((CallSite) tag.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable t) {
            throw Link.pass(t);
        }
    }

    /**
     * Finds a static method named bootstrap on Strings once and caches it in cell 1; reflective
     * failures are cached as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Link tag = Link.cells.get(1);
        if (tag == null) {
            try {
                MethodHandle cached = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
                tag = Link.keep(1, cached, null);
            } catch (ReflectiveOperationException e) {
                tag = Link.keep(1, null, Link.failure(e));
            } catch (LinkageError e) {
                tag = Link.keep(1, null, e);
            }
        }
        return (MethodHandle) tag.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType decodeType() {
        Class[] types = new Class[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    private static MethodHandle invokeHandle() {
        Link tag = Link.cells.get(2);
        if (tag == null) {
            try {
                // The type from invokeType matches the (Lookup, MutableCallSite, String,
                // MethodType, Object[]) argument list that bootstrap supplies to this handle.
                MethodHandle cached = MethodHandles.lookup().findStatic(LinkedInvoker3.class, "", invokeType());
                tag = Link.keep(2, cached, null);
            } catch (ReflectiveOperationException e) {
                tag = Link.keep(2, null, Link.failure(e));
            } catch (LinkageError e) {
                tag = Link.keep(2, null, e);
            }
        }
        return (MethodHandle) tag.get();
    }

    private static MethodType invokeType() {
        Class[] types = new Class[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = MutableCallSite.class;
        types[2] = String.class;
        types[3] = MethodType.class;
        types[4] = Object[].class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Write-once cache cell holding either a resolved value or the LinkageError raised while
     * resolving it.
     */
    private static final class Link {
        /**
         * Index 0 holds the decoding call site, 1 the Strings bootstrap handle and 2 the invoke
         * handle.
         */
        static final AtomicReferenceArray<Link> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Link(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Link keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored Link, so when threads race they all return the
            // same cell and later results are discarded.
            cells.compareAndSet(index, null, new Link(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every access instead of retrying the lookup.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method and checks that it gives a CallSite whose target type equals
         * args[2]; other throwables become BootstrapMethodError while Errors pass through
         * unchanged.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two arguments with a Lookup first, then passes its
         * result through an identity handle for the class in args[2], which casts the result to
         * that class.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise the exception type picks the error, with
         * IncompatibleClassChangeError when none of the three checks match.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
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
            // Attaches the deepest available cause, falling back to the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
