/*
 * Wraps one immutable double and supplies the usual numeric helpers: parsing and formatting
 * through FloatingDecimal, NaN and infinity tests, narrowing conversions, and equality, hashing
 * and ordering built on canonical bit patterns in which every NaN collapses to one value.
 * toHexString gets its text fragments from the decodeString methods, each of which links a call
 * site through a bootstrap method handle on first use and keeps it in a LinkageCell slot. Another
 * group of private helpers turns packed long keys into classes, fields and methods. It decodes a
 * name into names and caches the reflected result in cache under the same id. bootstrap,
 * invokeHandle and createHandle install a mutable call site whose first call resolves its real
 * target and then replaces itself with it.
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

import jdk.internal.math.FloatingDecimal;

/**
 * Instances are immutable because value is final and set once in a constructor. Comparable
 * ordering and equals both go through canonicalBits, so NaN equals itself and -0.0 differs from
 * 0.0. Plain == on the wrapped doubles does neither.
 */
public final class DoubleWrapper extends Number implements Comparable<DoubleWrapper> {

    /**
     * IEEE 754 division of a nonzero value by zero gives a signed infinity. 0.0 / 0.0 gives NaN.
     */
    public static final double POSITIVE_INFINITY = 1.0 / 0.0;
    public static final double NEGATIVE_INFINITY = -1.0 / 0.0;
    public static final double NAN = 0.0 / 0.0;
    /**
     * These are the largest finite double, the smallest normal double and the smallest positive
     * subnormal double. toHexString and isFinite use the first two as literals.
     */
    public static final double MAX_VALUE = 1.7976931348623157E308d;
    public static final double MIN_NORMAL = 2.2250738585072014E-308d;
    public static final double MIN_VALUE = 4.9E-324d;
    /**
     * Unbiased exponent range of normal doubles. Subnormals are printed with MIN_EXPONENT by
     * toHexString.
     */
    public static final int MAX_EXPONENT = 1023;
    public static final int MIN_EXPONENT = -1022;
    public static final int SIZE = 64;
    public static final int BYTES = 8;
    private final double value;

    private static final long serialVersionUID = -9172774392245257468L;
    /**
     * Starts false and is switched to true by the static initializer once isUninitialized reports
     * it unset.
     */
    private static boolean enabled;

    /**
     * jdk.internal.math is an internal JDK package, so this class depends on that package being
     * accessible at compile and run time.
     */
    public static String toJavaString(double value) {
        return FloatingDecimal.toJavaFormatString(value);
    }

    /**
     * NaN and both infinities fail isFinite and fall back to the decimal form. Every finite value
     * is built as sign fragment, prefix fragment, significand text, 'p', and then the exponent.
     */
    public static String toHexString(double value) {
        if (!isFinite(value))
            return DoubleWrapper.toJavaString(value);
        else {
            StringBuilder buf = new StringBuilder(24);
            // copySign tests the sign bit itself, so -0.0 also gets the sign fragment. A test of
            // value < 0 would miss that case.
            if (Math.copySign(1.0d, value) == -1.0d)
                buf.append(DoubleWrapper.decodeString0(2945, 314497852258061L));
            buf.append(DoubleWrapper.decodeString1(2946, 314497852258061L));
            // The sign has already been written, so only the magnitude matters from here on.
            double d = Math.abs(value);
            // Zero has no significand digits to show. This branch appends a fixed fragment and no
            // 'p' exponent at all.
            if (d == 0.0d) {
                buf.append(DoubleWrapper.decodeString2(2947, 314497852258061L));
            } else {
                boolean subnormal = d < 2.2250738585072014E-308d;
                // The mask keeps the 52 fraction bits. Setting bit 60 forces Long.toHexString to
                // return exactly 16 digits, a '1', two zeros and then the 13 fraction digits. For
                // 1.5 the fraction is 0x8000000000000, so the text is "1008000000000000".
                long signif = DoubleWrapper.canonicalBits(d) & 0xFFFFFFFFFFFFFL | 0x1000000000000000L;
                buf.append(subnormal ? DoubleWrapper.decodeString3(2948, 314497852258061L) : DoubleWrapper.decodeString4(2949, 314497852258061L));
                // Characters 3 to 15 are the 13 fraction digits. For 1.5 that is "8000000000000",
                // and for 1.0 it is thirteen zeros.
                String trailingSignif = Long.toHexString(signif).substring(3, 16);
                // The 13 digits are either replaced by a single fragment when they match another
                // fragment, or have the first match of a decoded pattern removed by replaceFirst.
                buf.append(trailingSignif.equals(DoubleWrapper.decodeString5(2950, 314497852258061L)) ? DoubleWrapper.decodeString6(2951, 314497852258061L) : trailingSignif.replaceFirst(DoubleWrapper.decodeString7(2952, 314497852258061L), ""));
                buf.append('p');
                // Math.getExponent reports MIN_EXPONENT - 1 for subnormals, so those are forced to
                // -1022 to match the 0.xxx significand. Normal values use the true exponent: 1.5
                // gives 0 and 4.0 gives 2.
                int exponent = subnormal ? -1022 : Math.getExponent(d);
                buf.append(exponent);
            }
            return buf.toString();
        }
    }

