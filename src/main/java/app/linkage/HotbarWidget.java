/*
 * Draws a hotbar panel that shows nine item slots side by side at half scale, or a text line on
 * hover when every slot id is zero. It hides itself by setting its scale to zero when the Hotbar
 * settings are off. The hover text comes from linkedString, which links a call site once through
 * CallSiteCache and a bootstrap method in Strings. The remaining static code turns 64-bit keys
 * into decoded strings held in a shared table, and from those into classes, fields and methods,
 * caching each result in the constants array. resolveHandle and linkAndInvoke turn these into
 * method handles that replace a call site's target after its first call.
 */
package app.linkage;

import java.awt.Color;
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

class HotbarWidget extends LabelPanel {
    /**
     * Read by draw at indices 0 to 8, so the list must hold at least nine items; the constructor
     * stores the list reference it is given.
     */
    final List<Item> slots;

    /**
     * Passed to Hotbar.isEnabled on every draw to decide whether the panel is shown.
     */
    final Hotbar settings;
    /**
     * Field initializers run after the LabelPanel constructor, so this holds the label that the
     * superclass returns from getLabel; draw attaches it as a child once.
     */
    private final TextLabel2 element = getLabel();

    /**
     * Five-slot table shared by all resolve methods: a slot holding a String is replaced by the
     * resolved Class, Field or Method the first time it is used, so later lookups skip parsing.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Plain text for each constants slot, filled lazily by decode; a non-null entry means that
     * slot needs no further decoding.
     */
    private static final String[] decoded = new String[5];

