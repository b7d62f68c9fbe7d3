/*
 * Resolves fields and methods at run time from packed long tags and binds them as method handles
 * behind mutable call sites. A tag's top bits pick a slot in the shared pool and names tables.
 * decodeName turns the slot's pooled text into a descriptor once and caches it in names.
 * resolveClass, resolveField and resolveMethod then replace the pool entry with the resolved
 * Class, Field or Method, so later lookups skip that work. bootstrap creates a call site whose
 * first target hands its arguments to a relinking step, which resolves the member from the
 * trailing long argument, installs its handle as the site's target and completes the call; the
 * nested Linkage cells cache lazily built handles and call sites together with the first outcome,
 * success or LinkageError.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DynamicLinker4 extends MemberBinding {

    /**
     * Set once in the constructor from bindField; call reads every value through it.
     */
    private final MemberAccessor invoker;

    /**
     * Read by checkState through getFlag; starts at the int default of 0.
     */
    private static int flag;

    /**
     * Per-slot storage indexed by the top bits of a tag: an entry starts as pooled text (or a
     * preset Class) and is overwritten in place by the resolved Class, Field or Method.
     */
    private static final Object[] pool = new Object[5];

    /**
     * Decoded descriptor text per slot, filled lazily by decodeName; a non-null entry marks the
     * slot as decoded, and it is never decoded again.
     */
    private static final String[] names = new String[5];

    static {
        // The tables must be filled before anything reads pool or names, so this runs first in the
        // static initializer.
        initTables();
        // Rewrites flag only when it is already nonzero; from the default 0 it is left unchanged.
        if (getFlag()!=0) setFlag(67);
    }

    public DynamicLinker4() {
        super(TypeConstants.BINDING_TYPE);
        // The field name comes from lookupString, which goes through the Linkage string call site,
        // so that site must link before the accessor can be bound; a stored linkage failure is
        // thrown from here.
        invoker = bindField(lookupString(2854, 311907170635067L),
                false, TypeConstants.ACCESSOR_TYPE);
    }

    public Object call(Object value) {
        return invoker.getObject(value);
    }

    public static void setFlag(int v) {
        DynamicLinker4.flag = v;
    }

    public static int getFlag() {
        return DynamicLinker4.flag;
    }

    /**
     * Maps flag to a status: 0 gives 117, and any other value gives 0.
     */
    public static int checkState() {
        int result = getFlag();
        try {
            if (result == 0) {
                result = 117;
            } else {
                result = 0;
            }
            return result;
        } catch (GameException e) {
            throw unwrap(e);
        }
    }

    /**
     * Returns its argument unchanged, so checkState rethrows the same exception object.
     */
    private static GameException unwrap(GameException e) {
        return e;
    }

    /**
     * Decodes the pooled string for the slot encoded in the tag and caches it.
     */
    private static int decodeName(long tag) {
        // Bits 46 and up pick the slot; with five slots, only tags whose value shifted right by 46
        // is 0 to 4 index the tables, and others throw ArrayIndexOutOfBoundsException.
        int id = (int) (tag >>> 46);
        // Already decoded: return the slot without reading the pool again.
        if (names[id] != null) {
            return id;
        }
        Object raw = pool[id];
        // Slots holding a non-String, such as a preset Class or an already resolved member, are
        // left as they are; callers then use the pool entry directly.
        if (!(raw instanceof String)) {
            return id;
        }
        int xor = 0;
        int seed;
        // Bits 42 to 47 (six bits, 0 to 63) select a seed from a fixed table; every value from 0
        // to 63 reaches a case or the default, so seed is always assigned.
        switch ((int) (tag >>> 42 & 0x3FL)) {
            case 0:
                seed = 61;
                break;
            case 1:
                seed = 26;
                break;
            case 2:
                seed = 42;
                break;
            case 3:
                seed = 41;
                break;
            case 4:
                seed = 62;
                break;
            case 5:
                seed = 45;
                break;
            case 6:
                seed = 20;
                break;
            case 7:
                seed = 6;
                break;
            case 8:
                seed = 21;
                break;
            case 9:
                seed = 2;
                break;
            case 10:
                seed = 51;
                break;
            case 11:
                seed = 50;
                break;
            case 12:
                seed = 56;
                break;
            case 13:
                seed = 36;
                break;
            case 14:
                seed = 60;
                break;
            case 15:
                seed = 29;
                break;
            case 16:
                seed = 63;
                break;
            case 17:
                seed = 37;
                break;
            case 18:
                seed = 15;
                break;
            case 19:
                seed = 31;
                break;
            case 20:
                seed = 0;
                break;
            case 21:
                seed = 8;
                break;
            case 22:
                seed = 58;
                break;
            case 23:
                seed = 55;
                break;
            case 24:
                seed = 18;
                break;
            case 25:
                seed = 59;
                break;
            case 26:
                seed = 44;
                break;
            case 27:
                seed = 30;
                break;
            case 28:
                seed = 40;
                break;
            case 29:
                seed = 57;
                break;
            case 30:
                seed = 1;
                break;
            case 31:
                seed = 39;
                break;
            case 32:
                seed = 5;
                break;
            case 33:
                seed = 24;
                break;
            case 34:
                seed = 33;
                break;
            case 35:
                seed = 52;
                break;
            case 36:
                seed = 43;
                break;
            case 37:
                seed = 54;
                break;
            case 38:
                seed = 19;
                break;
            case 39:
                seed = 53;
                break;
            case 40:
                seed = 25;
                break;
            case 41:
                seed = 3;
                break;
            case 42:
                seed = 11;
                break;
            case 43:
                seed = 49;
                break;
            case 44:
                seed = 12;
                break;
            case 45:
                seed = 10;
                break;
            case 46:
                seed = 22;
                break;
            case 47:
                seed = 38;
                break;
            case 48:
                seed = 27;
                break;
            case 49:
                seed = 47;
                break;
            case 50:
                seed = 4;
                break;
            case 51:
                seed = 46;
                break;
            case 52:
                seed = 32;
                break;
            case 53:
                seed = 14;
                break;
            case 54:
                seed = 16;
                break;
            case 55:
                seed = 7;
                break;
            case 56:
                seed = 17;
                break;
            case 57:
                seed = 28;
                break;
            case 58:
                seed = 9;
                break;
            case 59:
                seed = 13;
                break;
            case 60:
                seed = 35;
                break;
            case 61:
                seed = 23;
                break;
            case 62:
                seed = 34;
                break;
            default:
                seed = 48;
                break;
        }
        // With xor fixed at 0, the key equals the seed.
        int key = seed ^ xor;
        int[] mask = new int[6];
        // Splits the low 42 bits into six 7-bit groups, highest group first, and subtracts the key
        // from each modulo 128.
        for (int i = 0; i < 6; i++) {
            int v = (int) (tag >>> 7 * (5 - i) & 0x7FL) - key;
            // Wraps negatives into 0 to 127; for example, a group of 10 with key 61 gives -51,
            // then 77.
            if (v < 0) v += 128;
            mask[i] = v;
        }
        char[] chars = ((String) raw).toCharArray();
        // XORs each character with the mask in rotation (index modulo 6, so character 6 reuses
        // mask[0]); a zero mask entry stops the loop and leaves the remaining characters as they
        // were.
        for (int i = 0; i < chars.length; i++) {
            int m = mask[i % mask.length];
            if (m == 0) break;
            chars[i] ^= m;
        }
        // Only names receives the decoded text; pool keeps the raw String, which the resolve
        // methods use to recognise an unresolved slot.
        names[id] = new String(chars);
        return id;
    }

    /**
     * Slot 1 is preset to int.class with a names entry, so decodeName returns early for it and
     * resolveClass returns the Class directly.
     */
    private static void initTables() {
        pool[0] = "";
        pool[1] = int.class;
        names[1] = "java/lang/Integer";
        pool[2] = "";
        pool[3] = "";
        pool[4] = "";
    }

    /**
     * Loads the class named by the decoded slot text with Class.forName on first use and stores
     * the Class back in pool, so the next call for that slot takes the cast path.
     */
    private static Class resolveClass(long tag) {
        Class cls = null;
        int id = decodeName(tag);
        Object raw = pool[id];
        try {
            if (raw instanceof String) {
                cls = Class.forName(names[id]);
                pool[id] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Any loading failure becomes an unchecked RuntimeException that carries only the
            // original's text, not the original exception as its cause.
            throw new RuntimeException(e.toString());
        }
        // A non-String entry is cast to Class, so only tags of class slots may be passed here.
        cls = (Class) raw;
        return cls;
    }

    /**
     * Scans only the fields declared directly on owner and requires both the name and the exact
     * type (compared by identity); returns null on no match, leaving inheritance to the callers.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = null;
        Class realOwner = owner;
        for (Field f : realOwner.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                field = f;
                break;
            }
        }
        return field;
    }

    /**
     * Searches owner, then each of its superinterfaces in declaration order, depth first, and
     * returns the first match or null.
     */
    private static Field findFieldRecursive(Class owner,
                                             String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) return field;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces == null) return field;
        for (int i = 0; i < ifaces.length; i++) {
            field = findFieldRecursive(ifaces[i], name, type);
            if (field != null) break;
        }
        return field;
    }

    /**
     * Resolves a field from its decoded descriptor: owner tag, name and type tag
     * (tags in base 36), separated by char 8. Superclasses and interfaces are searched.
     */
    private static Field resolveField(long tag) {
        Field field = null;
        int id = decodeName(tag);
        Object raw = pool[id];
        if (raw instanceof String) {
            String info = names[id];
            // Char 8 ends the owner part; each type part is parsed as a base-36 long, so a part
            // "z" yields tag 35, which is then resolved through resolveClass.
            int c1 = info.indexOf(8);
            Class owner = resolveClass(Long.parseLong(info.substring(0, c1), 36));
            c1++;
            int c2 = info.indexOf(8, c1);
            String name = info.substring(c1, c2);
            c2++;
            Class type = resolveClass(Long.parseLong(info.substring(c2), 36));
            Class realOwner = owner;
            // Walks up the class chain: the class's own declared fields, then its interfaces, then
            // its superclass; once java.lang.Object has been searched without a match it throws
            // with owner, type and name in the message.
            while (true) {
                field = findField(realOwner, name, type);
                if (field != null) break;
                Class[] ifaces = realOwner.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findFieldRecursive(ifaces[i], name, type);
                        if (field != null) break;
                    }
                }
                if (field != null) break;
                String className = realOwner.getName();
                if (className.equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ");
                    buffer.append(owner.getName());
                    buffer.append(' ');
                    buffer.append(type.getName());
                    buffer.append(' ');
                    buffer.append(name);
                    throw new RuntimeException(buffer.toString());
                }
                realOwner = realOwner.getSuperclass();
                if (realOwner == null) {
                    // A null superclass, as for an interface owner, is replaced by the class
                    // resolved from a fixed tag so the walk can continue from there.
                    realOwner = resolveClass(275371917937572L);
                }
            }
            if (field != null) {
                // Caching the Field in pool makes later calls take the else branch and skip
                // decoding and searching.
                pool[id] = field;
            }
        } else {
            field = (Field) raw;
        }
        return field;
    }

    /**
     * Among owner's own declared methods, matches the name, the exact return type and each
     * parameter type by identity; for example, args (int, String) against a candidate (int,
     * Object) stops at a = 1, so the candidate is rejected.
     */
    private static Method findMethod(Class owner, String name,
                                        Class returnType, int argCount, Class[] args) {
        Method method = null;
        Class realOwner = owner;
        for (Method m : realOwner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] mArgs = m.getParameterTypes();
                if (mArgs.length != argCount) continue;
                int a = 0;
                while (a < argCount) {
                    if (mArgs[a] != args[a]) break;
                    a++;
                }
                if (a == argCount) {
                    method = m;
                    break;
                }
            }
        }
        return method;
    }

    /**
     * Searches owner, then each of its superinterfaces depth first, and returns the first matching
     * method or null.
     */
    private static Method findMethodRecursive(Class owner, String name,
                                               Class returnType, int argCount, Class[] args) {
        Method method = findMethod(owner, name, returnType, argCount, args);
        if (method != null) return method;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces == null) return method;
        for (int i = 0; i < ifaces.length; i++) {
            method = findMethodRecursive(ifaces[i], name, returnType, argCount, args);
            if (method != null) break;
        }
        return method;
    }

    /**
     * Resolves a method from its decoded descriptor: owner tag, name, then the
     * parameter type tags followed by the return type tag, separated by char 8.
     */
    private static Method resolveMethod(long tag) {
        Method method = null;
        Class owner = null;
        String name = null;
        int argCount = 0;
        Class returnType = null;
        int id = decodeName(tag);
        Object raw = pool[id];
        if (raw instanceof String) {
            String s = names[id];
            int mark = s.indexOf(8);
            owner = resolveClass(Long.parseLong(s.substring(0, mark), 36));
            mark++;
            int sep = s.indexOf(8, mark);
            name = s.substring(mark, sep);
            // Counts the char-8 separators after the name; with owner, name and three type parts
            // each followed by char 8, partCount is 3 and argCount 2, the last part being the
            // return type.
            int partCount = -1;
            int index = sep;
            do {
                partCount++;
                index++;
            } while ((index = s.indexOf(8, index)) > -1);
            argCount = partCount - 1;
            Class[] args = new Class[argCount];
            mark = sep + 1;
            // Each type part must end with char 8, including the last, or indexOf returns -1 and
            // substring throws; after this loop returnType holds the last part, and the earlier
            // parts fill args.
            for (int i = 0; i < partCount; i++) {
                sep = s.indexOf(8, mark);
                returnType = resolveClass(Long.parseLong(s.substring(mark, sep), 36));
                if (i < argCount) {
                    args[i] = returnType;
                }
                mark = sep + 1;
            }
            Class realOwner = owner;
            // First pass: declared methods of owner and of each superclass up to java.lang.Object,
            // with the fixed-tag class taking the place of a null superclass.
            while (true) {
                method = findMethod(realOwner, name, returnType, argCount, args);
                if (method != null) break;
                if (realOwner.getName().equals("java.lang.Object")) break;
                realOwner = realOwner.getSuperclass();
                if (realOwner != null) continue;
                realOwner = resolveClass(275371917937572L);
                continue;
            }
            // Second pass, reached with a result only if the first pass found nothing: the
            // interfaces of owner and of each superclass, each searched depth first.
            realOwner = owner;
            while (true) {
                if (method != null) break;
                Class[] ifaces = realOwner.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        method = findMethodRecursive(ifaces[i], name, returnType, argCount, args);
                        if (method != null) break;
                    }
                }
                if (method != null) break;
                String className = realOwner.getName();
                if (className.equals("java.lang.Object")) break;
                realOwner = realOwner.getSuperclass();
                if (realOwner == null) {
                    realOwner = resolveClass(275371917937572L);
                }
            }
            if (method != null) {
                pool[id] = method;
            } else {
                // The message lists the owner, return type, name and comma-separated parameter
                // types, for example "NoSuchMethodException in java.lang.String int f(int, long)".
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchMethodException in ");
                buffer.append(owner.getName());
                buffer.append(' ');
                buffer.append(returnType.getName());
                buffer.append(' ');
                buffer.append(name);
                buffer.append('(');
                int a = 0;
                while (a < argCount) {
                    buffer.append(args[a].getName());
                    a++;
                    if (a < argCount) {
                        buffer.append(", ");
                    }
                }
                buffer.append(')');
                throw new RuntimeException(buffer.toString());
            }
        } else {
            method = (Method) raw;
        }
        return method;
    }

    /**
     * Builds the handle for the member encoded by param; the first char of tag selects
     * getter, setter, static getter, static setter, virtual, static or special access.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,
                                           MutableCallSite site, String tag,
                                           MethodType type, long param) {
        // Only the first char matters: the four chars tested next select field access, and any
        // other char selects method access.
        char id = tag.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        Class owner = null;
        String name = null;
        try {
            if (id == 'V' || id == 'ß' || id == 'Þ' || id == 'ç') {
                field = resolveField(param);
                owner = field.getDeclaringClass();
                name = field.getName();
                Class type2 = field.getType();
                if (id == 'V') {
                    handle = lookup.findGetter(owner, name, type2);
                } else if (id == 'ß') {
                    handle = lookup.findSetter(owner, name, type2);
                } else if (id == 'Þ') {
                    handle = lookup.findStaticGetter(owner, name, type2);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type2);
                }
            } else {
                method = resolveMethod(param);
                owner = method.getDeclaringClass();
                name = method.getName();
                MethodType type2 = MethodType.methodType(
                        method.getReturnType(), method.getParameterTypes());
                // '¥' gives virtual dispatch and 'I' static; every other char gets findSpecial
                // with the lookup's own class as the caller.
                if (id == '¥') {
                    handle = lookup.findVirtual(owner, name, type2);
                } else if (id == 'I') {
                    handle = lookup.findStatic(owner, name, type2);
                } else {
                    handle = lookup.findSpecial(owner, name, type2, lookup.lookupClass());
                }
            }
            // Inserts an ignored long at the site type's last parameter position, so the handle
            // accepts the same trailing tag the call site passes; for a site (Owner, long)Type and
            // a getter (Owner)Type, the position is 1.
            handle = MethodHandles.dropArguments(handle,
                    type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message joins the exception class, the member resolved so far (or " null " if
            // resolution itself failed) and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            builder.append(" : ");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
        return handle;
    }

    /**
     * Resolves the target on first call, relinks the call site to it and invokes it
     * with the collected arguments.
     */
    private static Object invokeAndRelink(MethodHandles.Lookup lookup,
                                     MutableCallSite site, String tag,
                                     MethodType type, Object[] args) {
        try {
            // The member tag is the last collected argument, boxed as a Long by the collector
            // bootstrap installed.
            MethodHandle handle = resolveHandle(lookup, site, tag, type, ((Long) args[args.length - 1]).longValue());
            // After this, calls through the site go straight to the member handle and skip this
            // method; explicitCastArguments adapts the handle's exact types to the site type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is still completed here by spreading the collected array back into
            // the handle, whose parameter count includes the dropped long.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // rethrow lets checked exceptions leave unwrapped.
            throw rethrow(e);
        }
    }

    /**
     * Creates the site with an initial target that binds lookup, site, tag and type as the leading
     * arguments of invokeHandle's handle and collects the site's own arguments into one Object[],
     * so the first invocation reaches the step that swaps the target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup,
                                       String tag, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class,
                            type.parameterCount()),
                    0, lookup, site, tag, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        } catch (Exception e) {
            throw new RuntimeException("" + " : "
                    + tag + " : " + type.toString(), e);
        }
        return site;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave methods that do not
     * declare it; the RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupString(int id, long tag) {
        // Links cell 0 lazily to a call site bootstrapped through bootstrapHandle with type (int,
        // long)String; a LinkageError is stored instead and thrown on this and every later call.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly the (int, long)String shape, which the int and long
            // arguments and the String cast supply.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches a handle to Strings.bootstrap with the (Lookup, String,
        // MethodType)CallSite shape; reflective failures are turned into LinkageErrors by failure
        // and cached like successes.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class,
                        "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] classes = new java.lang.Class<?>[3];
        classes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        classes[1] = java.lang.String.class;
        classes[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
    }

    /**
     * Type of the string call site: takes the id and the tag, returns the text.
     */
    private static java.lang.invoke.MethodType stringSiteType() {
        java.lang.Class<?>[] classes = new java.lang.Class<?>[2];
        classes[0] = int.class;
        classes[1] = long.class;
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, classes);
    }

    private static java.lang.invoke.MethodHandle invokeHandle() {
        // Cell 2 caches a handle to a static method of this class with invokeBootstrapType's
        // shape; bootstrap layers argument insertion and collection on top of it.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker4.class,
                        "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Same parameter list as invokeAndRelink: lookup, site, tag, site type, then the collected
     * arguments as one Object[], returning Object.
     */
    private static java.lang.invoke.MethodType invokeBootstrapType() {
        java.lang.Class<?>[] classes = new java.lang.Class<?>[5];
        classes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        classes[1] = java.lang.invoke.MutableCallSite.class;
        classes[2] = java.lang.String.class;
        classes[3] = java.lang.invoke.MethodType.class;
        classes[4] = java.lang.Object[].class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
    }

    /**
     * Write-once cells, each holding either a value or a LinkageError; slots 0, 1 and 2 serve the
     * string call site, the string bootstrap handle and the relink handle.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first outcome stored when threads race, and reading the slot
            // back returns whichever Linkage won, so all callers see the same value or error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Throws the stored error on every read, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with the given (lookup, name, type) and requires a CallSite whose
         * target type equals args[2]; Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return result;
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then runs the bootstrap
         * and passes its result through an identity handle for the class in args[2], wrapping
         * non-Error failures as BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return result;
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error forms, and anything
         * else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            // Uses the original cause if there is one, else the exception itself.
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        /**
         * Same unchecked-throw cast as rethrow, used by lookupString.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
