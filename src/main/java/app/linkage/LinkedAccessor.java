/*
 * Reads an int and a float field of a target object through accessors bound when each instance is
 * constructed, and holds the linkage machinery that resolves classes, fields and methods from
 * encoded long salts. A salt picks a slot in resolvedCache and carries the key that turns the
 * slot's stored string into text in decodedNames. That text is then resolved reflectively and the
 * resulting Class, Field or Method replaces the string in the slot. bootstrap and invokeBootstrap
 * turn a resolved member into a method handle and relink a MutableCallSite to it on first use.
 * Lazily created handles and call sites are kept in Linkage.cells so each is built once.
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

public class LinkedAccessor extends MemberBinding {
    /**
     * Built by the field initializer, which runs only after the super constructor returns; the
     * field name comes from intFieldName with site index 262, and the value type is int.
     */
    private final MemberAccessor intSite = bindField(intFieldName(262, 294316878599380L), false, int.class);
    /**
     * Same as intSite but for a float field, with its name taken from floatFieldName at site index
     * 263.
     */
    private final MemberAccessor floatSite = bindField(floatFieldName(263, 294316878599380L), false, float.class);
    // Encoded entries, replaced by their resolved classes, fields or methods once looked up.
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Parallel to resolvedCache and indexed by the same id; a non-null entry means decodeName has
     * already run for that slot and will return early.
     */
    private static final String[] decodedNames = new String[5];

    /**
     * The super constructor gets a fixed type constant; intSite and floatSite are bound after it
     * returns.
     */
    public LinkedAccessor() {
        super(TypeConstants.LINKED_ACCESSOR);
    }

    /**
     * Delegates to the bound accessor; the static readInt overload further down is the entry point
     * that reaches this private method.
     */
    private int readInt(Object target) {
        return this.intSite.getInt(target);
    }

    private float readFloat(Object target) {
        return this.floatSite.getFloat(target);
    }

    // Decodes the entry selected by the salt into decodedNames and returns its index.
    private static int decodeName(long salt) {
        // The top 18 bits of the salt give the slot index, which must be below 5 or the array
        // access throws.
        int id = (int) (salt >>> 46);
        // Decoding happens at most once per slot, so repeated lookups with the same salt are
        // cheap.
        if (decodedNames[id] != null) {
            return id;
        }
        Object entry = resolvedCache[id];
        // A slot that already holds a Class, Field or Method has nothing left to decode.
        if (!(entry instanceof String)) {
            return id;
        }
        int base;
        // Bits 42 to 47 pick a base offset from this fixed table; selector 63 has no case and uses
        // the default.
        switch ((int) (salt >>> 42 & 63L)) {
            case 0:
                base = 12;
                break;
            case 1:
                base = 31;
                break;
            case 2:
                base = 49;
                break;
            case 3:
                base = 3;
                break;
            case 4:
                base = 17;
                break;
            case 5:
                base = 36;
                break;
            case 6:
                base = 1;
                break;
            case 7:
                base = 25;
                break;
            case 8:
                base = 34;
                break;
            case 9:
                base = 6;
                break;
            case 10:
                base = 8;
                break;
            case 11:
                base = 59;
                break;
            case 12:
                base = 55;
                break;
            case 13:
                base = 45;
                break;
            case 14:
                base = 61;
                break;
            case 15:
                base = 35;
                break;
            case 16:
                base = 56;
                break;
            case 17:
                base = 52;
                break;
            case 18:
                base = 48;
                break;
            case 19:
                base = 24;
                break;
            case 20:
                base = 58;
                break;
            case 21:
                base = 60;
                break;
            case 22:
                base = 42;
                break;
            case 23:
                base = 9;
                break;
            case 24:
                base = 41;
                break;
            case 25:
                base = 26;
                break;
            case 26:
                base = 62;
                break;
            case 27:
                base = 11;
                break;
            case 28:
                base = 20;
                break;
            case 29:
                base = 14;
                break;
            case 30:
                base = 53;
                break;
            case 31:
                base = 63;
                break;
            case 32:
                base = 30;
                break;
            case 33:
                base = 27;
                break;
            case 34:
                base = 39;
                break;
            case 35:
                base = 16;
                break;
            case 36:
                base = 29;
                break;
            case 37:
                base = 43;
                break;
            case 38:
                base = 37;
                break;
            case 39:
                base = 2;
                break;
            case 40:
                base = 44;
                break;
            case 41:
                base = 4;
                break;
            case 42:
                base = 18;
                break;
            case 43:
                base = 13;
                break;
            case 44:
                base = 51;
                break;
            case 45:
                base = 50;
                break;
            case 46:
                base = 0;
                break;
            case 47:
                base = 32;
                break;
            case 48:
                base = 21;
                break;
            case 49:
                base = 54;
                break;
            case 50:
                base = 47;
                break;
            case 51:
                base = 28;
                break;
            case 52:
                base = 33;
                break;
            case 53:
                base = 5;
                break;
            case 54:
                base = 23;
                break;
            case 55:
                base = 46;
                break;
            case 56:
                base = 10;
                break;
            case 57:
                base = 15;
                break;
            case 58:
                base = 22;
                break;
            case 59:
                base = 57;
                break;
            case 60:
                base = 40;
                break;
            case 61:
                base = 38;
                break;
            case 62:
                base = 7;
                break;
            default:
                base = 19;
        }
        // Six 7-bit groups of the salt, taken from bits 35 to 41 down to bits 0 to 6, each minus
        // the base and wrapped into 0 to 127, form a repeating XOR key.
        int[] delta = new int[6];
        for (int i = 0; i < delta.length; i++) {
            // Example: a group of 5 with a base of 12 gives minus 7, which the wrap below turns
            // into 121.
            int value = (int) (salt >>> 7 * (5 - i) & 127L) - base;
            if (value < 0) {
                value += 128;
            }
            delta[i] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = delta[i % delta.length];
            // A zero key value ends decoding, so every character from that position on is left
            // unchanged.
            if (value == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ value);
        }
        // Only decodedNames is written here; the resolve methods replace the resolvedCache entry
        // once lookup succeeds.
        decodedNames[id] = new String(chars);
        return id;
    }

    /**
     * Fills the shared tables; slot 1 is stored already resolved as int.class, so decodeName skips
     * it and resolveClass returns it directly.
     */
    private static void initTables() {
        final Object[] e = resolvedCache;
        e[0] = "";
        e[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        e[2] = "";
        e[3] = "";
        e[4] = "";
    }

    static {
        // Runs after both array initializers above, so the tables exist before any salt is
        // decoded.
        initTables();
    }

    /**
     * Decodes the slot, loads the class by its decoded name on first use and caches the Class so
     * later calls return it without loading again.
     */
    private static Class resolveClass(final long salt) {
        final int id;
        Class clazz = null;
        final Object ref = resolvedCache[id = decodeName(salt)];
        try {
            if (ref instanceof String) {
                clazz = Class.forName(decodedNames[id]);
                resolvedCache[id] = clazz;
                return clazz;
            }
        }
        catch (Exception x) {
            // Any loading failure surfaces as an unchecked exception that carries only the
            // original exception's text.
            throw new RuntimeException(x.toString());
        }
        clazz = (Class) ref;
        return clazz;
    }

    /**
     * Matches by name and exact field type identity, so a field of a subtype or supertype does not
     * match; returns null when nothing matches.
     */
    private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks the class's own fields, then searches each implemented interface depth first,
     * returning the first hit or null.
     */
    private static Field findField(Class clazz, String name, Class fieldType) {
        Class[] interfaces;
        Field field = findDeclaredField(clazz, name, fieldType);
        if (field != null) {
            return field;
        }
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findField(interfaces[i], name, fieldType);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * The decoded text holds three parts split by character 8: the owner class salt in base 36,
     * the field name, and the field type salt in base 36 running to the end of the text.
     */
    private static Field resolveField(final long salt) {
        final int id;
        final Object ref = resolvedCache[id = decodeName(salt)];
        if (ref instanceof String) {
            Class[] itfs;
            String encodedFieldInfo = decodedNames[id];
            int pos0 = encodedFieldInfo.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(encodedFieldInfo.substring(0, pos0), 36));
            int pos1 = pos0 + 1;
            pos0 = encodedFieldInfo.indexOf(8, pos1);
            String fname = encodedFieldInfo.substring(pos1, pos0);
            pos1 = pos0 + 1;
            Class fclazz = resolveClass(Long.parseLong(encodedFieldInfo.substring(pos1), 36));
            Class clazz0 = clazz;
            // Walks from the owner class up through its superclasses, checking declared fields
            // first and then the interfaces of each class, and caches the first match.
            while (true) {
                Field field = findDeclaredField(clazz0, fname, fclazz);
                if (field != null) {
                    resolvedCache[id] = field;
                    return field;
                }
                if ((itfs = clazz0.getInterfaces()) != null) {
                    for (int i = 0; i < itfs.length; ++i) {
                        Field f = findField(itfs[i], fname, fclazz);
                        if (f == null) continue;
                        resolvedCache[id] = f;
                        return f;
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an exception
                // naming the owner, type and field.
                if (clazz0.getName().equals("java.lang.Object")) {
                    StringBuffer exceptionInfo = new StringBuffer();
                    exceptionInfo.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fclazz.getName()).append(' ').append(fname);
                    throw new RuntimeException(exceptionInfo.toString());
                }
                clazz0 = clazz0.getSuperclass();
                // A class with no superclass, such as an interface, continues the walk from the
                // class resolved from a fixed salt.
                if (clazz0 == null) {
                    clazz0 = resolveClass(226215295648024L);
                }
            }
        }
        return (Field) ref;
    }

    /**
     * Returns the first declared method with the same name, the exact return type and identical
     * parameter types in order; getDeclaredMethods gives no particular order.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class retType, int paramNum, Class[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method mtd : methods) {
            if (mtd.getName().equals(name) && mtd.getReturnType() == retType) {
                Class[] types = mtd.getParameterTypes();
                if (types.length != paramNum) continue;
                boolean matches = true;
                for (int i = 0; i < paramNum; ++i) {
                    if (types[i] != paramTypes[i]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return mtd;
                }
            }
        }
        return null;
    }

    /**
     * Same interface-first-match search as findField, applied to methods.
     */
    private static Method findMethod(Class clazz, String name, Class retType, int paramNum, Class[] paramTypes) {
        Class[] itfs;
        Method method = findDeclaredMethod(clazz, name, retType, paramNum, paramTypes);
        if (method != null) {
            return method;
        }
        if ((itfs = clazz.getInterfaces()) != null) {
            for (int i = 0; i < itfs.length; ++i) {
                method = findMethod(itfs[i], name, retType, paramNum, paramTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Decoded text is the owner salt, the name, then one base-36 type salt per entry, with every
     * entry, including the last, ending in character 8.
     */
    private static Method resolveMethod(final long salt) {
        final int id;
        final Object ref = resolvedCache[id = decodeName(salt)];
        if (ref instanceof String) {
            Class[] itfs;
            String encodedMethodInfo = decodedNames[id];
            int pos0 = encodedMethodInfo.indexOf(8);
            Class clazz = resolveClass(Long.parseLong(encodedMethodInfo.substring(0, pos0), 36));
            int pos1 = pos0 + 1;
            pos0 = encodedMethodInfo.indexOf(8, pos1);
            String name = encodedMethodInfo.substring(pos1, pos0);
            // Counts the type entries after the name; the last one is the return type.
            int count = -1;
            int scan = pos0;
            do {
                ++count;
            } while ((scan = encodedMethodInfo.indexOf(8, ++scan)) > -1);
            // For example, text of owner, name, A, B and R, each followed by the separator, gives
            // a count of 3, so A and B become parameter types and R the return type.
            Class[] paramTypes = new Class[count - 1];
            Class retType = null;
            pos1 = pos0;
            pos0 = pos1 + 1;
            int i = 0;
            // Every entry is resolved into retType, so after the loop retType holds the last one,
            // while earlier ones also fill paramTypes.
            while (i < count) {
                pos1 = encodedMethodInfo.indexOf(8, pos0);
                retType = resolveClass(Long.parseLong(encodedMethodInfo.substring(pos0, pos1), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = retType;
                }
                pos0 = pos1 + 1;
                ++i;
            }
            Class clazz0 = clazz;
            // The first pass checks only declared methods along the superclass chain; interfaces
            // are searched only after it fails.
            while (true) {
                Method method = findDeclaredMethod(clazz0, name, retType, paramTypes.length, paramTypes);
                if (method != null) {
                    resolvedCache[id] = method;
                    return method;
                }
                if (clazz0.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz0 = clazz0.getSuperclass();
                if (clazz0 != null) continue;
                clazz0 = resolveClass(226215295648024L);
                continue;
            }
            // The second pass restarts at the owner and searches the interfaces of each class in
            // the chain, up to java.lang.Object.
            clazz0 = clazz;
            while (true) {
                if ((itfs = clazz0.getInterfaces()) != null) {
                    for (int i2 = 0; i2 < itfs.length; ++i2) {
                        Method method = findMethod(itfs[i2], name, retType, paramTypes.length, paramTypes);
                        if (method == null) continue;
                        resolvedCache[id] = method;
                        return method;
                    }
                }
                if (clazz0.getName().equals("java.lang.Object")) break;
                clazz0 = clazz0.getSuperclass();
                if (clazz0 != null) continue;
                clazz0 = resolveClass(226215295648024L);
            }
            // Builds a message in the form owner, return type, name and a comma-separated
            // parameter list.
            StringBuffer exceptionInfo = new StringBuffer();
            exceptionInfo.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
            for (int i3 = 0; i3 < paramTypes.length; ++i3) {
                exceptionInfo.append(paramTypes[i3].getName());
                if (i3 + 1 >= paramTypes.length) continue;
                exceptionInfo.append(", ");
            }
            exceptionInfo.append(')');
            throw new RuntimeException(exceptionInfo.toString());
        }
        return (Method) ref;
    }

    /**
     * Resolves the member for the salt and asks the caller's lookup for a handle, so access checks
     * run against the caller's class.
     */
    private static MethodHandle createFieldOrMethodHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType methodType, long salt) {
        // The first character of the site name selects the kind of member access.
        char type = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Four first characters mean instance getter, instance setter, static getter and
            // static setter, in that order of the branches below.
            if (type == '\u00da' || type == 'o' || type == 'X' || type == '\u00ce') {
                field = resolveField(salt);
                Class clazz = field.getDeclaringClass();
                String fname = field.getName();
                Class ftype = field.getType();
                if (type == '\u00da') {
                    handle = caller.findGetter(clazz, fname, ftype);
                } else if (type == 'o') {
                    handle = caller.findSetter(clazz, fname, ftype);
                } else if (type == 'X') {
                    handle = caller.findStaticGetter(clazz, fname, ftype);
                } else {
                    handle = caller.findStaticSetter(clazz, fname, ftype);
                }
            } else {
                method = resolveMethod(salt);
                Class clazz = method.getDeclaringClass();
                String mname = method.getName();
                MethodType methodType1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'D' gives a virtual call, 'L' a static call, and any other character a special
                // call bound to the caller's lookup class.
                if (type == 'D') {
                    handle = caller.findVirtual(clazz, mname, methodType1);
                } else if (type == 'L') {
                    handle = caller.findStatic(clazz, mname, methodType1);
                } else {
                    handle = caller.findSpecial(clazz, mname, methodType1, caller.lookupClass());
                }
            }

            // The trailing long argument only carries the salt and is dropped.
            handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception ex) {
            StringBuilder exceptionInfo = new StringBuilder();
            exceptionInfo.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(exceptionInfo.toString());
        }
    }

    /**
     * Runs on the first call through a site created by bootstrap; values holds that call's
     * arguments with the salt as the last element.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType methodType, Object[] values) {
        try {
            MethodHandle handle = createFieldOrMethodHandle(caller, callSite, name, methodType, (Long) values[values.length - 1]);
            // Relinks the site to the resolved handle, so later calls go directly to the member
            // and skip this method.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // Completes the current call by spreading the collected arguments into the new handle
            // and returning its result.
            return handle.asSpreader(Object[].class, values.length).invoke(values);
        } catch (Throwable ex) {
            // Rethrows the original throwable unchanged, checked or not.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Returns a site whose initial target collects every argument into an Object array and calls
     * invokeBootstrap with the caller, the site, the name and the type already bound.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, caller, callSite, name, methodType);
            // explicitCastArguments adapts the Object-based target to the exact type the site must
            // have.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
        } catch (Exception ex) {
            throw new RuntimeException(" : " + name + " : " + methodType.toString(), ex);
        }
        return callSite;
    }

    /**
     * The cast to T is erased, so any throwable, including a checked one, propagates without being
     * wrapped; the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Slot 2 caches a call site created once from the bootstrap handle; a LinkageError met while
     * creating it is cached too and rethrown on every call.
     */
    private static String floatFieldName(int siteIndex, long salt) {
        int mask = 2;
        Linkage cell = Linkage.cells.get(mask);
        if (cell == null) {
            try {
                cell = Linkage.keep(mask, Linkage.site(LinkedAccessor.nameBootstrapHandle(), MethodHandles.lookup(), "", LinkedAccessor.nameSiteType()), null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(mask, null, error);
            }
        }
        try {
            // The site's target takes the site index and salt and must return a String, which
            // becomes the bound field name.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteIndex, salt);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Slot 1 caches a handle to the static bootstrap method of Strings; reflective failures are
     * turned into LinkageErrors by failure and cached as well.
     */
    private static MethodHandle nameBootstrapHandle() {
        int mask = 1;
        Linkage cell = Linkage.cells.get(mask);
        if (cell == null) {
            try {
                cell = Linkage.keep(mask, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", LinkedAccessor.nameBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = Linkage.keep(mask, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                cell = Linkage.keep(mask, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Standard bootstrap shape: lookup, name and site type in, CallSite out.
     */
    private static MethodType nameBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The shape that Linkage.site checks the created site's target against.
     */
    private static MethodType nameSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same as floatFieldName but cached in slot 0.
     */
    private static String intFieldName(int siteIndex, long salt) {
        int mask = 0;
        Linkage cell = Linkage.cells.get(mask);
        if (cell == null) {
            try {
                cell = Linkage.keep(mask, Linkage.site(LinkedAccessor.nameBootstrapHandle(), MethodHandles.lookup(), "", LinkedAccessor.nameSiteType()), null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(mask, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(siteIndex, salt);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Slot 3 caches a static handle from this class with the invokeBootstrapType shape, which
     * bootstrap uses as the first target of each site.
     */
    private static MethodHandle invokeBootstrapHandle() {
        int mask = 3;
        Linkage cell = Linkage.cells.get(mask);
        if (cell == null) {
            try {
                cell = Linkage.keep(mask, MethodHandles.lookup().findStatic(LinkedAccessor.class, "", LinkedAccessor.invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = Linkage.keep(mask, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                cell = Linkage.keep(mask, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match invokeBootstrap's parameter list exactly or findStatic fails.
     */
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Static bridges that let code outside the instance reach the private readers.
     */
    static int readInt(LinkedAccessor self, Object target) {
        return self.readInt(target);
    }

    static float readFloat(LinkedAccessor self, Object target) {
        return self.readFloat(target);
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, so a failure is
     * remembered instead of being retried.
     */
    private static final class Linkage {
        /**
         * Four slots: 0 and 2 hold the int and float name sites, 1 the name bootstrap handle, 3
         * the invoke bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell, so racing threads all end up using the same
         * value or error.
         */
        static Linkage keep(int mask, Object value, LinkageError error) {
            cells.compareAndSet(mask, null, new Linkage(value, error));
            return cells.get(mask);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap with lookup, name and type, then checks that it returned a CallSite
         * whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, and passes its result through identity on the class in args[2], which casts
         * the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the error kind
         * follows the exception type, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError target;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            target = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                target = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                target = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                target = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            target.initCause(error.getCause() == null ? error : error.getCause());
            return target;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the name lookups.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
