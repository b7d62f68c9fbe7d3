/*
 * Reads and writes a float field through a MemberAccessor bound at construction, using a name that
 * linkString produces. The rest of the code turns keys into names and links reflective call sites.
 * decodeSlot decodes a slot's encoded text. resolveClass, resolveField and resolveMethod then turn
 * that text into a Class, Field or Method and store it back in the same cache slot, so later
 * requests reuse it. bootstrap hands out a MutableCallSite whose first call resolves a member from
 * a trailing long key, builds a handle in createHandle and rebinds the site. CallSiteLinkage keeps
 * the first outcome, a value or an error, of each one-time lookup in three atomic cells.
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

/**
 * Extends MemberBinding, whose bindField supplies the accessor; the float.class passed there
 * matches the getFloat and setFloat calls made through it below.
 */
public class FloatFieldAccessor extends MemberBinding
{
    /**
     * Built once per instance: linkString turns the id and key pair into a String, which bindField
     * receives together with false and float.class as they stand.
     */
    private final MemberAccessor accessor =
        bindField(linkString(64, 328672840405627L), false, float.class);

    /**
     * Per-slot store shared by every resolver: a String entry means the slot is not yet resolved,
     * while a Class, Field or Method entry is the cached result of an earlier lookup.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeSlot; a non-null entry makes later calls skip
     * decoding for that slot.
     */
    private static final String[] names = new String[5];

    static {
        // Must run before any resolver, since decodeSlot and resolveClass index into both tables.
        initTables();
    }

