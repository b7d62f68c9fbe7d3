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
 * Reads a float member of a target object through an accessor bound in the constructor. It also
 * holds static code that turns encoded long keys into cached strings, classes, fields and methods,
 * and that links call sites to method handles for them.
 */
public class FloatLinkage extends MemberBinding {

    /**
     * Accessor bound once per instance in the constructor for a float-typed member; every read
     * goes through it.
     */
    private final MemberAccessor reader;

    /**
     * Per-slot cache shared by all instances. A slot holds a String until it is resolved; then the
     * Class, Field or Method it names replaces it.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text for each slot of resolved, filled lazily by resolveString. A non-null entry
     * means that slot's decoding is done.
     */
    private static final String[] names = new String[5];

    static { initialize(); }

    public FloatLinkage() {
        super(TypeConstants.FLOAT_KIND);
        // The member name comes from siteString, which goes through a lazily linked call site. The
        // false flag and float.class are passed to bindField as given.
        reader = bindField(siteString(1971, 346785019028103L), false, float.class);
    }

    private float readFloat(Object target) {
        return reader.getFloat(target);
    }

    
    /**
     * Static form of readFloat that takes the accessor as its first argument and does nothing more
     * than forward to it.
     */
    static float readFloatOf(FloatLinkage accessor, Object target) {
        return accessor.readFloat(target);
    }


    // Decodes the string stored in the slot selected by the key, caching the result in names.
    private static int resolveString(long encoded) {
        // The bits from 46 upward form the slot index. It must be below 5, or the array accesses
        // that follow throw.
        int index = (int) (encoded >>> 46);
        
        // A slot whose text is already cached is returned without further work.
        if (names[index] != null)
            return index;
        
        Object slot = resolved[index];
        // Slots already replaced by a Class, Field or Method, or preset as slot 1 is, have nothing
        // to decode; callers then read resolved directly.
        if (!(slot instanceof String)) 
            return index;
        
        int offset;
        // Bits 42 through 47 form a 6-bit selector from 0 to 63 that picks the offset subtracted
        // from each key group below. Selector 63 falls to the default case.
        switch((int) ((encoded >>> 42) & 0x3fL)) {
        case 0:  offset = 50;
            break;
        case 1:  offset = 33;
            break;
        case 2:  offset = 4;
            break;
        case 3:  offset = 61;
            break;
        case 4:  offset = 3;
            break;
        case 5:  offset = 51;
            break;
        case 6:  offset = 46;
            break;
        case 7:  offset = 42;
            break;
        case 8:  offset = 54;
            break;
        case 9:  offset = 35;
            break;
        case 10: offset = 55;
            break;
        case 11: offset = 53;
            break;
        case 12: offset = 29;
            break;
        case 13: offset = 22;
            break;
        case 14: offset = 8;
            break;
        case 15: offset = 20;
            break;
        case 16: offset = 23;
            break;
        case 17: offset = 49;
            break;
        case 18: offset = 31;
            break;
        case 19: offset = 18;
            break;
        case 20: offset = 38;
            break;
        case 21: offset = 13;
            break;
        case 22: offset = 45;
            break;
        case 23: offset = 11;
            break;
        case 24: offset = 27;
            break;
        case 25: offset = 58;
            break;
        case 26: offset = 0;
            break;
        case 27: offset = 47;
            break;
        case 28: offset = 1;
            break;
        case 29: offset = 28;
            break;
        case 30: offset = 63;
            break;
        case 31: offset = 12;
            break;
        case 32: offset = 59;
            break;
        case 33: offset = 32;
            break;
        case 34: offset = 30;
            break;
        case 35: offset = 16;
            break;
        case 36: offset = 43;
            break;
        case 37: offset = 36;
            break;
        case 38: offset = 56;
            break;
        case 39: offset = 44;
            break;
        case 40: offset = 17;
            break;
        case 41: offset = 5;
            break;
        case 42: offset = 41;
            break;
        case 43: offset = 19;
            break;
        case 44: offset = 24;
            break;
        case 45: offset = 2;
            break;
        case 46: offset = 57;
            break;
        case 47: offset = 7;
            break;
        case 48: offset = 15;
            break;
        case 49: offset = 62;
            break;
        case 50: offset = 37;
            break;
        case 51: offset = 52;
            break;
        case 52: offset = 6;
            break;
        case 53: offset = 40;
            break;
        case 54: offset = 39;
            break;
        case 55: offset = 48;
            break;
        case 56: offset = 25;
            break;
        case 57: offset = 10;
            break;
        case 58: offset = 60;
            break;
        case 59: offset = 14;
            break;
        case 60: offset = 34;
            break;
        case 61: offset = 21;
            break;
        case 62: offset = 9;
            break;
        default: offset = 26;
            break;
        }
        
        // The low 42 bits hold six 7-bit groups; group i is taken from the top (bits 35 to 41)
        // down to bits 0 to 6.
        int count = 6;
        int[] a = new int[count];
        
        for (int i = 0, j; i < count; i++) {
            // Subtracting the offset and adding 128 when the result is negative keeps each key
            // value in 0..127. For example, a group of 10 with offset 50 gives -40, which becomes
            // 88.
            j = (int) ((encoded >>> (7 * ((count-1)-i)) & 0x7fL)) - offset;
            if (j < 0)
                j += 128;
            a[i] = j;
        }
        
        char[] c = ((String) slot).toCharArray();
        
        // Key values repeat every six characters. The first zero key value ends decoding and
        // leaves the remaining characters as stored.
        for (int i = 0, j = a.length, k; i < c.length; i++) {
            k = a[i%j];
            if (k == 0)
                break;
            // XOR with a value below 128 only changes the low seven bits of each char.
            c[i] ^= k;
        }
        
        // Only the text is cached here; resolved[index] still holds the source string.
        // resolveClass, resolveField and resolveMethod use that String check to tell that
        // resolution is still pending.
        names[index] = new String(c);
        return index;
    }
    
