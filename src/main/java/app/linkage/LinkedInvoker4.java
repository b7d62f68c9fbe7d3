/*
 * Binds a boolean-returning member that takes two int arguments and exposes it as invoke on a
 * target object, with a static disabled flag beside it. The constructor picks between two strings
 * produced by stringSiteA and stringSiteB, according to the major version, and hands the chosen
 * one to bindMethod. The rest of the class resolves members from packed long values. decodeString
 * turns a pool entry into text, loadClass, resolveField and resolveMethod turn that text into
 * reflective objects cached back in pool, and createHandle converts those into method handles.
 * makeCallSite and invokeBootstrap install such a handle into a MutableCallSite on its first call,
 * while LinkageCell caches lazily built sites and handles in four slots.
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

public class LinkedInvoker4 extends MemberBinding {
    /**
     * Chosen once in the constructor and reused by every invoke call on this instance.
     */
    private final Invoker invoker;

    public LinkedInvoker4() {
        super(Items.bindingTarget);
        // Versions from 23 up take the stringSiteA result with false as the second argument, and
        // older versions take stringSiteB with true. Both request a boolean result from two int
        // parameters.
        if (GameVersion.getMajorVersion() >= 23) {
            invoker = bindMethod(stringSiteA(1717, 303484844122455L), false, boolean.class, int.class, int.class);
        } else {
            invoker = bindMethod(stringSiteB(1718, 303484844122455L), true, boolean.class, int.class, int.class);
        }
    }

    /**
     * Both ints are boxed into a two-element array in declaration order, and the boolean comes
     * straight from the bound invoker.
     */
    public boolean invoke(Object o, int arg0, int arg1) {
        return invoker.invokeBoolean(o, new Object[]{arg0, arg1});
    }

    /**
     * Static and therefore shared by every instance. It stays false until setDisabled is called.
     */
    private static boolean disabled;

    public static void setDisabled(boolean disabled) {
        LinkedInvoker4.disabled = disabled;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isEnabled() {
        // The result is simply the negation of the shared disabled flag.
        boolean disabled = isDisabled();
        try {
            return !disabled;
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    /**
     * Returns its argument unchanged, so a caller can write throw passThrough(e).
     */
    private static GameException passThrough(GameException e) {
        return e;
    }


    // constant pool: encoded names, replaced by the resolved classes, fields and methods
    private static final Object pool[] = new Object[5];
    /**
     * Holds the decoded text for each pool index. A non-null entry means the index was already
     * decoded. Both arrays have five slots, so every index taken from a meta value must lie in 0
     * to 4.
     */
    private static final String names[] = new String[5];


    static {
        // Must run before any decode or lookup, because decodeString and the resolvers read pool.
        initTables();
        if (isDisabled()) {
            setDisabled(true);
        }

    }

    // decodes the pool entry whose index sits in the top bits of meta; the lower bits carry the XOR key
    private static int decodeString(long meta) {
        // The index is the top 18 bits of meta. For example, meta = 3L << 46 gives index 3.
        int id = (int) (meta >>> 46);
        // Decoded text is reused. Index 1 already has its name set by initTables, so it is never
        // decoded.
        if (names[id] != null) {
            return id;
        }
        Object enc = pool[id];
        // Entries that are no longer strings, such as int.class or a resolved Class, Field or
        // Method, need no decoding.
        if (!(enc instanceof String)) {
            return id;
        }
        int seed = 0;
        // The selector is bits 42 to 47 of meta, so its top two bits are the lowest two bits of
        // the index. It picks a seed between 0 and 63 for the key derivation below.
        switch ((int) (meta >>> 42 & 63L)) {
            case 0:
                seed = 11;
                break;
            case 1:
                seed = 22;
                break;
            case 2:
                seed = 60;
                break;
            case 3:
                seed = 26;
                break;
            case 4:
                seed = 19;
                break;
            case 5:
                seed = 29;
                break;
            case 6:
                seed = 51;
                break;
            case 7:
                seed = 27;
                break;
            case 8:
                seed = 40;
                break;
            case 9:
                seed = 6;
                break;
            case 10:
                seed = 36;
                break;
            case 11:
                seed = 13;
                break;
            case 12:
                seed = 58;
                break;
            case 13:
                seed = 1;
                break;
            case 14:
                seed = 16;
                break;
            case 15:
                seed = 41;
                break;
            case 16:
                seed = 7;
                break;
            case 17:
                seed = 57;
                break;
            case 18:
                seed = 44;
                break;
            case 19:
                seed = 63;
                break;
            case 20:
                seed = 47;
                break;
            case 21:
                seed = 59;
                break;
            case 22:
                seed = 12;
                break;
            case 23:
                seed = 35;
                break;
            case 24:
                seed = 18;
                break;
            case 25:
                seed = 4;
                break;
            case 26:
                seed = 2;
                break;
            case 27:
                seed = 24;
                break;
            case 28:
                seed = 38;
                break;
            case 29:
                seed = 52;
                break;
            case 30:
                seed = 61;
                break;
            case 31:
                seed = 37;
                break;
            case 32:
                seed = 10;
                break;
            case 33:
                seed = 8;
                break;
            case 34:
                seed = 34;
                break;
            case 35:
                seed = 39;
                break;
            case 36:
                seed = 14;
                break;
            case 37:
                seed = 0;
                break;
            case 38:
                seed = 17;
                break;
            case 39:
                seed = 23;
                break;
            case 40:
                seed = 3;
                break;
            case 41:
                seed = 9;
                break;
            case 42:
                seed = 62;
                break;
            case 43:
                seed = 48;
                break;
            case 44:
                seed = 56;
                break;
            case 45:
                seed = 55;
                break;
            case 46:
                seed = 15;
                break;
            case 47:
                seed = 21;
                break;
            case 48:
                seed = 43;
                break;
            case 49:
                seed = 50;
                break;
            case 50:
                seed = 5;
                break;
            case 51:
                seed = 30;
                break;
            case 52:
                seed = 45;
                break;
            case 53:
                seed = 32;
                break;
            case 54:
                seed = 49;
                break;
            case 55:
                seed = 53;
                break;
            case 56:
                seed = 25;
                break;
            case 57:
                seed = 31;
                break;
            case 58:
                seed = 28;
                break;
            case 59:
                seed = 33;
                break;
            case 60:
                seed = 46;
                break;
            case 61:
                seed = 54;
                break;
            case 62:
                seed = 42;
                break;
            case 63:
                seed = 20;
                break;
        }
        int crypt = seed;
        int key[] = new int[6];
        for (int k = 0; k < key.length; k++) {
            // Six 7-bit groups are read from bits 35 to 41 down to bits 0 to 6, and each has the
            // seed subtracted and is wrapped into 0 to 127. With group 10 and seed 22, 10 - 22 =
            // -12 becomes 116, while group 22 with seed 22 gives 0.
            key[k] = (int) (meta >>> (7 * (5 - k)) & 127L) - crypt;
            if (key[k] < 0) {
                key[k] += 128;
            }
        }
        char str[] = ((String) enc).toCharArray();
        for (int k = 0; k < str.length; k++) {
            int act = key[k % key.length];
            // A zero key value ends decoding, so the characters from this position onward keep
            // their stored values.
            if (act == 0) {
                break;
            }
            // Character k is XORed with key[k % 6], so the six key values repeat every six
            // characters.
            str[k] ^= act;
        }
        // Only names is filled here. pool keeps the string, which is how loadClass and the
        // resolvers know the entry is not yet resolved.
        names[id] = new String(str);
        return id;
    }

    private static void initTables() {

        // Index 1 starts resolved as int.class with its name preset, and every other index starts
        // as a string awaiting decoding.
        pool[0] = "";
        pool[1] = int.class;
        names[1] = "java/lang/Integer";
        pool[2] = "";
        pool[3] = "";
        pool[4] = "";

    }


    /**
     * Resolves the decoded name with Class.forName and replaces the pool entry with the Class, so
     * later calls with the same index skip both decoding and loading. Any failure becomes a
     * RuntimeException that keeps only the original exception's text.
     */
    private static Class loadClass(long meta) {
        Class t = null;
        int id = decodeString(meta);
        Object cls = pool[id];
        try {
            if (cls instanceof String) {
                t = Class.forName(names[id]);
                pool[id] = t;
                return t;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        t = (Class) cls;
        return t;
    }

    /**
     * Searches declared fields of any visibility, but only in c itself. A match needs both the
     * exact name and the identical type, and null means no match.
     */
    private static Field findField(Class c, String name, Class result) {
        Field f[] = c.getDeclaredFields();
        for (Field field : f) {
            if (field.getName().equals(name) && field.getType() == result) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks c first, then each interface depth-first in declaration order. Superclasses are not
     * visited here.
     */
    private static Field findFieldDeep(Class c, String name, Class result) {
        Field f = findField(c, name, result);
        if (f != null) {
            return f;
        }
        Class i[] = c.getInterfaces();
        if (i != null) {
            for (int k = 0; k < i.length; k++) {
                f = findFieldDeep(i[k], name, result);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text has three parts separated by the character with code 8: a base-36 meta for
     * the owner class, the field name, and a base-36 meta for the field type. Each meta goes back
     * through loadClass. The search looks at the class's own fields, then its interfaces, then the
     * superclass, and stops after java.lang.Object. The found Field replaces the pool entry.
     */
    private static Field resolveField(long meta) {
        Field f = null;
        int id = decodeString(meta);
        Object field = pool[id];
        if (field instanceof String) {
            String ref = names[id];
            // indexOf(8) looks for the character with code 8, not the digit '8'.
            int pos = ref.indexOf(8);
            // Base-36 parsing turns, for example, "z" into 35 and "10" into 36. The result is used
            // as a meta value for another pool index.
            Class cls = loadClass(Long.parseLong(ref.substring(0, pos), 36));
            String name = ref.substring(pos + 1, pos = ref.indexOf(8, pos + 1));
            Class result = loadClass(Long.parseLong(ref.substring(pos + 1), 36));
            Class base = cls;
            while (true) {
                f = findField(base, name, result);
                if (f != null) {
                    pool[id] = f;
                    return f;
                }
                Class i[] = base.getInterfaces();
                if (i != null) {
                    for (int k = 0; k < i.length; k++) {
                        Field fdeep = findFieldDeep(i[k], name, result);
                        if (fdeep != null) {
                            pool[id] = fdeep;
                            return fdeep;
                        }
                    }
                }
                if (base.getName().equals("java.lang.Object")) {
                    break;
                }
                base = base.getSuperclass();
                if (base == null) {
                    // When there is no superclass, as for an interface, the walk continues from
                    // the class at this fixed meta. That lets the Object check end the loop.
                    base = loadClass(274301334580458L);
                }
            }
            StringBuffer fb = new StringBuffer();
            fb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(result.getName())
                    .append(' ').append(name);
            // Reaching this point means nothing up to java.lang.Object matched. The message names
            // the owner class, field type and field name.
            throw new RuntimeException(fb.toString());

        } else {
            return (Field) field;
        }

    }

    /**
     * Returns the first method in getDeclaredMethods order whose name matches exactly and whose
     * return type and v0 parameter types are identical by reference. Boxed and primitive types
     * never match each other.
     */
    private static Method findMethod(Class c, String name, Class result, int v0, Class v1[]) {
        Method m[] = c.getDeclaredMethods();
        for (Method method : m) {
            if (method.getName().equals(name) && method.getReturnType() == result) {
                Class param[] = method.getParameterTypes();
                if (param.length != v0) {
                    continue;
                }
                boolean param_ok = true;
                for (int k = 0; k < v0; k++) {
                    if (param[k] != v1[k]) {
                        param_ok = false;
                        break;
                    }
                }
                if (param_ok) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Searches c, then its interfaces depth-first, stopping at the first match.
     */
    private static Method findMethodDeep(Class c, String name, Class result, int v0, Class v1[]) {
        Method m = findMethod(c, name, result, v0, v1);
        if (m != null) {
            return m;
        }
        Class i[] = c.getInterfaces();
        if (i != null) {
            for (int k = 0; k < i.length; k++) {
                m = findMethodDeep(i[k], name, result, v0, v1);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The text after the method name is a list of type metas, each ending with a code-8 separator.
     * The last one is the return type and the others are parameters. For example, owner, name, A,
     * B, R with separators gives three types, parameters A and B, and return type R. The class
     * chain is searched before any interfaces, and the found Method replaces the pool entry.
     */
    private static Method resolveMethod(long meta) {
        Method m = null;
        int id = decodeString(meta);
        Object method = pool[id];
        if (method instanceof String) {
            String ref = names[id];
            int pos = ref.indexOf(8);
            Class cls = loadClass(Long.parseLong(ref.substring(0, pos), 36));
            String name = ref.substring(pos + 1, pos = ref.indexOf(8, pos + 1));
            Class result = null;
            int v0 = -1;
            Class v1[];
            int p = pos;
            // Counts the separators after the name, which equals the number of types. With three
            // types this loop ends with v0 = 3, and v1 gets two slots.
            do {
                v0++;
                p++;
            } while ((p = ref.indexOf(8, p)) > -1);
            v1 = new Class[v0 - 1];
            p = pos + 1;
            // the last type in the list is the return type, the others are the parameters
            for (int k = 0; k < v0; k++) {
                pos = ref.indexOf(8, p);
                // result ends up holding the last type parsed, which is why the final entry serves
                // as the return type.
                result = loadClass(Long.parseLong(ref.substring(p, pos), 36));
                if (k < v1.length) {
                    v1[k] = result;
                }
                p = pos + 1;
            }
            Class base = cls;
            // First pass: methods declared directly on the class and each superclass, up to and
            // including java.lang.Object.
            while (true) {
                m = findMethod(base, name, result, v1.length, v1);
                if (m != null) {
                    pool[id] = m;
                    return m;
                }
                if (base.getName().equals("java.lang.Object")) {
                    break;
                }
                base = base.getSuperclass();
                if (base == null) {
                    base = loadClass(274301334580458L);
                    continue;
                }
            }
            base = cls;
            // Second pass: runs only when the first found nothing, and searches the interfaces of
            // each class in the same chain.
            while (true) {
                Class i[] = base.getInterfaces();
                if (i != null) {
                    for (int k = 0; k < i.length; k++) {
                        Method mdeep = findMethodDeep(i[k], name, result, v1.length, v1);
                        if (mdeep != null) {
                            pool[id] = mdeep;
                            return mdeep;
                        }
                    }
                }
                if (base.getName().equals("java.lang.Object")) {
                    break;
                }
                base = base.getSuperclass();
                if (base == null) {
                    base = loadClass(274301334580458L);
                }
            }
            StringBuffer fb = new StringBuffer();
            // The message has the form owner, return type, name and then the parameter list, for
            // example "C R m(A, B)".
            fb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(result.getName()).append(' ')
                    .append(name).append('(');
            for (int k = 0; k < v1.length;) {
                fb.append(v1[k].getName());
                if (++k < v1.length) {
                    fb.append(", ");
                }

            }
            fb.append(')');
            throw new RuntimeException(fb.toString());
        } else {
            return (Method) method;
        }

    }

    // the first character of the call-site name selects the kind of member access
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long meta) {
        Field f = null;
        Method m = null;
        MethodHandle h = null;
        char id = name.charAt(0);
        try {
            if (id == 198 || id == 196 || id == 'N' || id == 229) {
                f = resolveField(meta);
                Class cls = f.getDeclaringClass();
                String fn = f.getName();
                Class fc = f.getType();
                if (id == 198) {
                    h = lookup.findGetter(cls, fn, fc);
                } else if (id == 196) {
                    h = lookup.findSetter(cls, fn, fc);
                } else if (id == 'N') {
                    h = lookup.findStaticGetter(cls, fn, fc);
                } else {
                    h = lookup.findStaticSetter(cls, fn, fc);
                }
            } else {
                m = resolveMethod(meta);
                Class cls = m.getDeclaringClass();
                String mn = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (id == 'l') {
                    h = lookup.findVirtual(cls, mn, mt);
                } else if (id == 219) {
                    h = lookup.findStatic(cls, mn, mt);
                } else {
                    h = lookup.findSpecial(cls, mn, mt, lookup.lookupClass());
                }
            }
            // Adds a long parameter just before the handle's end, at index type.parameterCount() -
            // 1, and ignores it. This lets the handle accept the site's trailing meta argument.
            // The handle's own parameter count must therefore be one less than the site's.
            return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // Includes whichever member was resolved before the failure, or " null " if resolution
            // itself failed.
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on a site's first call. The last collected argument is the boxed meta. The site is
     * retargeted to the direct handle, so later calls skip this method, and the current call is
     * completed by spreading the same arguments into the new handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arg) {
        try {
            MethodHandle h = createHandle(lookup, site, name, type, ((Long) arg[arg.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(h, type));
            return (Object) h.asSpreader(Object[].class, arg.length).invoke(arg);
        } catch (Throwable t) {
            // Throws the original throwable unchanged and without wrapping.
            throw rethrow(t);
        }
    }

    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle h = invokeBootstrapHandle();
            // All call arguments are gathered into one Object[], and lookup, site, name and type
            // are pre-bound in front of them. The site's first invocation therefore lands in
            // invokeBootstrap with the matching parameter list.
            h = h.asCollector(Object[].class, type.parameterCount());
            h = MethodHandles.insertArguments(h, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(h, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets callers throw any throwable without declaring it. The return type
     * exists only so callers can write throw rethrow(t), which the compiler treats as ending the
     * path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String stringSiteA(int id, long encoded) {
        // Slot 0 caches the CallSite built from stringBootstrap with type (int, long) to String. A
        // LinkageError raised while building it is cached as well and rethrown on every later
        // call.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError er) {
                cell = LinkageCell.keep(0, null, er);
            }
        }
        try {
            // invokeExact requires exactly (int, long) to String. LinkageCell.site has already
            // checked that the target has this type.
            return (java.lang.String) ((CallSite) cell.get()).getTarget().invokeExact(id, encoded);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    /**
     * Slot 1 caches a handle to Strings.bootstrap with the bootstrap shape (Lookup, String,
     * MethodType) to CallSite. Reflective failures are stored as the matching LinkageError via
     * failure.
     */
    private static MethodHandle stringBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(re));
            } catch (LinkageError er) {
                cell = LinkageCell.keep(1, null, er);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class p[] = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType stringSiteType() {
        Class p[] = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    private static String stringSiteB(int id, long encoded) {
        // Uses slot 2, so it gets its own CallSite separate from stringSiteA, although both come
        // from the same bootstrap handle.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError er) {
                cell = LinkageCell.keep(2, null, er);
            }
        }
        try {
            return (java.lang.String) ((CallSite) cell.get()).getTarget().invokeExact(id, encoded);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        // Slot 3 caches the handle that makeCallSite pre-binds and collects into. Its type comes
        // from invokeBootstrapType.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(LinkedInvoker4.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(re));
            } catch (LinkageError er) {
                cell = LinkageCell.keep(3, null, er);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeBootstrapType() {
        // Matches the invokeBootstrap parameter list: lookup, site, name, type and the collected
        // arguments.
        Class p[] = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Holds either a linked value or the LinkageError from the attempt, and never both.
     */
    private static final class LinkageCell {
        /**
         * Slots 0 to 3 are the ones used by stringSiteA, stringBootstrap, stringSiteB and
         * invokeBootstrapHandle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int id, Object value, LinkageError error) {
            // Stores only into an empty slot and then returns whatever the slot holds. Threads
            // racing to link the same slot all get the first stored cell, even if their own
            // attempt produced a different value or error.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                // The stored error is thrown again on every call, so a failed link does not retry.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle r, Object... args) {
            try {
                Object cs = r.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A call site whose target has any other type
                // is rejected before it is cached.
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle r, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (r.type().parameterCount() < 2 || r.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle v = MethodHandles.identity((Class) args[2]);
                Object value = r.invokeWithArguments(args);
                // The bootstrap's result passes through an identity handle for the class in
                // args[2]. A value of the wrong type fails with ClassCastException, which is then
                // wrapped in BootstrapMethodError.
                return v.invoke(value);
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // A cause that is already a LinkageError is returned directly. Otherwise the exception
            // type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and anything
            // else becomes IncompatibleClassChangeError.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError er = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                er = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                er = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                er = new NoSuchFieldError(err.getMessage());
            }
            // The new error's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            er.initCause((err.getCause() == null) ? err : err.getCause());
            return er;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            // Same unchecked rethrow as the outer rethrow: the throwable leaves unchanged and
            // needs no throws clause at the call site.
            throw (T) t;
        }
    }


}