    /**
     * Each call allocates a new instance; nothing is cached. Text that cannot be parsed raises
     * NumberFormatException from parseDouble.
     */
    public static DoubleWrapper valueOf(String s) throws NumberFormatException {
        return new DoubleWrapper(DoubleWrapper.parseDouble(s));
    }

    public static DoubleWrapper valueOf(double d) {
        return new DoubleWrapper(d);
    }

    public static double parseDouble(String s) throws NumberFormatException {
        return FloatingDecimal.parseDouble(s);
    }

    public static boolean isNaN(double v) {
        // NaN is the only double that does not compare equal to itself.
        return v != v;
    }

    public static boolean isInfinite(double v) {
        return v == Double.POSITIVE_INFINITY || v == Double.NEGATIVE_INFINITY;
    }

    public static boolean isFinite(double d) {
        // Math.abs(NaN) is NaN and fails the comparison, and infinities exceed MAX_VALUE, so only
        // finite values, including both zeros, return true.
        return Math.abs(d) <= Double.MAX_VALUE;
    }

    public DoubleWrapper(double value) {
        this.value = value;
    }

    public DoubleWrapper(String s) throws NumberFormatException {
        this.value = DoubleWrapper.parseDouble(s);
    }

    public boolean isNaN() {
        return DoubleWrapper.isNaN(this.value);
    }

    public boolean isInfinite() {
        return DoubleWrapper.isInfinite(this.value);
    }

    public String toString() {
        return DoubleWrapper.toJavaString(this.value);
    }

    public byte byteValue() {
        // The value is narrowed through int first. 300.7 truncates to 300, and the low 8 bits give
        // byte 44.
        return (byte)(int)this.value;
    }

    public short shortValue() {
        return (short)(int)this.value;
    }

    public int intValue() {
        // The Java cast truncates toward zero, maps NaN to 0 and clamps values out of range to
        // Integer.MIN_VALUE or Integer.MAX_VALUE.
        return (int)this.value;
    }

    public long longValue() {
        return (long)this.value;
    }

    public float floatValue() {
        return (float)this.value;
    }

    public double doubleValue() {
        return this.value;
    }

    public int hashCode() {
        return DoubleWrapper.doubleHash(this.value);
    }

    /**
     * Folds the canonical 64 bits by XOR of the high and low halves, so all NaNs hash alike. For
     * 1.0 the bits are 0x3FF0000000000000, and the hash is 0x3FF00000.
     */
    public static int doubleHash(double value) {
        long bits = DoubleWrapper.canonicalBits(value);

        return (int)(bits ^ bits >>> 32);
    }