    /**
     * Seeds the slot tables. Slot 1 is preset to the primitive int class, so resolveClass returns
     * int.class for it with no lookup. Its cached name also makes resolveString return early for
     * that slot.
     */
    private static void initialize() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Resolves a key to a class: it decodes the slot, then on first use loads the class by the
     * decoded name. The Class is stored in the slot so later calls skip Class.forName.
     */
    private static Class resolveClass(long encoded) {
        Object slot = null;
        int index = resolveString(encoded);
        
        slot = resolved[index];
        try {
            if (slot instanceof String) {
                Class result = Class.forName(names[index]);
                resolved[index] = result;
                return result;
            }
        } catch (Exception exception) {
            // Any load failure, such as ClassNotFoundException, surfaces as an unchecked
            // RuntimeException that carries only the original exception's text, not the exception
            // as a cause.
            throw new RuntimeException(exception.toString());
        }
        
        // Here the slot already holds a Class, either from an earlier call or from initialize.
        return (Class) slot;
    }

    /**
     * Requires an exact match on both name and declared type. Returns the first such field in
     * getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class<?> declaringClass, String name, Class<?> fieldType) {
        for (Field candidate : declaringClass.getDeclaredFields()) {
            if (!candidate.getName().equals(name) || candidate.getType() != fieldType)
                continue;
            return candidate;
        }
        return null;
    }

    /**
     * Depth-first search of a type and then of its superinterfaces, recursively. Superclasses are
     * not walked here; resolveField does that itself.
     */
    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> fieldType) {
        Field match = findDeclaredField(owner, name, fieldType);
        if (match != null)
            return match;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (inherited != null)
                    return inherited;
            }
        }

        return null;
    }

    // The spec holds owner class, field name and field type, separated by '\b'.
    private static Field resolveField(long encoded) {
        // The spec is parsed only once per slot. After success the Field replaces the string, so
        // later calls return at the next check.
        int cache = resolveString(encoded);
        Object slot = resolved[cache];
        if (!(slot instanceof String))
            return (Field) slot;

        String spec = names[cache];
        int separator = spec.indexOf(8);
        // Each type reference is itself a key written in base 36 and fed back through
        // resolveClass, so a field spec points at other slots of the same tables. For example,
        // "1z" parses to 71.
        long handle = Long.parseLong(spec.substring(0, separator), 36);
        Class declaringClass = resolveClass(handle);
        int nameStart = separator + 1;
        int nameEnd = spec.indexOf(8, nameStart);
        String fieldName = spec.substring(nameStart, nameEnd);
        // Skips the second separator; the rest of the spec, up to its end, is the field type's
        // key.
        nameEnd++;
        Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));

        // Search order at each level: the class's own declared fields, then its interfaces
        // recursively, then the superclass. The first match is cached in the slot.
        Class<?> current = declaringClass;
        while (true) {
            Field match = findDeclaredField(current, fieldName, fieldType);
            if (match != null) {
                resolved[cache] = match;
                return match;
            }

            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field inherited = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (inherited != null) {
                        resolved[cache] = inherited;
                        return inherited;
                    }
                }
            }

            // Class.getSuperclass returns null for interfaces and primitives; in that case the
            // search continues from the class resolved by the fixed key. The loop ends once
            // java.lang.Object has been searched.
            if (!current.getName().equals("java.lang.Object")) {
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(256987752852682L);
                continue;
            }

            // Reached only after Object is searched without a match. The message lists the owner,
            // the field type and the field name.
            StringBuffer fail = new StringBuffer();
            fail.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(fail.toString());
        }
    }

    /**
     * A match needs the same name, an identical return type and identical parameter types in
     * order. The count check keeps the loop from indexing past parameterTypes.
     */
    private static Method findDeclaredMethod(Class<?> declaringClass, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method[] methods = declaringClass.getDeclaredMethods();
        for (Method candidate : methods) {
            if (!candidate.getName().equals(name) || candidate.getReturnType() != returnType)
                continue;

            Class<?>[] candidateParameters = candidate.getParameterTypes();
            if (candidateParameters.length != parameterCount)
                continue;

            boolean match = true;
            for (int i = 0; i < parameterCount; i++) {
                if (candidateParameters[i] != parameterTypes[i]) {
                    match = false;
                    break;
                }
            }

            if (match)
                return candidate;
        }

        return null;
    }

    /**
     * Same depth-first interface walk as findFieldInHierarchy, but for methods.
     */
    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method match = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (match != null)
            return match;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null)
                    return inherited;
            }
        }

        return null;
    }

    // The spec holds owner class, method name, parameter types and return type (last), separated by '\b'.
    private static Method resolveMethod(long encoded) {
        // Caching works as in resolveField: a Method already in the slot is returned at once.
        int cache = resolveString(encoded);
        Object slot = resolved[cache];
        if (!(slot instanceof String))
            return (Method) slot;

        String spec = names[cache];
        int separator = spec.indexOf(8);
        Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
        int nameStart = separator + 1;
        int nameEnd = spec.indexOf(8, nameStart);
        String methodName = spec.substring(nameStart, nameEnd);

        // Counts the separators after the one that ends the name. For the tokens P1, P2 and R,
        // each ending in a separator, the loop counts 3, so parameterCount is 2.
        int delimiterCount = -1;
        int delimiterPosition = nameEnd;
        do {
            delimiterCount++;
            delimiterPosition++;
        } while ((delimiterPosition = spec.indexOf(8, delimiterPosition)) > -1);

        int parameterCount = delimiterCount - 1;
        Class[] parameterTypes = new Class[parameterCount];
        int tokenStart = nameEnd + 1;
        Class returnType = null;
        // Every token is resolved and stored in returnType, but only the first parameterCount
        // tokens go into parameterTypes. The last token therefore ends up as the return type.
        for (int i = 0; i < delimiterCount; i++) {
            int tokenEnd = spec.indexOf(8, tokenStart);
            returnType = resolveClass(Long.parseLong(spec.substring(tokenStart, tokenEnd), 36));
            if (i < parameterCount)
                parameterTypes[i] = returnType;
            tokenStart = tokenEnd + 1;
        }

        // The first pass looks only at declared methods, going up the superclass chain to Object.
        Class<?> current = declaringClass;
        while (true) {
            Method match = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if (match != null) {
                resolved[cache] = match;
                return match;
            }

            if (!current.getName().equals("java.lang.Object")) {
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(256987752852682L);
                    continue;
                }
                continue;
            }
            break;
        }

        // The second pass runs only when no class in the chain declares the method. It walks the
        // interfaces of each class in the chain, so a method declared by a class wins over an
        // interface method with the same signature.
        Class<?> interfaceCursor = declaringClass;
        while (true) {
            Class<?>[] interfaces = interfaceCursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method inherited = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                    if (inherited != null) {
                        resolved[cache] = inherited;
                        return inherited;
                    }
                }
            }

            if (!interfaceCursor.getName().equals("java.lang.Object")) {
                interfaceCursor = interfaceCursor.getSuperclass();
                if (interfaceCursor == null)
                    interfaceCursor = resolveClass(256987752852682L);
                continue;
            }
            break;
        }

        // The message lists the owner, return type and name, followed by the comma-separated
        // parameter types.
        StringBuffer fail = new StringBuffer();
        fail.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameterCount; i++) {
            fail.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount)
                fail.append(", ");
        }
        fail.append(')');
        throw new RuntimeException(fail.toString());
    }

    // The first character of the name selects the kind of member access.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType callType, long encoded) {
        char kind = name.charAt(0);
        Field resolvedField = null;
        Method resolvedMethod = null;

        try {
            MethodHandle target;
            if (kind != 'G' && kind != '\u00db' && kind != 'x' && kind != '\u00d9') {
                resolvedMethod = resolveMethod(encoded);
                Class<?> methodOwner = resolvedMethod.getDeclaringClass();
                String methodName = resolvedMethod.getName();
                MethodType methodType = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
                if (kind == 's') {
                    target = lookup.findVirtual(methodOwner, methodName, methodType);
                } else if (kind == '\u00f5') {
                    target = lookup.findStatic(methodOwner, methodName, methodType);
                } else {
                    // findSpecial with the lookup class as caller binds without virtual dispatch,
                    // as a super call does, and needs private access to that class.
                    target = lookup.findSpecial(methodOwner, methodName, methodType, lookup.lookupClass());
                }
            } else {
                resolvedField = resolveField(encoded);
                Class<?> fieldOwner = resolvedField.getDeclaringClass();
                String fieldName = resolvedField.getName();
                Class<?> fieldType = resolvedField.getType();
                if (kind == 'G') {
                    target = lookup.findGetter(fieldOwner, fieldName, fieldType);
                } else if (kind == '\u00db') {
                    target = lookup.findSetter(fieldOwner, fieldName, fieldType);
                } else if (kind == 'x') {
                    target = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
                } else {
                    target = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
                }
            }
            // The call site type carries the key as its last long argument. Dropping a long at
            // that position makes the handle accept the key and ignore it; for a call type
            // (Object, long) this drops index 1.
            return MethodHandles.dropArguments(target, callType.parameterCount() - 1, long.class);
        }
        catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // Wraps any lookup failure with the exception class, the resolved member if there is
            // one, and the exception's text.
            sb.append(e.getClass().getName()).append(" : ").append(resolvedField != null ? resolvedField.toString() : resolvedMethod != null ? resolvedMethod.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site. It builds the real handle and installs it as the
     * site's target so later calls skip this path, then runs it once with the collected arguments.
     * The key must be the last argument and must be a Long.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = FloatLinkage.createHandle(lookup, site, name, type, (Long)args[args.length - 1]);
            // explicitCastArguments adapts the handle's exact member types to the site's declared
            // type, for example by unboxing or widening.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader turns the array back into positional arguments for this first invocation.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            // Rethrows any throwable unchanged, checked ones included, without wrapping it.
            throw FloatLinkage.rethrow(t);
        }
    }

    /**
     * Creates a mutable call site whose first target collects all call arguments into an array. It
     * routes them into invokeBootstrap with lookup, site, name and type prepended.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(FloatLinkage.invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, name, methodType), methodType));
            return site;
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), e);
        }
    }

    /**
     * The generic cast lets a checked throwable be thrown from a method without a throws clause.
     * Callers write throw rethrow(t) so the compiler sees control end there, although the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once through the bootstrap handle with an (int, long) to String site type, then
     * calls that site's target with both arguments. A linkage failure is cached in the cell and
     * rethrown on every later call.
     */
    private static String siteString(int foldCell, long encoded) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            Object site;
            try {
                site = LinkCell.site(FloatLinkage.bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", FloatLinkage.siteStringType()});
                cell = LinkCell.keep(0, site, null);
            } catch (LinkageError failure) {
                cell = LinkCell.keep(0, null, failure);
            }
        }

        try {
            // invokeExact needs argument and return types exactly as in siteStringType; the String
            // cast and the int and long arguments supply them.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(foldCell, encoded);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches either the looked-up bootstrap method handle or the error raised by that
     * lookup.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            MethodHandle handle;
            try {
                handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
                cell = LinkCell.keep(1, handle, null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures are converted into LinkageError subtypes so the cell can
                // store them.
                cell = LinkCell.keep(1, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkCell.keep(1, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType siteStringType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Cell 2 caches the handle used as the first target of each bootstrapped site; its type must
     * match invokeBootstrapType.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            MethodHandle handle;
            try {
                handle = MethodHandles.lookup().findStatic(FloatLinkage.class, "", invokeBootstrapType());
                cell = LinkCell.keep(2, handle, null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkCell.keep(2, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkCell.keep(2, null, failure);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. cells has one slot
     * for each of the three lazily linked items.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot. A thread that loses the race
         * gets the winner's cell back, so all callers see the same value or error.
         */
        static LinkCell keep(int foldCell, Object value, LinkageError error) {
            LinkCell cell = new LinkCell(value, error);
            cells.compareAndSet(foldCell, null, cell);
            return cells.get(foldCell);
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
         * Invokes a bootstrap method and checks that it returns a CallSite whose target type
         * equals args[2]. Errors pass through; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapHandle, Object ... args) {
            try {
                Object site = bootstrapHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Constant bootstrap: requires at least two parameters with a Lookup first, and casts the
         * result through identity on the type in args[2].
         */
        static Object constant(MethodHandle bootstrapHandle, Object ... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is; otherwise NoSuchMethod, NoSuchField and IllegalAccess map to their Error
         * forms and anything else to IncompatibleClassChangeError. The cause is the exception's
         * own cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as FloatLinkage.rethrow, for use inside this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