    // Decodes the table entry selected by the key in place (XOR with key-derived deltas) and returns its slot.
    private static int decodeSlot(final long key) {
        // The top 18 bits of the key pick the slot; with five slots, only keys whose top bits give
        // 0 to 4 stay within the arrays.
        final int slot = (int)(key >>> 46);
        // Already decoded: reuse the stored text rather than XORing the chars a second time.
        if (names[slot] != null) {
            return slot;
        }
        final Object entry = cache[slot];
        // A slot that already holds a resolved Class, Field or Method needs no decoding.
        if (!(entry instanceof String)) {
            return slot;
        }
        final int off0;
        // Bits 42 to 47 of the key choose a fixed offset from this table; the offset is subtracted
        // from each delta below.
        switch ((int)(key >>> 42) & 63) {
            case  0: {
                off0 = 1;
                break;
            }
            case  1: {
                off0 = 36;
                break;
            }
            case  2: {
                off0 = 56;
                break;
            }
            case  3: {
                off0 = 11;
                break;
            }
            case  4: {
                off0 = 59;
                break;
            }
            case  5: {
                off0 = 10;
                break;
            }
            case  6: {
                off0 = 21;
                break;
            }
            case  7: {
                off0 = 23;
                break;
            }
            case  8: {
                off0 = 49;
                break;
            }
            case  9: {
                off0 = 14;
                break;
            }
            case 10: {
                off0 = 61;
                break;
            }
            case 11: {
                off0 = 57;
                break;
            }
            case 12: {
                off0 = 46;
                break;
            }
            case 13: {
                off0 = 55;
                break;
            }
            case 14: {
                off0 = 33;
                break;
            }
            case 15: {
                off0 = 47;
                break;
            }
            case 16: {
                off0 = 43;
                break;
            }
            case 17: {
                off0 = 48;
                break;
            }
            case 18: {
                off0 = 12;
                break;
            }
            case 19: {
                off0 = 39;
                break;
            }
            case 20: {
                off0 = 25;
                break;
            }
            case 21: {
                off0 = 37;
                break;
            }
            case 22: {
                off0 = 18;
                break;
            }
            case 23: {
                off0 = 54;
                break;
            }
            case 24: {
                off0 = 4;
                break;
            }
            case 25: {
                off0 = 42;
                break;
            }
            case 26: {
                off0 = 58;
                break;
            }
            case 27: {
                off0 = 34;
                break;
            }
            case 28: {
                off0 = 26;
                break;
            }
            case 29: {
                off0 = 51;
                break;
            }
            case 30: {
                off0 = 0;
                break;
            }
            case 31: {
                off0 = 30;
                break;
            }
            case 32: {
                off0 = 41;
                break;
            }
            case 33: {
                off0 = 53;
                break;
            }
            case 34: {
                off0 = 63;
                break;
            }
            case 35: {
                off0 = 35;
                break;
            }
            case 36: {
                off0 = 19;
                break;
            }
            case 37: {
                off0 = 38;
                break;
            }
            case 38: {
                off0 = 9;
                break;
            }
            case 39: {
                off0 = 5;
                break;
            }
            case 40: {
                off0 = 16;
                break;
            }
            case 41: {
                off0 = 20;
                break;
            }
            case 42: {
                off0 = 27;
                break;
            }
            case 43: {
                off0 = 22;
                break;
            }
            case 44: {
                off0 = 8;
                break;
            }
            case 45: {
                off0 = 15;
                break;
            }
            case 46: {
                off0 = 44;
                break;
            }
            case 47: {
                off0 = 6;
                break;
            }
            case 48: {
                off0 = 3;
                break;
            }
            case 49: {
                off0 = 62;
                break;
            }
            case 50: {
                off0 = 7;
                break;
            }
            case 51: {
                off0 = 17;
                break;
            }
            case 52: {
                off0 = 28;
                break;
            }
            case 53: {
                off0 = 29;
                break;
            }
            case 54: {
                off0 = 31;
                break;
            }
            case 55: {
                off0 = 45;
                break;
            }
            case 56: {
                off0 = 60;
                break;
            }
            case 57: {
                off0 = 2;
                break;
            }
            case 58: {
                off0 = 24;
                break;
            }
            case 59: {
                off0 = 50;
                break;
            }
            case 60: {
                off0 = 32;
                break;
            }
            case 61: {
                off0 = 40;
                break;
            }
            case 62: {
                off0 = 52;
                break;
            }
            default: {
                off0 = 13;
                break;
            }
        }
        // Six 7-bit fields, from bits 35 down to 0, become deltas; for example a field of 5 with
        // an offset of 10 gives 5 - 10 = -5, wrapped to 123, so each delta stays in 0 to 127.
        final int[] deltas = new int[6];
        for (int i = 0; i < 6; ++i) {
            int d = (int)(key >>> (7 * (5 - i))) & 127;
            d -= off0;
            if (d < 0) {
                d += 128;
            }
            deltas[i] = d;
        }
        final char[] chars = ((String)entry).toCharArray();
        // Deltas repeat every six chars, so the seventh char uses the first delta again; a zero
        // delta stops the loop and leaves the rest of the string as stored.
        for (int i = 0; i < chars.length; ++i) {
            final int delta = deltas[i % deltas.length];
            if (delta == 0) {
                break;
            }
            final char[] array = chars;
            final int n = i;
            array[n] ^= delta;
        }
        // The decoded copy goes to names while cache keeps its String, which still tells the
        // resolvers the slot is unresolved.
        names[slot] = new String(chars);
        return slot;
    }

    /**
     * Fills all five cache slots; slot 1 starts as an already resolved Class with its name
     * recorded, so decodeSlot and resolveClass return it without decoding or loading.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[(int)((long)1)] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Turns a key into a Class: it decodes the slot, loads the named class with Class.forName on
     * first use and stores it over the String, so later calls return the cached Class directly.
     */
    private static Class resolveClass(final long key) {
        int slot = 0;
        slot = decodeSlot(key);
        final Object entry = cache[slot];
        try {
            if (entry instanceof String) {
                final Class clazz = Class.forName(FloatFieldAccessor.names[(int)((long)slot)]);
                cache[slot] = clazz;
                return clazz;
            }
        }
        catch (Exception e) {
            // Any loading failure, such as an unknown class name, surfaces as an unchecked
            // RuntimeException carrying only the exception's text.
            throw new RuntimeException(e.toString());
        }
        return (Class)entry;
    }