    public boolean equals(Object obj) {
        // Unlike ==, this matches NaN with NaN and tells 0.0 from -0.0, so it stays consistent
        // with hashCode and compareTo.
        return obj instanceof DoubleWrapper && DoubleWrapper.canonicalBits(((DoubleWrapper)obj).value) == DoubleWrapper.canonicalBits(this.value);
    }

    public static long canonicalBits(double d) {
        // Raw bits keep the NaN payload and the sign of zero. Only NaN patterns, with all exponent
        // bits set and a nonzero fraction, are rewritten, and they all become 0x7FF8000000000000.
        // Every other value keeps its raw bits.
        long bits = Double.doubleToRawLongBits(d);

        return (bits & 0x7FF0000000000000L) == 0x7FF0000000000000L && (bits & 0xFFFFFFFFFFFFFL) != 0L ? 0x7FF8000000000000L : bits;
    }

    public int compareTo(DoubleWrapper anotherDouble) {
        return DoubleWrapper.compare(this.value, anotherDouble.value);
    }

    public static int compare(double d1, double d2) {
        // The numeric tests settle every ordinary case. Only equal values, zeros of opposite sign
        // and NaN reach the bit comparison.
        if (d1 < d2)
            return -1;
        if (d1 > d2)
            return 1;
        long bits1 = DoubleWrapper.canonicalBits(d1);
        long bits2 = DoubleWrapper.canonicalBits(d2);

        // Signed long comparison puts -0.0, which has the sign bit set and so is negative, below
        // 0.0, which is 0. The NaN pattern 0x7FF8... is above +infinity's 0x7FF0..., so NaN sorts
        // after everything and ties with itself.
        return bits1 == bits2 ? 0 : (bits1 < bits2 ? -1 : 1);
    }

    public static double add(double a, double b) {
        return a + b;
    }

    public static double max(double a, double b) {
        // Math.max and Math.min return NaN if either argument is NaN and treat -0.0 as smaller
        // than 0.0.
        return Math.max(a, b);
    }

    public static double min(double a, double b) {
        return Math.min(a, b);
    }

    public static void setEnabled(boolean _enabled) {
        DoubleWrapper.enabled = _enabled;
    }

    public static boolean isEnabled() {
        return DoubleWrapper.enabled;
    }

    public static boolean isUninitialized() {
        // Returns the negation of the enabled flag. The static initializer relies on it to decide
        // whether to set the flag.
        boolean isPresent = DoubleWrapper.isEnabled();

        try {
            if (!isPresent)
                return true;
            return false;
        } catch (NumberFormatException e) {
            throw DoubleWrapper.unwrap(e);
        }
    }

    private static NumberFormatException unwrap(
            NumberFormatException _tmp) {
        return _tmp;
    }

    // Linkage to helper methods and fields

