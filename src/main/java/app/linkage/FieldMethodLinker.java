/*
 * Resolves fields and methods at run time from packed long keys and wires them into mutable call
 * sites. A site's first call goes through the collector target set in bootstrap into
 * invokeBootstrap, which takes the key from the last argument, resolves the member with
 * resolveField or resolveMethod, builds a direct handle in createHandle, retargets the site and
 * completes that call. Resolution shares two static tables: linkCache moves each slot from a
 * String to a Class, Field or Method, and linkNames keeps each slot's unmasked text. The two
 * instance accessors are bound from names returned by string call sites whose handles are linked
 * once and kept in LinkageCell slots.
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

@SuppressWarnings("unchecked")
public class FieldMethodLinker extends MemberBinding {

/**
 * Each instance binds its own accessor to an int field named by the string call site in cell 0;
 * the writeSite line does the same through cell 2.
 */
private final MemberAccessor readSite = bindField(siteString0(2106, 312371316263013l), true, int.class);
private final MemberAccessor writeSite = bindField(siteString1(2107, 312371316263013l), true, int.class);
/**
 * Per-slot table: a String until first use, then replaced in place by the Class, Field or Method
 * it resolved to, so later lookups skip all parsing.
 */
private static final Object[] linkCache = new Object[5];
/**
 * Unmasked text per slot; non-null means decodeEntry has already run for that slot, and slot 1 is
 * filled up front.
 */
private static final String[] linkNames = new String[5];

static
{
    // Both array initializers sit above this block, so the arrays exist when it fills them.
    initCells();
}

/**
 * Instance field initializers run only after this MemberBinding constructor returns, so a linkage
 * failure while binding the accessors surfaces from this constructor.
 */
public FieldMethodLinker(){
    super(Items.FIELD_METHOD_LINKER);
}

private int readValue(Object obj){
    return readSite.getInt(obj);
}