    /**
     * Matches both the name and the exact declared type, so a same-named field of another type is
     * skipped; only fields declared by this class are searched, and null means no match.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        final Field[] fields = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Searches the class, then each of its interfaces depth first in declaration order, and
     * returns the first match or null; superclasses are not visited here.
     */
    private static Field findField(final Class clazz, final String name, final Class type) {
        final Field f = findDeclaredField(clazz, name, type);
        if (f != null) {
            return f;
        }
        final Class[] ifs = clazz.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; ++i) {
                final Field iff = findField(ifs[i], name, type);
                if (iff != null) {
                    return iff;
                }
            }
        }
        return null;
    }

    // Recipe: owner class key, field name and field type key, separated by char 8; keys are base 36.
    private static Field resolveField(final long key) {
        int slot = 0;
        slot = decodeSlot(key);
        final Object entry = cache[slot];
        if (entry instanceof String) {
            final String recipe = FloatFieldAccessor.names[(int)((long)slot)];
            int sep = recipe.indexOf(8);
            // The owner key is read in base 36, so "zz" gives 35 * 36 + 35 = 1295, which
            // resolveClass then splits into slot and decoding bits like any other key.
            final Class clazz = resolveClass(Long.parseLong(recipe.substring(0, sep), 36));
            final int sep2 = sep + 1;
            sep = recipe.indexOf(8, sep2);
            final String name = recipe.substring(sep2, sep);
            // The type key runs from after the second separator to the end of the recipe, so no
            // trailing separator is needed here.
            final Class type = resolveClass(Long.parseLong(recipe.substring(sep + 1), 36));
            Class c = clazz;
            Field f;
            // Walks from the owner up its superclasses, trying declared fields first and then the
            // interfaces of each class; the first hit is cached in the slot.
            do {
                f = findDeclaredField(c, name, type);
                if (f != null) {
                    cache[slot] = f;
                    return f;
                }
                final Class[] ifs = c.getInterfaces();
                if (ifs != null) {
                    for (int i = 0; i < ifs.length; ++i) {
                        final Field iff = findField(ifs[i], name, type);
                        if (iff != null) {
                            cache[slot] = iff;
                            return iff;
                        }
                    }
                }
                // Stops once java.lang.Object has been searched; when getSuperclass returns null
                // before that, as for an interface, the search continues from the class resolved
                // by the fixed key.
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                c = c.getSuperclass();
            } while (c != null || (c = resolveClass(234460399193103L)) != null);
            // No match anywhere: the owner, type and name are reported in a RuntimeException, and
            // the slot keeps its String, so a later call searches again.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        else {
            return (Field)entry;
        }
    }

    /**
     * Matches the name, the exact return type and the exact parameter list; the empty inner loop
     * stops at the first differing type, so j reaches paramNum only when every type matches.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int paramNum, final Class[] paramTypes) {
        final Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                final Class[] types = methods[i].getParameterTypes();
                if (types.length == paramNum) {
                    int j;
                    for (j = 0; j < paramNum && types[j] == paramTypes[j]; ++j) {}
                    if (j >= paramNum) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findField, but for methods: the class's own declared methods
     * first, then each interface recursively.
     */
    private static Method findMethod(final Class clazz, final String name, final Class returnType, final int paramNum, final Class[] paramTypes) {
        final Method m = findDeclaredMethod(clazz, name, returnType, paramNum, paramTypes);
        if (m != null) {
            return m;
        }
        final Class[] ifs = clazz.getInterfaces();
        if (ifs != null) {
            for (int i = 0; i < ifs.length; ++i) {
                final Method iff = findMethod(ifs[i], name, returnType, paramNum, paramTypes);
                if (iff != null) {
                    return iff;
                }
            }
        }
        return null;
    }

    // Recipe: owner class key, method name, then parameter type keys and the return type key last,
    // all separated by char 8; keys are base 36.
    private static Method resolveMethod(final long key) {
        int slot = 0;
        slot = decodeSlot(key);
        final Object entry = cache[slot];
        if (entry instanceof String) {
            final String recipe = FloatFieldAccessor.names[(int)((long)slot)];
            int sep = recipe.indexOf(8);
            final Class clazz = resolveClass(Long.parseLong(recipe.substring(0, sep), 36));
            final int sep2 = sep + 1;
            sep = recipe.indexOf(8, sep2);
            final String name = recipe.substring(sep2, sep);
            // Counts the separators after the name, with the return type included in the count,
            // hence the minus one below. Tracing "C,n,P1,R," with commas standing for char 8, the
            // loop finds the separators after P1 and R, then -1. That leaves paramNum at 2, then
            // 1, so the recipe must end with a separator after the return type key.
            int off = sep;
            int paramNum = -1;
            do {
                ++paramNum;
                ++off;
                off = recipe.indexOf(8, off);
            } while (off > -1);
            paramNum -= 1;
            final Class[] paramTypes = new Class[paramNum];
            Class returnType = null;
            int start = sep + 1;
            // Resolves each key in order: the earlier ones fill paramTypes, and the value left in
            // returnType after the last pass is the return type.
            for (int i = 0; i < paramNum + 1; ++i) {
                off = recipe.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(recipe.substring(start, off), 36));
                if (i < paramNum) {
                    paramTypes[i] = returnType;
                }
                start = off + 1;
            }
            Class c = clazz;
            Method m;
            // The first pass checks only declared methods along the superclass chain, falling back
            // to the fixed-key class when getSuperclass returns null, so a class method wins over
            // any interface method.
            while (true) {
                m = findDeclaredMethod(c, name, returnType, paramNum, paramTypes);
                if (m != null) {
                    cache[slot] = m;
                    return m;
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(234460399193103L);
                    continue;
                }
            }
            // The second pass restarts at the owner and searches the interfaces of each class in
            // the chain, recursing through their superinterfaces.
            c = clazz;
            do {
                final Class[] ifs = c.getInterfaces();
                if (ifs != null) {
                    for (int i2 = 0; i2 < ifs.length; ++i2) {
                        final Method iff = findMethod(ifs[i2], name, returnType, paramNum, paramTypes);
                        if (iff != null) {
                            cache[slot] = iff;
                            return iff;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
            } while ((c = c.getSuperclass()) != null || (c = resolveClass(234460399193103L)) != null);
            // The message lists owner, return type, name and comma-separated parameter types;
            // nothing is cached on failure.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < paramNum) {
                sb.append(paramTypes[j].getName());
                ++j;
                if (j < paramNum) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        else {
            return (Method)entry;
        }
    }

    // The first char of the call site name selects the kind of handle: field getter/setter (static or not)
    // or virtual/static/special method.
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite newSite, final String name, final MethodType newType, final long key) {
        final char ch = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            final MethodHandle handle;
            // These four chars route to resolveField; the Field's own declaring class, name and
            // type are used, so a field found on a superclass or interface is looked up where it
            // is declared.
            if (ch == '\u00f9' || ch == 'M' || ch == 'k' || ch == '\u00e5') {
                f = resolveField(key);
                final Class clazz = f.getDeclaringClass();
                final String fname = f.getName();
                final Class type = f.getType();
                if (ch == '\u00f9') {
                    handle = lookup.findGetter(clazz, fname, type);
                }
                else if (ch == 'M') {
                    handle = lookup.findSetter(clazz, fname, type);
                }
                else if (ch == 'k') {
                    handle = lookup.findStaticGetter(clazz, fname, type);
                }
                else {
                    handle = lookup.findStaticSetter(clazz, fname, type);
                }
            }
            else {
                m = resolveMethod(key);
                final Class clazz = m.getDeclaringClass();
                final String mname = m.getName();
                // The MethodType is rebuilt from the resolved Method, so the handle has that
                // method's exact signature, with the receiver added by findVirtual and
                // findSpecial.
                final MethodType type2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (ch == 'K') {
                    handle = lookup.findVirtual(clazz, mname, type2);
                }
                else if (ch == '$') {
                    handle = lookup.findStatic(clazz, mname, type2);
                }
                else {
                    // Any char other than 'K' and '$' gives a non-virtual special invocation with
                    // the lookup class as caller, which the lookup must have access to perform.
                    handle = lookup.findSpecial(clazz, mname, type2, lookup.lookupClass());
                }
            }
            // The trailing long key argument is ignored by the resolved target.
            return MethodHandles.dropArguments(handle, newType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception e) {
            // Names whichever field or method was resolved before the failure, or " null " when
            // resolution itself threw.
            final StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // Resolves the target on first call, installs it in the call site and invokes it.
    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite newSite, final String name, final MethodType newType, final Object[] args) {
        try {
            // The key must be the last argument and arrive boxed as a Long; the cast unboxes it,
            // so anything else there fails with ClassCastException.
            final long key = (long)args[args.length - 1];
            final MethodHandle handle = createHandle(lookup, newSite, name, newType, key);
            // Rebinding first means each later call through the site runs the resolved handle and
            // never reaches this method again.
            newSite.setTarget(MethodHandles.explicitCastArguments(handle, newType));
            // This first call is still served here: the args array is spread back into positional
            // arguments, the key included, which the dropped parameter absorbs.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable ex) {
            // Checked throwables from the target pass through unwrapped.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Creates a site of the requested type whose first target is the invoke handle, with lookup,
     * site, name and type already bound and all call arguments gathered into one Object[].
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            final MethodHandle bootstrap = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, name, type });
            // explicitCastArguments adapts the Object return and the parameter types to the site's
            // declared type.
            site.setTarget(MethodHandles.explicitCastArguments(bootstrap, type));
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Throws t as it is; because T is erased, a checked exception escapes without a throws clause,
     * and the RuntimeException return type lets callers write throw rethrowUnchecked(ex).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once, by calling Strings.bootstrap with name "$" and type (int, long) String;
     * it then invokes that site with id and key and returns its String.
     */
    private static String linkString(final int id, final long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                final Object site = CallSiteLinkage.linkSite(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "$", stringType() });
                linkage = CallSiteLinkage.keep(0, site, null);
            }
            catch (LinkageError ex) {
                // A LinkageError is stored, so each later call rethrows that same error from
                // linkage.get() instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable ex2) {
            // Throwables from the target propagate unwrapped through pass.
            throw CallSiteLinkage.pass(ex2);
        }
    }

    /**
     * Finds Strings.bootstrap once and keeps it in cell 1; a reflective failure is kept as the
     * matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                final Object handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex2) {
                linkage = CallSiteLinkage.keep(1, null, ex2);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same pattern for cell 2: a static handle on this class with the invokeType shape, which
     * bootstrap installs as each site's first target.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                final Object handle = MethodHandles.lookup().findStatic(FloatFieldAccessor.class, "", invokeType());
                linkage = CallSiteLinkage.keep(2, handle, null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex2) {
                linkage = CallSiteLinkage.keep(2, null, ex2);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Mirrors invokeLinked's parameter list: lookup, site, name, type and the collected arguments.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    public FloatFieldAccessor() {
        super(TypeConstants.FLOAT_FIELD);
    }

    private float readFloat(final Object src) {
        return this.accessor.getFloat(src);
    }

    private void writeFloat(final Object dest, final float value) {
        this.accessor.setFloat(dest, value);
    }

    /**
     * Package-level entry points that take the instance explicitly and forward to the private
     * accessors.
     */
    static float readFloatFrom(final FloatFieldAccessor accessor, final Object src) {
        return accessor.readFloat(src);
    }

    static void writeFloatTo(final FloatFieldAccessor accessor, final Object dest, final float value) {
        accessor.writeFloat(dest, value);
    }

    /**
     * One remembered outcome of a one-time link: either a value or the LinkageError it failed
     * with.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only while the cell is still null, so when two threads race the
         * first stored outcome wins and both callers return it.
         */
        static CallSiteLinkage keep(final int i, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)CallSiteLinkage.cells.get(i);
        }

        /**
         * Rethrows a stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and checks that the result is a CallSite whose target type
         * equals args[2], the requested type; Errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object linkSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first; the bootstrap result is passed
         * through identity of type args[2], which checks it against that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
         * returned as it is. Otherwise the default IncompatibleClassChangeError is replaced by the
         * error matching the exception type.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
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
            // The cause is the original exception's cause if there is one, otherwise the exception
            // itself.
            error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by linkString.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Three cells: 0 for the string site, 1 for the string bootstrap handle, 2 for the
            // invoke handle.
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }
    }
}