    private static int resolveName(long key) {
        // The top 18 bits of the key are the slot id and must be 0 to 4 for these arrays. If the
        // name is already decoded, or the cache slot holds a resolved object rather than a String,
        // the id is returned at once. Otherwise the cached String is decoded by XOR and the result
        // is stored in names[id], while cache keeps the String until a resolver replaces it.
        int id = (int) (key >>> 46);
        if (DoubleWrapper.names[id] != null) {
            return id;
        }
        Object ref = DoubleWrapper.cache[id];
        if (!(ref instanceof String)) {
            return id;
        }

        final int shift;
        // Bits 42 to 47 select a base shift from this fixed table. Only a selector of 63 reaches
        // the default.
        switch ((int) ((key >>> 42) & 0x3f)) {
        case 62: shift = 39; break;
        case 61: shift = 28; break;
        case 60: shift = 41; break;
        case 59: shift = 43; break;
        case 58: shift = 0; break;
        case 57: shift = 48; break;
        case 56: shift = 20; break;
        case 55: shift = 27; break;
        case 54: shift = 36; break;
        case 53: shift = 4; break;
        case 52: shift = 22; break;
        case 51: shift = 31; break;
        case 50: shift = 1; break;
        case 49: shift = 15; break;
        case 48: shift = 9; break;
        case 47: shift = 25; break;
        case 46: shift = 35; break;
        case 45: shift = 7; break;
        case 44: shift = 14; break;
        case 43: shift = 46; break;
        case 42: shift = 57; break;
        case 41: shift = 51; break;
        case 40: shift = 61; break;
        case 39: shift = 11; break;
        case 38: shift = 60; break;
        case 37: shift = 34; break;
        case 36: shift = 37; break;
        case 35: shift = 13; break;
        case 34: shift = 32; break;
        case 33: shift = 19; break;
        case 32: shift = 3; break;
        case 31: shift = 17; break;
        case 30: shift = 62; break;
        case 29: shift = 24; break;
        case 28: shift = 30; break;
        case 27: shift = 18; break;
        case 26: shift = 58; break;
        case 25: shift = 47; break;
        case 24: shift = 12; break;
        case 23: shift = 42; break;
        case 22: shift = 38; break;
        case 21: shift = 23; break;
        case 20: shift = 8; break;
        case 19: shift = 56; break;
        case 18: shift = 45; break;
        case 17: shift = 53; break;
        case 16: shift = 59; break;
        case 15: shift = 40; break;
        case 14: shift = 55; break;
        case 13: shift = 6; break;
        case 12: shift = 33; break;
        case 11: shift = 29; break;
        case 10: shift = 16; break;
        case 9: shift = 50; break;
        case 8: shift = 2; break;
        case 7: shift = 5; break;
        case 6: shift = 49; break;
        case 5: shift = 63; break;
        case 4: shift = 10; break;
        case 3: shift = 44; break;
        case 2: shift = 21; break;
        case 1: shift = 52; break;
        case 0: shift = 54; break;
        default: shift = 26; break;
        }

        final int[] shifts = new int[6];

        // The low 42 bits hold six 7-bit groups, read from the highest group down. Each group
        // minus the shift, wrapped into 0 to 127, becomes one XOR mask. A group of 5 with shift 9
        // gives -4, which becomes 124.
        for (int i = 0; i < shifts.length; i++) {
            int shiftx = ((int) ((key >>> ((5 - i) * 7)) & 0x7f)) - shift;
            if (shiftx < 0)
                shiftx += 128;
            shifts[i] = shiftx;
        }

        char[] data = ((String)ref).toCharArray();
        for (int i = 0; i < data.length; i++) {
            // The six masks are applied in a cycle over the characters, so character 7 uses mask
            // 1.
            int shiftx = shifts[i % shifts.length];
            // A zero mask ends decoding, and the remaining characters are kept as they are.
            if (shiftx == 0)
                break;
            data[i] = (char) (data[i] ^ shiftx);
        }
        DoubleWrapper.names[id] = new String(data);
        return id;
    }

    /**
     * Each id slot in cache holds either its undecoded String or the Class, Field or Method
     * resolved for it. names holds the decoded text for the same id.
     */
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

    static {
        // The cache must be filled before any resolver runs. The flag is set afterwards, only if
        // it is still unset.
        DoubleWrapper.initCache();

        if (DoubleWrapper.isUninitialized())
            DoubleWrapper.setEnabled(true);
    }

    private static void initCache() {
        DoubleWrapper.cache[0] = "";
        // Slot 1 is resolved in advance. Its non-String cache entry makes resolveName and
        // resolveClass return int.class without decoding or loading anything. The other slots
        // start as Strings.
        DoubleWrapper.cache[1] = int.class;
        DoubleWrapper.names[1] = "java/lang/Integer";
        DoubleWrapper.cache[2] = "";
        DoubleWrapper.cache[3] = "";
        DoubleWrapper.cache[4] = "";
    }