    // The top bits of the key select the entry, the rest derive the XOR key.
    private static int decode(long key) {
        // Shifting right by 46 leaves an 18-bit value, so only keys whose top bits give 0 to 4
        // stay inside the five-slot arrays; any other value throws ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        // Once a slot has text, later calls return its index straight away without touching the
        // text again.
        if (decoded[index] != null) {
            return index;
        }
        Object o = constants[index];
        // Slots holding something other than a String, such as a Class, have nothing to decode.
        if (!(o instanceof String)) {
            return index;
        }
        char[] chars = ((String)o).toCharArray();
        // Bits 42 to 47 select one of 64 cases in the switch, and each case gives a shift d
        // between 0 and 63 that is subtracted from every key below.
        int b = (int) (key >>> 42) & 63;
        int d;
        switch (b) {
            case 0: d = 2; break;
            case 1: d = 47; break;
            case 2: d = 56; break;
            case 3: d = 13; break;
            case 4: d = 20; break;
            case 5: d = 15; break;
            case 6: d = 57; break;
            case 7: d = 46; break;
            case 8: d = 1; break;
            case 9: d = 21; break;
            case 10: d = 29; break;
            case 11: d = 7; break;
            case 12: d = 18; break;
            case 13: d = 9; break;
            case 14: d = 39; break;
            case 15: d = 34; break;
            case 16: d = 53; break;
            case 17: d = 28; break;
            case 18: d = 42; break;
            case 19: d = 35; break;
            case 20: d = 41; break;
            case 21: d = 3; break;
            case 22: d = 4; break;
            case 23: d = 58; break;
            case 24: d = 63; break;
            case 25: d = 6; break;
            case 26: d = 60; break;
            case 27: d = 5; break;
            case 28: d = 31; break;
            case 29: d = 30; break;
            case 30: d = 52; break;
            case 31: d = 12; break;
            case 32: d = 61; break;
            case 33: d = 16; break;
            case 34: d = 0; break;
            case 35: d = 44; break;
            case 36: d = 17; break;
            case 37: d = 26; break;
            case 38: d = 22; break;
            case 39: d = 10; break;
            case 40: d = 62; break;
            case 41: d = 36; break;
            case 42: d = 24; break;
            case 43: d = 45; break;
            case 44: d = 38; break;
            case 45: d = 40; break;
            case 46: d = 55; break;
            case 47: d = 33; break;
            case 48: d = 32; break;
            case 49: d = 19; break;
            case 50: d = 27; break;
            case 51: d = 51; break;
            case 52: d = 54; break;
            case 53: d = 25; break;
            case 54: d = 50; break;
            case 55: d = 14; break;
            case 56: d = 49; break;
            case 57: d = 43; break;
            case 58: d = 23; break;
            case 59: d = 37; break;
            case 60: d = 11; break;
            case 61: d = 8; break;
            case 62: d = 48; break;
            default: d = 59; break;
        }
        // Six 7-bit fields are read from bit 35 down to bit 0, each reduced by d and wrapped into
        // 0..127; for example a field of 5 with d of 9 gives -4, which wraps to 124.
        int[] keys = new int[6];
        for (int k = 0 ; k < 6 ; k++) {
            long m = (key >>> ((5 - k) * 7)) & 127;
            m -= d;
            if (m<0) m += 128;
            keys[k] = (int) m;
        }
        // Characters are XORed with the six keys in turn, so character 7 uses keys[1]; a key of
        // zero stops the loop and leaves the rest of the text unchanged.
        for (int i = 0 ; i < chars.length ; i++) {
            int k = keys[i % keys.length];
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }
        // Stores the decoded copy; the constants slot keeps its original String until a resolve
        // method replaces it.
        decoded[index] = new String(chars);
        return index;
    }
    static {
        // Fills the tables before any static method can look them up.
        initConstants();
    }
    private static void initConstants() {
        Object[] dt = constants;
        dt[0] = "";
        dt[1] = int.class;
        // Slot 1 holds a ready Class with preset text, so decode returns it without XOR work and
        // loadClass returns the Class as it is.
        decoded[1] = "java/lang/Integer";
        dt[2] = "";
        dt[3] = "";
        dt[4] = "";
    }
    /**
     * Turns a key into a Class: a String slot is loaded by name with Class.forName and the result
     * is cached in place; any failure becomes a RuntimeException that carries only the exception's
     * text.
     */
    private static Class<?> loadClass(long l) {
        int i = decode(l);
        Object o = constants[i];
        try {
            if (o instanceof String) {
                o = Class.forName(decoded[i]);
                constants[i] = o;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) o;
    }
    /**
     * Matches only fields declared directly on owner, by equal name and identical type, so a
     * subtype or boxed type does not match; returns null when none fit.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }
    /**
     * Searches depth first through owner and then through each of its interfaces and their
     * super-interfaces, returning the first match in getInterfaces order.
     */
    private static Field findInterfaceField(Class<?> owner, String name, Class<?> type) {
        Field f;
        f = findDeclaredField(owner, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                f = findInterfaceField(interfaces[j], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
    /**
     * The decoded text holds a base-36 class key, char 8, the field name, char 8, and a base-36
     * type key; both keys go back through loadClass, so resolving one field may decode two further
     * slots.
     */
    private static Field resolveField(long l) {
        int i = decode(l);
        Object o = constants[i];
        if (o instanceof String) {
            String dt = decoded[i];

            int dst = dt.indexOf(8);
            long lc = Long.parseLong(dt.substring(0, dst), 36);
            Class<?> lt = loadClass(lc);

            int dst2 = dst + 1;
            int dst3 = dt.indexOf(8, dst2);

            String vn = dt.substring(dst2,
                    dst3);

            dst2 = dst3 + 1;
            long tl = Long.parseLong(dt.substring(dst2), 36);
            Class vt = loadClass(tl);

            Class<?> gc = lt;

            // For each class from the named one upward, tries its own fields and then its
            // interfaces, stopping after java.lang.Object; a null superclass, as an interface has,
            // switches to a class loaded from a fixed key.
            while (true) {
                Field f = findDeclaredField(gc, vn, vt);
                if (f != null) {
                    // Caching the Field in place of the String sends the next call straight to the
                    // else branch.
                    constants[i] = f;
                    return f;
                }

                Class<?>[] interfaces = gc.getInterfaces();
                if (interfaces != null) {
                    for (int ii = 0; ii < interfaces.length; ii++) {
                        f = findInterfaceField(interfaces[ii], vn, vt);
                        if (f != null) {
                            constants[i] = f;
                            return f;
                        }
                    }
                }

                if (gc.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    gc = gc.getSuperclass();
                    if (gc == null) {
                        gc = loadClass(236835830600210L);
                    }
                }
            }

            // Reached only when no class or interface in the chain matches; the message lists the
            // owner, the type and the name.
            String m = "NoSuchFieldException in ";
            StringBuffer message = new StringBuffer();
            message.
                    append(m).
                    append(lt.getName()).
                    append(' ').
                    append(vt.getName()).
                    append(' ').
                    append(vn);
            throw new RuntimeException(message.toString());

        } else {
            return (Field) o;
        }
    }
    /**
     * Requires an equal count and identical return and parameter types; paramTypes must hold at
     * least paramCount entries.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> type,
        int paramCount, Class<?>[] paramTypes) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) &&
                    m.getReturnType() == type) {

                Class<?>[] mpt = m.getParameterTypes();
                if (mpt.length == paramCount) {
                    boolean matches = true;
                    for (int pi = 0 ; pi < paramCount ; pi++) {
                        if (mpt[pi] != paramTypes[pi]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return m;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Applies the same depth-first interface search as findInterfaceField, but to methods.
     */
    private static Method findInterfaceMethod(Class<?> owner, String name, Class<?> type,
        int paramCount, Class<?>[] paramTypes) {
        Method m = findDeclaredMethod(owner, name, type, paramCount, paramTypes);
        if (m != null) {
            return m;
        }

        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int j = 0 ; j < interfaces.length ; j++) {
                m = findInterfaceMethod(interfaces[j], name, type, paramCount, paramTypes);
                if (m != null) {
                    return m;
                }
            }
        }

        return null;
    }
    /**
     * Works like resolveField, but after the name comes a list of base-36 type keys, each followed
     * by char 8; all but the last are parameter types and the last is the return type.
     */
    private static java.lang.reflect.Method resolveMethod(long l) {
        int i = decode(l);
        Object o = constants[i];
        if (o instanceof String) {
            String dt = decoded[i];

            int dst = dt.indexOf(8);
            long lc = Long.parseLong(dt.substring(0, dst), 36);
            Class<?> lt = loadClass(lc);

            int dst2 = dst + 1;
            int dst3 = dt.indexOf(8, dst2);

            String mn = dt.substring(dst2,
                    dst3);

            Class<?>[] pt = null;
            Class<?> mt = null;
            int pi = 0;
            int ps = -1;
            dst2 = dst3;
            // Counts the separators after the name: parameter types plus the return type.
            do {
                ps++;
                dst2++;
            } while ((dst2 = dt.indexOf(8,
                        dst2)) > -1);
            // With keys A, B and R after the name, the loop above counts ps = 3, so pt gets room
            // for A and B, and the last pass of the next loop leaves R in mt.
            pt = new Class<?>[ps-1];
            dst2 = dst3 + 1;
            // Each pass loads one type; mt is overwritten on every pass, so after the loop it
            // holds the return type.
            for (pi = 0 ; pi < ps ; pi++) {
                dst3 = dt.indexOf(8, dst2);
                mt = loadClass(Long.parseLong(
                        dt.substring(dst2, dst3), 36));
                if (pi < pt.length) {
                    pt[pi] = mt;
                }
                dst2 = dst3 + 1;
            }

            Class<?> gc = lt;

            // The first pass checks only declared methods up the superclass chain, so a method on
            // a class wins over an interface method with the same signature.
            while (true) {
                Method m = findDeclaredMethod(gc, mn, mt, pt.length, pt);
                if (m != null) {
                    constants[i] = m;
                    return m;
                }

                if (gc.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    gc = gc.getSuperclass();
                    if (gc == null) {
                        gc = loadClass(236835830600210L);
                        continue;
                    }
                }
            }

            // The second pass walks the same chain again, this time searching each class's
            // interfaces depth first.
            gc = lt;
            Class<?>[] interfaces;
            while (true) {
                interfaces = gc.getInterfaces();
                if (interfaces != null) {
                    for (pi = 0; pi < interfaces.length; pi++) {
                        Method m =
                                findInterfaceMethod(interfaces[pi], mn, mt, pt.length, pt);
                        if (m != null) {
                            constants[i] = m;
                            return m;
                        }
                    }
                }

                if (gc.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    gc = gc.getSuperclass();
                    if (gc == null) {
                        gc = loadClass(236835830600210L);
                    }
                }
            }

            // The message shows the owner, the return type, the name and the comma-separated
            // parameter types.
            String m = "NoSuchMethodException in ";
            StringBuffer message = new StringBuffer();
            message.
                    append(m).
                    append(lt.getName()).
                    append(' ').
                    append(mt.getName()).
                    append(' ').
                    append(mn).
                    append('(');
            for (pi = 0; pi < pt.length; pi++) {
                message.append(pt[pi].getName());
                if (pi+1 < pt.length) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());

        } else {
            return (Method) o;
        }
    }
    /**
     * The first char of the call-site name picks the kind of handle: 74, 253, 204 and 248 give an
     * instance getter, instance setter, static getter and static setter for a resolved field; 162
     * gives a virtual method, 70 a static method, and any other char gives findSpecial with the
     * lookup class.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
            MutableCallSite site, String name, MethodType type,
            long l) {
        char opc = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            Class<?> lc;
            String n;
            MethodHandle mh;
            if (opc == 74 || opc == 253 || opc == 204 || opc == 248) {
                f = resolveField(l);
                lc = f.getDeclaringClass();
                n = f.getName();
                Class<?> ft = f.getType();
                if (opc == 74) {
                    mh = lookup.findGetter(lc, n, ft);
                } else if (opc == 253) {
                    mh = lookup.findSetter(lc, n, ft);
                } else if (opc == 204) {
                    mh = lookup.findStaticGetter(lc, n, ft);
                } else { // opc == '\u00F8'
                    mh = lookup.findStaticSetter(lc, n, ft);
                }
            } else {
                m = resolveMethod(l);
                lc = m.getDeclaringClass();
                n = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(),
                        m.getParameterTypes());
                if (opc == 162) {
                    mh = lookup.findVirtual(lc, n, mt);
                } else if (opc == 70) {
                    mh = lookup.findStatic(lc, n, mt);
                } else {
                    mh = lookup.findSpecial(lc, n, mt, lookup.lookupClass());
                }
            }
            // The call site's last argument is the key, so adding a dropped long parameter at that
            // position lets the handle accept the same arguments the site passes.
            mh = MethodHandles.dropArguments(mh, type.parameterCount()-1, long.class);
            return mh;
        } catch (Exception e) {
            // The message names the exception class, the field or method resolved so far (if any)
            // and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append((f != null) ? f.toString() :
                    (m != null) ? m.toString() : " null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * This is the first target of every call site built by bootstrap. On the first call it reads
     * the key from the last argument, resolves the handle, installs it as the site's new target,
     * then runs it once with the collected arguments.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup,
                MutableCallSite site, String name, MethodType type,
                Object[] args) {
        try {
            long l = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(lookup, site, name, type, l);
            // explicitCastArguments adapts the resolved types to the site's type, so later calls
            // go straight to the member and skip this method.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // asSpreader unpacks the Object[] back into args.length positional arguments, which
            // matches the handle's arity including the dropped key.
            return (Object) mh.asSpreader(Object[].class, args.length).
                    invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    /**
     * Builds a mutable site whose first target gathers all call arguments into an Object[] and
     * forwards them to the dispatchHandle handle, with lookup, site, name and type fixed in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle mh = dispatchHandle();
            mh = mh.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, site, name,
                    type);
            site.setTarget(MethodHandles.explicitCastArguments(mh,
                    type));
        } catch (Exception e) {
            // Linking failures are wrapped together with the name and type for context.
            throw new RuntimeException(
                    "" + " : " + name + " : " + type.toString(),
                    e);
        }
        return site;
    }
    /**
     * Throws any Throwable, checked or not, without declaring it, because the generic cast is
     * unchecked; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * On first use, links a shared call site of type (int, long) to String in cache slot 0, then
     * invokes it with the given index and key. A LinkageError during linking is cached, so every
     * later call rethrows it.
     */
    private static String linkedString(int index, long key) {
        CallSiteCache cell;
        if ((cell = CallSiteCache.cells.get(0)) == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly int, long and String, which these arguments and the cast
            // supply.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    /**
     * Cache slot 1 holds the static bootstrap method found in Strings; reflective failures are
     * turned into LinkageErrors by failure and stored, so the lookup runs only until the first
     * outcome is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * Uses the standard bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Cache slot 2 holds the handle that bootstrap installs as every site's first target; its type
     * must match dispatchType for asCollector and insertArguments to line up.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(HotbarWidget.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = CallSiteCache.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }
    /**
     * Holds, per slot, either a linked value or the LinkageError from linking, in a three-entry
     * atomic array so that concurrent first calls agree on one outcome.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        CallSiteCache(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, java.lang.Object value,
                java.lang.LinkageError error) {
            // compareAndSet fills only an empty slot, so when two threads race the first stored
            // entry wins and both callers return it.
            cells.compareAndSet(slot, null, new CallSiteCache(value,
                    error));
            return cells.get(slot);
        }

        /**
         * A cached error is rethrown on every call, so a failed link keeps failing the same way.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the given arguments and checks that it returned a CallSite whose
         * target type equals args[2], the requested type; Errors pass through and anything else
         * becomes BootstrapMethodError.
         */
        static java.lang.Object site(MethodHandle bootstrap,
                java.lang.Object... args) {
            try {
                java.lang.Object callSite = bootstrap.invokeWithArguments(
                        args);
                if (!(callSite instanceof CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().
                        equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, then passes the bootstrap result
         * through identity on the class in args[2], which casts the value to that class.
         */
        static java.lang.Object constant(MethodHandle bootstrap,
                java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>)
                        args[2]).invoke(bootstrap.invokeWithArguments(
                                args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, and returns a LinkageError
         * already set as the cause unchanged; the checks run in order, so the last matching type
         * wins.
         */
        static java.lang.LinkageError failure(
                    ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the original exception's own cause when it has one, and
            // otherwise the exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.
                    getCause());
            return error;
        }

        /**
         * Uses the same unchecked rethrow as rethrow, here for failures of the linked call.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
                java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }
    @Override
    public void draw(boolean hud) {
        super.draw(hud);

        // The hasChild guard stops the label from being added again on every frame.
        if (!hasChild(element)) this.addChild(element);
        // Zero scale hides the panel when the settings are off; when enabled, the hover color is
        // set to grey again on every draw.
        if (Hotbar.isEnabled(settings)) {
            this.setScale(1.0);
            this.setHoverColor(new Color(65, 65, 65));
        } else {
            this.setScale(0.0);
        }

        // Scans exactly slots 0 to 8; one slot with a non-zero id is enough to draw the whole row.
        boolean empty = true;
        for (int i = 0; i < 9; i++) {
            Item slot = slots.get(i);
            if (slot.getId() != 0) {
                empty = false;
            }
        }

        if (!empty) {
            for (int i = 0; i < 9; i++) {
                Item slot = slots.get(i);

                // A new ItemSlot is built for each slot on every draw and is not kept.
                ItemSlot slotElement = new ItemSlot(slot.getId(), false);
                slotElement.setHeight(5.0);

                slotElement.fromItemStack(slot);

                // Slots sit 7 units apart, starting two units left of the panel; slot 3, for
                // example, lands at getX() + 19.
                slotElement.setX(-2.0 + getX() + i * 7);
                slotElement.setY(getY() - 2);
                slotElement.setScale(0.5f);

                slotElement.draw(false);
            }
        } else {
            // With every slot empty, the text shows only while the mouse is over the panel, 2 and
            // 2.5 units inside its corner, with color -1, an int with all bits set.
            if (isMouseOver())
                App.instance.getFontRenderer().drawString(
                    (linkedString(2238, 296964281376866L)),
                    getX() + 2,
                    getY() + 2.5, -1);
        }
    }

    /**
     * Keeps both references as given; offset goes only to the LabelPanel constructor.
     */
    HotbarWidget(Hotbar settings, boolean offset,
                              List<Item> slots) {
        super(offset);
        this.settings = settings;
        this.slots = slots;
    }
}