private int writeValue(Object obj){
    return writeSite.getInt(obj);
}

    /**
     * Static bridges let static code reach the private instance accessors of a given target.
     */
    static int readValueOf(FieldMethodLinker target, Object obj)
    {
        return target.readValue(obj);
    }

    static int writeValueOf(FieldMethodLinker target, Object obj)
    {
        return target.writeValue(obj);
    }

    // Decodes the XOR-masked descriptor at the index carried in the key and caches the result.
    private static int decodeEntry(long key)
    {
        // The top 18 bits pick the slot; since both tables have five entries, an index of 5 or
        // more throws ArrayIndexOutOfBoundsException.
        int index = (int)(key >>> 46);
        // Cached text is reused, so the XOR below runs at most once per slot.
        if (linkNames[index] != null)
            return index;
        Object entry = linkCache[index];
        // Slots already holding a Class, Field or Method need no text.
        if (!(entry instanceof String))
            return index;
        int base;
        // Bits 42 to 47, overlapping the slot index in bits 46 and 47, choose one of 64
        // subtrahends from the fixed table below; value 63 takes the default.
        switch ((int)(key >>> 42 & 0x3f)) {
            case 0: base = 8; break;
            case 1: base = 55; break;
            case 2: base = 57; break;
            case 3: base = 44; break;
            case 4: base = 52; break;
            case 5: base = 24; break;
            case 6: base = 2; break;
            case 7: base = 28; break;
            case 8: base = 14; break;
            case 9: base = 19; break;
            case 10: base = 17; break;
            case 11: base = 51; break;
            case 12: base = 23; break;
            case 13: base = 22; break;
            case 14: base = 54; break;
            case 15: base = 56; break;
            case 16: base = 42; break;
            case 17: base = 5; break;
            case 18: base = 63; break;
            case 19: base = 50; break;
            case 20: base = 53; break;
            case 21: base = 27; break;
            case 22: base = 3; break;
            case 23: base = 12; break;
            case 24: base = 29; break;
            case 25: base = 20; break;
            case 26: base = 45; break;
            case 27: base = 9; break;
            case 28: base = 49; break;
            case 29: base = 34; break;
            case 30: base = 30; break;
            case 31: base = 48; break;
            case 32: base = 33; break;
            case 33: base = 18; break;
            case 34: base = 61; break;
            case 35: base = 21; break;
            case 36: base = 58; break;
            case 37: base = 47; break;
            case 38: base = 41; break;
            case 39: base = 0; break;
            case 40: base = 37; break;
            case 41: base = 39; break;
            case 42: base = 62; break;
            case 43: base = 26; break;
            case 44: base = 32; break;
            case 45: base = 13; break;
            case 46: base = 46; break;
            case 47: base = 40; break;
            case 48: base = 35; break;
            case 49: base = 25; break;
            case 50: base = 60; break;
            case 51: base = 59; break;
            case 52: base = 6; break;
            case 53: base = 10; break;
            case 54: base = 15; break;
            case 55: base = 7; break;
            case 56: base = 36; break;
            case 57: base = 31; break;
            case 58: base = 4; break;
            case 59: base = 43; break;
            case 60: base = 16; break;
            case 61: base = 38; break;
            case 62: base = 1; break;
            default: base = 11; break;
        }
        // The low 42 bits hold six 7-bit fields, most significant first; each becomes an XOR value
        // by subtracting base modulo 128. For example, a field of 5 with base 8 gives -3, which
        // wraps to 125.
        int[] offsets = new int[6];
        for (int pos = 0; pos < 6; pos++) {
            int value = (int)(key >>> 7 * (5 - pos) & 0x7f) - base;
            if (value < 0)
                value += 128;
            offsets[pos] = value;
        }
        char[] chars = ((String)entry).toCharArray();
        // Values repeat every six characters; a zero value stops masking, leaving the rest of the
        // text as stored.
        for (int pos = 0; pos < chars.length; pos++) {
            int value = offsets[pos % offsets.length];
            if (value == 0)
                break;
            chars[pos] ^= value;
        }
        // The masked String stays in linkCache as the marker that the slot is unresolved, while
        // callers read the result from linkNames.
        linkNames[index] = new String(chars);
        return index;
    }

    private static void initCells()
    {
        // Only entry 1 starts resolved: its preset name makes decodeEntry skip it and loadClass
        // returns int.class for it directly.
        linkCache[0] = "";
        linkCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    private static Class loadClass(long key)
    {
        // On first use the unmasked name is loaded and the Class replaces the text in the slot;
        // any failure becomes a RuntimeException carrying only the original's text, not its cause.
        int index = decodeEntry(key);
        Object link = linkCache[index];
        try {
            if (link instanceof String) {
                Class<?> linked = Class.forName(linkNames[index]);
                linkCache[index] = linked;
                return linked;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // Throws ClassCastException if the slot already holds a Field or Method, so class keys and
        // member keys must not share a slot.
        Class<?> linked = (Class<?>)link;
        return linked;
    }

    private static Field findDeclaredField(Class cs, String memberName, Class fieldType)
    {
        // Matches name and exact type identity, so a field declared with a subtype or supertype of
        // fieldType is not found; null means no match.
        Field[] fields = cs.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(memberName) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    private static Field findField(Class cs, String memberName, Class fieldType)
    {
        // Checks the class itself, then each directly implemented interface recursively, depth
        // first in declaration order; superclasses are left to the caller.
        Field field = findDeclaredField(cs, memberName, fieldType);
        if (field != null)
            return field;
        Class[] interfaces = cs.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; idx++) {
                if ((field = findField(interfaces[idx], memberName, fieldType)) != null)
                    return field;
            }
        }
        return null;
    }

    // Descriptor layout: owner class key, member name and field type key, separated by '\b'.
    private static Field resolveField(long key)
    {
        int index = decodeEntry(key);
        Object link = linkCache[index];
        if (link instanceof String) {
            String linkText = linkNames[index];
            // For text O\bname\bT, with O and T base-36 slot keys, memberName spans the two
            // separators and the type key runs to the end, so no separator may follow it.
            int pos = linkText.indexOf(8);
            // Owner and type keys are slot keys too, so loading them may unmask and cache further
            // slots.
            Class cs = loadClass(Long.parseLong(linkText.substring(0, pos), 36));
            int pos2 = pos + 1;
            pos = linkText.indexOf(8, pos2);
            String memberName = linkText.substring(pos2, pos);
            pos2 = pos + 1;
            Class fieldType = loadClass(Long.parseLong(linkText.substring(pos2), 36));
            Class cls = cs;
            // Walks the owner and its superclasses, checking declared fields and then interfaces
            // at each level, until java.lang.Object has been searched.
            for (;;) {
                Field field = findDeclaredField(cls, memberName, fieldType);
                if (field != null) {
                    linkCache[index] = field;
                    return field;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int idx = 0; idx < interfaces.length; idx++) {
                        if ((field = findField(interfaces[idx], memberName, fieldType)) != null) {
                            linkCache[index] = field;
                            return field;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                // A null superclass, as for an interface, moves the search to the class loaded
                // from a fixed key, which has to lead to java.lang.Object for the loop to stop.
                if ((cls = cls.getSuperclass()) == null)
                    cls = loadClass(248080866434252l);
            }
            // A miss leaves the slot unresolved, so a later call repeats the whole search.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(cs.getName()).append(' ').append(fieldType.getName()).append(' ').append(memberName);
            throw new RuntimeException(message.toString());
        }
        return (Field)link;
    }

    private static Method findDeclaredMethod(Class cs, String memberName, Class returnType, int paramCount, Class[] paramTypes)
    {
        Method[] methods = cs.getDeclaredMethods();
        for (Method method : methods) {
            // Requires the exact name, identical return type and the same parameter classes in
            // order; pos reaches paramCount only when every parameter matched, the zero-parameter
            // case included.
            if (method.getName().equals(memberName) && method.getReturnType() == returnType) {
                Class[] methodParamTypes = method.getParameterTypes();
                if (methodParamTypes.length == paramCount) {
                    int pos = 0;
                    for (; pos < paramCount; pos++) {
                        if (methodParamTypes[pos] != paramTypes[pos])
                            break;
                    }
                    if (pos == paramCount)
                        return method;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class cs, String memberName, Class returnType, int paramCount, Class[] paramTypes)
    {
        // Same order as findField: declared methods first, then interfaces recursively, never
        // superclasses.
        Method method = findDeclaredMethod(cs, memberName, returnType, paramCount, paramTypes);
        if (method != null)
            return method;
        Class[] interfaces = cs.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; idx++) {
                if ((method = findMethod(interfaces[idx], memberName, returnType, paramCount, paramTypes)) != null)
                    return method;
            }
        }
        return null;
    }

    // Descriptor layout: owner class key, member name, parameter type keys and finally the return type key.
    private static Method resolveMethod(long key)
    {
        int index = decodeEntry(key);
        Object link = linkCache[index];
        if (link instanceof String) {
            String linkText = linkNames[index];
            int pos = linkText.indexOf(8);
            Class cs = loadClass(Long.parseLong(linkText.substring(0, pos), 36));
            int pos2 = pos + 1;
            pos = linkText.indexOf(8, pos2);
            String memberName = linkText.substring(pos2, pos);
            // Every type key, the return type's included, ends with '\b', and paramCount counts
            // those terminated keys: for O\bname\bA\bB\bR\b it ends at 3, giving two parameter
            // slots, and for O\bname\bR\b it ends at 1, giving none.
            int paramCount = -1;
            int pos3 = pos;
            for (;;) {
                paramCount++;
                pos3++;
                pos3 = linkText.indexOf(8, pos3);
                if (pos3 <= -1)
                    break;
            }
            Class[] paramTypes = new Class[paramCount - 1];
            Class returnType = null;
            int pos4 = pos + 1;
            // Each pass parses one key into returnType and all but the last are also stored as
            // parameters, so after the loop returnType holds the final key.
            for (int idx = 0; idx < paramCount; idx++) {
                pos3 = linkText.indexOf(8, pos4);
                returnType = loadClass(Long.parseLong(linkText.substring(pos4, pos3), 36));
                if (idx < paramTypes.length)
                    paramTypes[idx] = returnType;
                pos4 = pos3 + 1;
            }
            Class cls = cs;
            Method method;
            // The first pass checks only declared methods along the superclass chain, so a class
            // method wins over an interface method with the same signature.
            for (;;) {
                method = findDeclaredMethod(cls, memberName, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    linkCache[index] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                // On a null superclass the walk continues from the class loaded from the fixed
                // key.
                if ((cls = cls.getSuperclass()) == null) {
                    cls = loadClass(248080866434252l);
                    continue;
                }
            }
            // The second pass restarts at the owner and searches each level's interfaces
            // recursively, in the same class order.
            cls = cs;
            Class[] interfaces;
            for (;;) {
                if ((interfaces = cls.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        if ((method = findMethod(interfaces[i], memberName, returnType, paramTypes.length, paramTypes)) != null) {
                            linkCache[index] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;
                if ((cls = cls.getSuperclass()) == null)
                    cls = loadClass(248080866434252l);
            }
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(cs.getName()).append(' ').append(returnType.getName()).append(' ').append(memberName).append('(');
            int i = 0;
            while (i < paramTypes.length) {
                message.append(paramTypes[i].getName());
                if (++i < paramTypes.length)
                    message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method)link;
    }

    // The first character of the name selects the kind of access: field getters/setters or virtual, static and special calls.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key)
    {
        MethodHandle handle = null, accessHandle = null;
        // An empty name throws here, outside the try. Any first character other than the four
        // field symbols and the virtual and static method symbols falls through to findSpecial
        // with the caller's lookup class.
        char symbol = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            if (symbol == '\u00e1' || symbol == '\u00de' || symbol == '\u00f6' || symbol == '\u00e5') {
                // Lookups use the resolved Field's own declaring class, name and type, so an
                // inherited field is looked up where it is declared.
                field = resolveField(key);
                Class cls = field.getDeclaringClass();
                String memberName = field.getName();
                Class memberType = field.getType();
                if (symbol == '\u00e1')
                    accessHandle = lookup.findGetter(cls, memberName, memberType);
                else if (symbol == '\u00de')
                    accessHandle = lookup.findSetter(cls, memberName, memberType);
                else if (symbol == '\u00f6')
                    accessHandle = lookup.findStaticGetter(cls, memberName, memberType);
                else
                    accessHandle = lookup.findStaticSetter(cls, memberName, memberType);
            } else {
                method = resolveMethod(key);
                Class cls = method.getDeclaringClass();
                String memberName = method.getName();
                // The type is rebuilt from the reflected Method, so the lookup matches its
                // declaration exactly.
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (symbol == '\u00c3')
                    accessHandle = lookup.findVirtual(cls, memberName, memberType);
                else if (symbol == '\u00ce')
                    accessHandle = lookup.findStatic(cls, memberName, memberType);
                else
                    accessHandle = lookup.findSpecial(cls, memberName, memberType, lookup.lookupClass());
            }
            // The site passes the key as an extra trailing long, and dropArguments adds that
            // parameter at the site's last position so the handle ignores it. For a virtual
            // (int)int method on class C and a site of type (Object,int,long)int, (C,int)int
            // becomes (C,int,long)int.
            handle = MethodHandles.dropArguments(accessHandle, methodType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // Reports the exception class, the member if one was resolved, and the original text;
            // the original is not attached as the cause.
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append(
                field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
        return handle;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] bootArgs)
    {
        try {
            // The key must be the last argument and arrive as a Long in the collected array, or
            // the unboxing cast fails here.
            long key = (Long)bootArgs[bootArgs.length - 1];
            MethodHandle handle = createHandle(lookup, callSite, name, methodType, key);
            // The site is retargeted before the first call runs, so later calls go straight to the
            // member handle, with casts to the site's type, and never return here.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // This call's arguments are already boxed in an Object[], so they are spread back over
            // the raw handle and invoke adapts them.
            MethodHandle invoker = handle.asSpreader(Object[].class, bootArgs.length);
            return invoker.invoke(bootArgs);
        } catch (Throwable ex) {
            // Whatever the member threw, checked or not, leaves unchanged, as from a direct call.
            throw rethrowUnchecked(ex);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType)
    {
        // The first target gathers all arguments into one array and prepends the lookup, the site
        // itself, the name and the type, so the first call reaches the handle from
        // invokeBootstrapHandle with invokeBootstrap's parameter list.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle handle = invokeBootstrapHandle();
            handle = handle.asCollector(Object[].class, methodType.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, methodType);
            // Reshapes the collector's Object-typed parameters and result to exactly methodType,
            // as setTarget requires.
            handle = MethodHandles.explicitCastArguments(handle, methodType);
            callSite.setTarget(handle);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), ex);
        }
        return callSite;
    }

    /**
     * The cast to T is erased, so the throwable leaves as-is; the RuntimeException return type
     * lets callers write throw rethrowUnchecked(ex).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T
    {
        throw (T)exception;
    }

private static String siteString0(int key, long seed){
    // Cell 0 caches the linked site or its LinkageError; every later call reuses it, and a cached
    // error is thrown again each time.
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
        try {
            // site checks that the returned target has exactly the (int,long)String type, which
            // the invokeExact below depends on.
            cell = LinkageCell.keep(0, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError problem) {
            cell = LinkageCell.keep(0, null, problem);
        }
    }
    try {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable problem) {
        throw LinkageCell.pass(problem);
    }
}

    private static MethodHandle stringBootstrapHandle()
    {
        // Cell 1 caches the Strings.bootstrap handle; reflective failures become the matching
        // LinkageError through failure so they can be cached and rethrown.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType stringSiteType()
    {
        Class<?>[] params = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

private static String siteString1(int key, long seed){
    // Same as siteString0 but with its own site in cell 2, so the two string sites link
    // independently.
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
        try {
            cell = LinkageCell.keep(2, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
        } catch (LinkageError problem) {
            cell = LinkageCell.keep(2, null, problem);
        }
    }
    try {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(key, seed);
    } catch (Throwable problem) {
        throw LinkageCell.pass(problem);
    }
}

    private static MethodHandle invokeBootstrapHandle()
    {
        // Cell 3 caches the static handle bootstrap installs as each site's first target; its type
        // from invokeBootstrapType mirrors invokeBootstrap's parameters.
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(FieldMethodLinker.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(3, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType invokeBootstrapType()
    {
        Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, fixed once stored.
     */
    private static final class LinkageCell
    {
        /**
         * Slots 0 and 2 hold the string call sites, 1 and 3 the bootstrap handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet keeps only the first cell stored for a slot, and every racing thread
            // gets that winner back even if its own differed.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A cached failure is thrown again on every access instead of retrying the link.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... args)
        {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                CallSite site = (CallSite)value;
                // args[2] is the MethodType passed by the caller, so matching it guarantees a
                // later invokeExact with that type.
                if (!site.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static Object constant(MethodHandle handle, Object... args)
        {
            try {
                MethodType type = handle.type();
                // Accepts only handles with at least two parameters and a Lookup first; the result
                // passes through identity on the class in args[2], which casts it to that class or
                // fails.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static LinkageError failure(ReflectiveOperationException error)
        {
            // A LinkageError cause is returned as-is. Otherwise the checks below run in order and
            // the last match wins, defaulting to IncompatibleClassChangeError, with the cause set
            // to the original's cause or, if it has none, to the original.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError)error.getCause();
            LinkageError problem = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                problem = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                problem = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                problem = new NoSuchFieldError(error.getMessage());
            problem.initCause(error.getCause() == null ? error : error.getCause());
            return problem;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
        {
            // Same erased-cast rethrow as rethrowUnchecked: the throwable leaves unchanged, and
            // the return type lets callers write throw pass(problem).
            throw (T)throwable;
        }
    }
}