    /**
     * On first use the decoded name is loaded with Class.forName, and the Class replaces the
     * String so later calls skip loading. A loading failure becomes a RuntimeException carrying
     * only the exception's text.
     */
    private static Class resolveClass(long key) {
        Class ref = null;
        int id = DoubleWrapper.resolveName(key);
        Object linkID = DoubleWrapper.cache[id];
        try {
            if (linkID instanceof String) {
                ref = Class.forName(names[id]);
                DoubleWrapper.cache[id] = ref;
                return ref;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        ref = (Class) linkID;
        return ref;
    }

    /**
     * Looks only at fields declared by this exact class. Both the name and the exact field type
     * must match, and null comes back when nothing matches.
     */
    private static Field findField(Class currentClass, String s, Class type) {
        Field[] declaredFields = currentClass.getDeclaredFields();
        Field ref = null;
        for (Field field : declaredFields) {
            if (field.getName().equals(s) && field.getType() == type) {
                ref = field;
                break;
            }
        }
        return ref;
    }

    /**
     * Searches the class, then its interfaces depth-first, returning the first match. Superclasses
     * are not visited.
     */
    private static Field findFieldDeep(Class clz, String s, Class type) {
        Field ref = DoubleWrapper.findField(clz, s, type);
        if (ref != null) {
            return ref;
        }
        Class[] ths = clz.getInterfaces();
        if (ths != null)
            for (int i = 0; i < ths.length; i++) {
                ref = DoubleWrapper.findFieldDeep(ths[i], s, type);
                if (ref != null)
                    break;
            }
        return ref;
    }

    private static Field resolveField(long key) {
        Field ref = null;
        int id = DoubleWrapper.resolveName(key);
        Object linkID = DoubleWrapper.cache[id];
        if (linkID instanceof String) {
            // <clz> '\b' <name> '\b' <type>
            String s = DoubleWrapper.names[id];
            int ix1 = s.indexOf('\b');
            Class clz = DoubleWrapper.resolveClass(Long.parseLong(s.substring(0, ix1), Character.MAX_RADIX));
            ix1++;
            int ix2 = s.indexOf('\b', ix1);
            String name = s.substring(ix1, ix2);
            ix2++;
            Class type = DoubleWrapper.resolveClass(Long.parseLong(s.substring(ix2), Character.MAX_RADIX));
            Class currentClass = clz;
            // Each step checks the class's own fields, then its interface tree, then moves to the
            // superclass. The search ends with the first hit or a RuntimeException once
            // java.lang.Object has also failed.
            do {
                ref = DoubleWrapper.findField(currentClass, name, type);
                if (ref != null) {
                    break;
                }
                Class[] ths = currentClass.getInterfaces();
                if (ths != null) {
                    for (int i = 0; i < ths.length; i++) {
                        ref = DoubleWrapper.findFieldDeep(ths[i], name, type);
                        if (ref != null) {
                            break;
                        }
                    }
                }
                if (ref != null) {
                    break;
                }
                if (!currentClass.getName().equals("java.lang.Object")) {
                    currentClass = currentClass.getSuperclass();
                    if (currentClass == null) {
                        // getSuperclass returns null for interfaces and primitive types. The walk
                        // then continues from the class resolved by a fixed key.
                        currentClass = DoubleWrapper.resolveClass(240154506796754L);
                    }
                } else {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(clz.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buf.toString());
                }
            } while (true);
            // Caching the Field makes later calls with this id skip parsing and searching.
            DoubleWrapper.cache[id] = ref;
        } else {
            ref = (Field) linkID;
        }
        return ref;
    }

    /**
     * Requires the exact name, the exact return type and the same parameter types in order. lenx
     * must not exceed argTypes.length.
     */
    private static Method findMethod(Class clz, String name, Class returnType, int lenx, Class[] argTypes) {
        Method[] methods = clz.getDeclaredMethods();
        Method ref = null;
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] types = m.getParameterTypes();
                if (types.length == lenx) {
                    boolean isEqual = true;
                    for (int i = 0; i < lenx; i++) {
                        if (types[i] != argTypes[i]) {
                            isEqual = false;
                            break;
                        }
                    }
                    if (isEqual) {
                        ref = m;
                        break;
                    }
                }
            }
        }
        return ref;
    }

    /**
     * Depth-first search through interfaces, used by resolveMethod only after the whole superclass
     * chain has failed.
     */
    private static Method findMethodDeep(Class clz, String name, Class returnType, int lenx, Class[] argTypes) {
        Method ref = DoubleWrapper.findMethod(clz, name, returnType, lenx, argTypes);
        if (ref != null) {
            return ref;
        }
        Class[] ths = clz.getInterfaces();
        if (ths != null)
            for (int j = 0; j < ths.length; j++) {
                ref = DoubleWrapper.findMethodDeep(ths[j], name, returnType, lenx, argTypes);
                if (ref != null)
                    break;
            }
        return ref;
    }

    private static Method resolveMethod(long key) {
        Method ref = null;
        int id = DoubleWrapper.resolveName(key);
        Object linkID = DoubleWrapper.cache[id];
        if (linkID instanceof String) {
            // <clz> '\b' <name> '\b' [<typ> '\b' ...] <type> '\b'
            String s = DoubleWrapper.names[id];
            int ix1 = s.indexOf('\b');
            Class clz = DoubleWrapper.resolveClass(Long.parseLong(s.substring(0, ix1), Character.MAX_RADIX));
            ix1++;
            int ix2 = s.indexOf('\b', ix1);
            String name = s.substring(ix1, ix2);
            int count = -1;
            int ix3 = ix2;
            // Counts the separators after the one that ends the name. For "A\bm\bB\bC\b" the loop
            // finds them at positions 5 and 7 and then none, so count is 2 and len1 is 1: B is the
            // parameter and C the return type.
            do {
                count++;
                ix3++;
                ix3 = s.indexOf('\b', ix3);
            } while (ix3 > -1);
            int len1 = count - 1;
            Class[] argTypes = new Class[len1];
            Class type = null;
            ix3 = ix2 + 1;
            // After the loop, type holds the last key's class, the return type.
            for (int i = 0; i < count; i++) {
                ix2 = s.indexOf('\b', ix3);
                type = DoubleWrapper.resolveClass(Long.parseLong(s.substring(ix3, ix2), Character.MAX_RADIX));
                if (i < len1) {
                    argTypes[i] = type;
                }
                ix3 = ix2 + 1;
            }
            Class currentClass = clz;
            // First pass: methods declared along the superclass chain, up to and including
            // java.lang.Object.
            do {
                ref = DoubleWrapper.findMethod(currentClass, name, type, len1, argTypes);
                if (ref != null) {
                    break;
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = DoubleWrapper.resolveClass(240154506796754L);
                    continue;
                }
            } while (true);
            if (ref != null) {
                DoubleWrapper.cache[id] = ref;
                return ref;
            }
            // Second pass: the interface trees of each class in the chain. It throws only once
            // java.lang.Object is reached without a match.
            currentClass = clz;
            do {
                Class[] ths = currentClass.getInterfaces();
                if (ths != null) {
                    for (int j = 0; j < ths.length; j++) {
                        ref = DoubleWrapper.findMethodDeep(ths[j], name, type, len1, argTypes);
                        if (ref != null) {
                            DoubleWrapper.cache[id] = ref;
                            return ref;
                        }
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchMethodException in ").append(clz.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
                    int j = 0;
                    while (j < len1) {
                        buf.append(argTypes[j].getName());
                        j++;
                        if (j < len1) {
                            buf.append(", ");
                        }
                    }
                    buf.append(')');
                    throw new RuntimeException(buf.toString());
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = DoubleWrapper.resolveClass(240154506796754L);
                }
            } while (true);
        } else {
            ref = (Method) linkID;
        }
        return ref;
    }

    /**
     * The first character of name selects the kind of access. Four tags mean a field: instance
     * getter, instance setter, static getter or static setter, in that order. Any other tag means
     * a method: 's' virtual, 'Q' static, and anything else a special call made as the lookup
     * class. Failures become a RuntimeException naming the exception class, the resolved member
     * and the message.
     */
    private static MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite, String name, java.lang.invoke.MethodType methodType, long key) {
        MethodHandle mh;
        char tag = name.charAt(0);

        Field field = null;
        Method method = null;

        try {
            if (tag == '\u00c2' || tag == '\u00c5' || tag == '\u00e0' || tag == 'L') {
                field = DoubleWrapper.resolveField(key);
                Class<?> defc = field.getDeclaringClass();
                String pnam = field.getName();
                Class<?> ptyp = field.getType();

                if (tag == '\u00c2') {
                    mh = lookup.findGetter(defc, pnam, ptyp);
                } else if (tag == '\u00c5') {
                    mh = lookup.findSetter(defc, pnam, ptyp);
                } else if (tag == '\u00e0') {
                    mh = lookup.findStaticGetter(defc, pnam, ptyp);
                } else {
                    mh = lookup.findStaticSetter(defc, pnam, ptyp);
                }
            } else {
                method = DoubleWrapper.resolveMethod(key);
                Class<?> defc = method.getDeclaringClass();
                String pnam = method.getName();
                Class<?> ptyp = method.getReturnType();
                Class<?>[] argTypes = method.getParameterTypes();
                java.lang.invoke.MethodType type =
                        java.lang.invoke.MethodType.methodType(ptyp, argTypes);

                if (tag == 's') {
                    mh = lookup.findVirtual(defc, pnam, type);
                } else if (tag == 'Q') {
                    mh = lookup.findStatic(defc, pnam, type);
                } else {
                    mh = lookup.findSpecial(defc, pnam, type, lookup.lookupClass());
                }
            }

            // adjust the target to the call type by ignoring the trailing key argument:
            mh = MethodHandles.dropArguments(mh, methodType.parameterCount()-1, long.class);

            return mh;
        } catch (Exception ee) {
            StringBuilder buf = new StringBuilder();
            buf.append(ee.getClass().getName()).append(" : ").
                    append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).
                    append(" : ").append(ee.toString());
            throw new RuntimeException(buf.toString());
        }
    }

    private static Object invokeHandle(final java.lang.invoke.MethodHandles.Lookup lookup, final java.lang.invoke.MutableCallSite callSite, String name, MethodType methodType, Object[] arguments) {
        try {
            // The call site's last argument carries the key as a boxed Long.
            long key = (Long) arguments[arguments.length-1];
            MethodHandle mh = createHandle(lookup, callSite, name, methodType, key);
            // attach it back to the call site:
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            return mh.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable ee) {
            // Rethrows the original Throwable unchanged, checked ones included, without wrapping.
            throw DoubleWrapper.<RuntimeException>sneakyThrow(ee);
        }
    }

    /**
     * Creates a mutable call site whose first invocation resolves
     * the real target and installs it on the site.
     */
    private static java.lang.invoke.CallSite bootstrap(
            java.lang.invoke.MethodHandles.Lookup lookup,
            String name,
            java.lang.invoke.MethodType methodType) {
        java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(methodType);
        try {
            // asCollector gathers every call argument into one Object[]. Binding lookup, site,
            // name and type as leading arguments leaves a handle that takes just that array,
            // matching invokeBootstrapType.
            MethodHandle mh = invokeBootstrapHandle().
                    asCollector(Object[].class, methodType.parameterCount()).
                    bindTo(lookup).bindTo(callSite).bindTo(name).bindTo(methodType);
            // cast to the return type:
            mh = MethodHandles.explicitCastArguments(mh, methodType);
            callSite.setTarget(mh);
            return callSite;
        } catch (Exception ee) {
            StringBuilder buf = new StringBuilder();
            buf.append("").append(" : ").append(name).
                    append(" : ").append(methodType.toString());
            throw new RuntimeException(buf.toString(), ee);
        }
    }

    /**
     * The cast to T is erased at run time, so any Throwable leaves here without being declared.
     * The return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String decodeString0(int ix, long key) {
        // Slot 0 of cells keeps the linked call site. The first call bootstraps it through
        // Strings.bootstrap with type (int, long)String, and a LinkageError is cached instead so
        // later calls rethrow it. invokeExact needs this exact String cast and the int and long
        // argument types.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null)
            try {
                cell = LinkageCell.store(0, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(0, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    /**
     * Slot 1 keeps the handle for Strings.bootstrap. A reflective failure is converted to a
     * LinkageError and cached, so the lookup is attempted once and the same error is raised
     * afterwards.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null)
            try {
                cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", DoubleWrapper.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(error));
            } catch (LinkageError error) {
                cell = LinkageCell.store(1, null, error);
            }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The standard invokedynamic bootstrap shape: Lookup, name and MethodType in, CallSite
        // out.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // Every decodeString site takes an int index and a long key and returns a String.
        // bootstrapSite checks the returned target against this type.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decodeString1(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 2.
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null)
            try {
                cell = LinkageCell.store(2, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(2, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static String decodeString2(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 3.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null)
            try {
                cell = LinkageCell.store(3, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(3, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static String decodeString3(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 4.
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null)
            try {
                cell = LinkageCell.store(4, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(4, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static String decodeString4(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 5.
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null)
            try {
                cell = LinkageCell.store(5, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(5, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static String decodeString5(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 6.
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null)
            try {
                cell = LinkageCell.store(6, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(6, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static String decodeString6(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 7.
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null)
            try {
                cell = LinkageCell.store(7, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(7, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static String decodeString7(int ix, long key) {
        // Same lazy linking as decodeString0, using slot 8.
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null)
            try {
                cell = LinkageCell.store(8, LinkageCell.bootstrapSite(DoubleWrapper.bootstrapHandle(), MethodHandles.lookup(), "", DoubleWrapper.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(8, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(ix, key);
        } catch (Throwable error) {
            throw LinkageCell.<RuntimeException>rethrow(error);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        // Slot 9 keeps a static handle on this class with the invokeBootstrapType signature, which
        // bootstrap then binds and collects. Failures are cached the same way as in
        // bootstrapHandle.
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null)
            try {
                cell = LinkageCell.store(9, MethodHandles.lookup().findStatic(DoubleWrapper.class, "", DoubleWrapper.invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.store(9, null, LinkageCell.toLinkageError(error));
            } catch (LinkageError error) {
                cell = LinkageCell.store(9, null, error);
            }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeBootstrapType() {
        // Matches invokeHandle's parameter list and its Object result.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Each slot of cells is written once and then holds either a linked value or the LinkageError
     * raised while linking it. The array has ten slots, and ids 0 to 9 are used above.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int id, Object value, LinkageError error) {
            // compareAndSet keeps the first cell written. When two threads race, both may link,
            // but both go on with whatever cell won.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            // A failed link is raised again on every later use instead of being retried.
            if (this.error != null)
                throw this.error;
            else
                return this.value;
        }

        /**
         * Enforces the rules that invokedynamic linkage applies: the result must be a CallSite
         * whose target type equals the requested type, which is arguments[2]. Errors pass through
         * as they are, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
         * through an identity handle of the class in arguments[2], which converts it to that type.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // matching error, with IncompatibleClassChangeError as the fallback: a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message. The cause
            // is the original cause when present, else the exception itself.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError le = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                le = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                le = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                le = new NoSuchFieldError(error.getMessage());
            le.initCause(error.getCause() != null ? error.getCause() : error);
            return le;
        }

        /**
         * Like sneakyThrow, the erased cast lets any Throwable escape undeclared.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }
}
