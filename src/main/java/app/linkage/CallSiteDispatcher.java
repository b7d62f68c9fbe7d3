/*
 * Resolves reflective fields and methods from compact long keys and links them to call sites
 * through method handles. A key's top bits select a slot in the shared pool. decodeName turns that
 * slot's text into a descriptor and caches it in strings, and the resolved Class, Field or Method
 * then replaces the pool entry so later lookups skip the work. bootstrap installs a target that,
 * on a site's first call, builds the real handle in createHandle, retargets the site and invokes
 * it with that call's arguments. LinkageCell memoizes the handles and call site used for this,
 * including any LinkageError, so one failure is rethrown the same way on every later use.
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

public class CallSiteDispatcher
extends MemberBinding {
    /**
     * Instance field initializers run after the superclass constructor returns, so the super call
     * with Items.BINDING_KEY completes before bindField runs; resolveCallSite supplies the first
     * argument by invoking the linked call site with the int id and long key.
     */
    private final MemberAccessor callSite = this.bindField(CallSiteDispatcher.resolveCallSite(807, 301358902580260L), false, Items.ACCESSOR_KEY);
    /**
     * Slots start as text and are overwritten in place with the resolved Class, Field or Method,
     * so an entry's runtime type tells each reader whether resolution already happened. The length
     * of 5 bounds the index decodeName may extract: a key whose top bits read 5 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Object[] pool = new Object[5];
    /**
     * Decoded text per pool slot; a non-null entry makes decodeName return at once, and
     * resolveField, resolveMethod and loadClass read descriptors from here, not from pool.
     */
    private static final String[] strings = new String[5];

    static {
        // Static initializers run in textual order, so pool and strings are already allocated when
        // initConstants fills them, and every slot is set before any key lookup reads it.
        CallSiteDispatcher.initConstants();
    }

    public CallSiteDispatcher() {
        super(Items.BINDING_KEY);
    }

    /**
     * Pure delegation: the result for a given object is whatever the bound MemberAccessor returns,
     * decided outside this class.
     */
    public Object dispatch(Object object) {
        return this.callSite.getObject(object);
    }

    // Decodes the pooled string at the index held in the key's top bits and caches it.
    private static int decodeName(long key) {
        // The unsigned shift keeps only the top 18 bits, which must read 0 to 4 to name an
        // existing slot; for example, a key whose bits from 46 upward equal 2 selects slot 2.
        int index = (int)(key >>> 46);
        if (CallSiteDispatcher.strings[index] != null) {
            return index;
        }
        Object entry = CallSiteDispatcher.pool[index];
        // A non-String entry is already resolved, so there is no text to decode; callers then read
        // the pool entry directly and cast it.
        if (!(entry instanceof String)) {
            return index;
        }
        int base = 0;
        // Bits 42 through 47 give a 6-bit selector from 0 to 63; each value from 0 to 62 has its
        // own case setting the base offset, and 63 reaches the default.
        int selector = (int)(key >>> 42 & 0x3FL);
        switch (selector) {
            case 0: {
                base = 46;
                break;
            }
            case 1: {
                base = 20;
                break;
            }
            case 2: {
                base = 55;
                break;
            }
            case 3: {
                base = 10;
                break;
            }
            case 4: {
                base = 16;
                break;
            }
            case 5: {
                base = 8;
                break;
            }
            case 6: {
                base = 2;
                break;
            }
            case 7: {
                base = 50;
                break;
            }
            case 8: {
                base = 59;
                break;
            }
            case 9: {
                base = 26;
                break;
            }
            case 10: {
                base = 13;
                break;
            }
            case 11: {
                base = 15;
                break;
            }
            case 12: {
                base = 21;
                break;
            }
            case 13: {
                base = 63;
                break;
            }
            case 14: {
                base = 28;
                break;
            }
            case 15: {
                base = 36;
                break;
            }
            case 16: {
                base = 30;
                break;
            }
            case 17: {
                base = 25;
                break;
            }
            case 18: {
                base = 18;
                break;
            }
            case 19: {
                base = 54;
                break;
            }
            case 20: {
                base = 23;
                break;
            }
            case 21: {
                base = 48;
                break;
            }
            case 22: {
                base = 12;
                break;
            }
            case 23: {
                base = 57;
                break;
            }
            case 24: {
                base = 17;
                break;
            }
            case 25: {
                base = 5;
                break;
            }
            case 26: {
                base = 39;
                break;
            }
            case 27: {
                base = 4;
                break;
            }
            case 28: {
                base = 58;
                break;
            }
            case 29: {
                base = 40;
                break;
            }
            case 30: {
                base = 60;
                break;
            }
            case 31: {
                base = 38;
                break;
            }
            case 32: {
                base = 37;
                break;
            }
            case 33: {
                base = 7;
                break;
            }
            case 34: {
                base = 14;
                break;
            }
            case 35: {
                base = 9;
                break;
            }
            case 36: {
                base = 45;
                break;
            }
            case 37: {
                base = 33;
                break;
            }
            case 38: {
                base = 49;
                break;
            }
            case 39: {
                base = 24;
                break;
            }
            case 40: {
                base = 44;
                break;
            }
            case 41: {
                base = 62;
                break;
            }
            case 42: {
                base = 27;
                break;
            }
            case 43: {
                base = 52;
                break;
            }
            case 44: {
                base = 22;
                break;
            }
            case 45: {
                base = 42;
                break;
            }
            case 46: {
                base = 0;
                break;
            }
            case 47: {
                base = 31;
                break;
            }
            case 48: {
                base = 61;
                break;
            }
            case 49: {
                base = 41;
                break;
            }
            case 50: {
                base = 35;
                break;
            }
            case 51: {
                base = 29;
                break;
            }
            case 52: {
                base = 1;
                break;
            }
            case 53: {
                base = 32;
                break;
            }
            case 54: {
                base = 43;
                break;
            }
            case 55: {
                base = 3;
                break;
            }
            case 56: {
                base = 47;
                break;
            }
            case 57: {
                base = 53;
                break;
            }
            case 58: {
                base = 6;
                break;
            }
            case 59: {
                base = 19;
                break;
            }
            case 60: {
                base = 11;
                break;
            }
            case 61: {
                base = 56;
                break;
            }
            case 62: {
                base = 51;
                break;
            }
            default: {
                base = 34;
                break;
            }
        }
        int offset = base;
        // Six 7-bit groups are read from the low 42 bits, high group first: for i = 0 the shift is
        // 35 and for i = 5 it is 0. Each group has the offset subtracted and is wrapped into 0 to
        // 127; a group of 10 with an offset of 46 gives -36, stored as 92.
        int[] masks = new int[6];
        int i = 0;
        while (i < masks.length) {
            int mask = (int)(key >>> (5 - i) * 7 & 0x7FL) - offset;
            masks[i] = mask < 0 ? mask + 128 : mask;
            ++i;
        }
        char[] chars = ((String)entry).toCharArray();
        int j = 0;
        // Characters are XORed with the masks in turn, cycling every six characters; the first
        // zero mask ends the loop, so if masks[2] is 0 only characters 0 and 1 change and the rest
        // keep their pooled values.
        while (j < chars.length) {
            int mask = masks[j % masks.length];
            if (mask == 0) break;
            chars[j] = (char)(chars[j] ^ mask);
            ++j;
        }
        CallSiteDispatcher.strings[index] = new String(chars);
        return index;
    }

    /**
     * Slot 1 is preset as already resolved: pool holds the primitive int class and strings is
     * non-null, so decodeName returns at once for a slot-1 key and loadClass returns the primitive
     * without calling Class.forName.
     */
    private static void initConstants() {
        CallSiteDispatcher.pool[0] = "";
        CallSiteDispatcher.pool[1] = Integer.TYPE;
        CallSiteDispatcher.strings[1] = "java/lang/Integer";
        CallSiteDispatcher.pool[2] = "";
        CallSiteDispatcher.pool[3] = "";
        CallSiteDispatcher.pool[4] = "";
    }

    /**
     * The first call for a slot loads the named class and stores it over the pool text; later
     * calls find a Class and return it. A load failure becomes a RuntimeException carrying only
     * the original exception's toString text, with no cause attached.
     */
    private static Class loadClass(long key) {
        Class clazz = null;
        int index = CallSiteDispatcher.decodeName(key);
        Object entry = CallSiteDispatcher.pool[index];
        try {
            if (entry instanceof String) {
                // Class.forName with one argument uses this class's defining loader and
                // initializes the loaded class.
                CallSiteDispatcher.pool[index] = clazz = Class.forName(CallSiteDispatcher.strings[index]);
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        // If the slot already holds a Field or Method rather than a Class, this cast throws
        // ClassCastException.
        return (Class)entry;
    }

    /**
     * A field matches only on equal name and the identical Class object for its type, so a field
     * whose type is a subtype, or the wrapper instead of the primitive, is not accepted; returns
     * null when nothing matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;
        int i = 0;
        while (i < count) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
            ++i;
        }
        return null;
    }

    /**
     * Searches only the declared fields of the owner and then, depth-first in getInterfaces order,
     * its superinterfaces; superclasses are not walked here, since resolveField walks them itself.
     */
    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field field = CallSiteDispatcher.findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Field inherited = CallSiteDispatcher.findFieldRecursive(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
                ++i;
            }
        }
        return null;
    }

    // The descriptor holds the owner class id, the field name and the field type id, separated by '\b'.
    private static Field resolveField(long key) {
        int index = CallSiteDispatcher.decodeName(key);
        Object entry = CallSiteDispatcher.pool[index];
        if (entry instanceof String) {
            String descriptor = CallSiteDispatcher.strings[index];
            // The character code 8 is the '\b' separator. Class ids are base-36 longs, each fed
            // back through loadClass, so a descriptor refers to other pool slots; an id written
            // "a" parses to 10.
            int separator = descriptor.indexOf(8);
            Class owner = CallSiteDispatcher.loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            // The assignment inside the call moves separator to the second '\b', so the type id
            // below is read from the text after it.
            String name = descriptor.substring(separator + 1, separator = descriptor.indexOf(8, separator + 1));
            Class current = owner;
            Class type = CallSiteDispatcher.loadClass(Long.parseLong(descriptor.substring(separator + 1), 36));
            // For each class from the owner upward, the search checks its declared fields, then
            // its interfaces, then moves to the superclass until java.lang.Object has been
            // checked. The first match replaces the descriptor text in the pool, so a second call
            // for the same key returns the cached Field.
            do {
                Field field;
                Class[] interfaces;
                if ((field = CallSiteDispatcher.findDeclaredField(current, name, type)) != null) {
                    CallSiteDispatcher.pool[index] = field;
                    return field;
                }
                if ((interfaces = current.getInterfaces()) != null) {
                    int i = 0;
                    while (i < interfaces.length) {
                        Field inherited = CallSiteDispatcher.findFieldRecursive(interfaces[i], name, type);
                        if (inherited != null) {
                            CallSiteDispatcher.pool[index] = inherited;
                            return inherited;
                        }
                        ++i;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                // When getSuperclass returns null before Object is reached, as it does for an
                // interface or a primitive, the search continues from the class loaded for this
                // fixed key.
                current = CallSiteDispatcher.loadClass(220546859174526L);
            } while (true);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(stringBuffer.toString());
        }
        // Reached only when the slot was resolved earlier, so the entry already holds a Field.
        return (Field)entry;
    }

    /**
     * Overloads are told apart by exact return type and by parameter types compared position by
     * position with ==; parameterTypes must hold at least parameterCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;
        int i = 0;
        while (i < count) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                int matched;
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    matched = 0;
                    // matched stops at the first position that differs, so it equals
                    // parameterCount only when every type agrees; a method with no parameters
                    // matches at once.
                    while (matched < parameterCount) {
                        if (declaredTypes[matched] != parameterTypes[matched]) break;
                        ++matched;
                    }
                    if (matched == parameterCount) {
                        return method;
                    }
                }
            }
            ++i;
        }
        return null;
    }

    /**
     * Only interfaces are recursed into, depth-first, so this finds interface members, including
     * default and static ones, but not superclass methods.
     */
    private static Method findMethodRecursive(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = CallSiteDispatcher.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Method inherited = CallSiteDispatcher.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
                ++i;
            }
        }
        return null;
    }

    // The descriptor holds the owner class id, the method name, then the parameter type ids and the
    // return type id, each followed by '\b'.
    private static Method resolveMethod(long key) {
        Method method;
        Class[] interfaces;
        int index = CallSiteDispatcher.decodeName(key);
        Object entry = CallSiteDispatcher.pool[index];
        if (entry instanceof String) {
            String descriptor = CallSiteDispatcher.strings[index];
            int separator = descriptor.indexOf(8);
            Class owner = CallSiteDispatcher.loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            String name = descriptor.substring(separator + 1, separator = descriptor.indexOf(8, separator + 1));
            // typeCount counts the '\b' marks after the name. It starts at -1 because the first
            // pass of the loop runs before any search. For owner\bname\bP\bR\b the marks after P
            // and after R give typeCount 2, meaning one parameter and the return type.
            int typeCount = -1;
            int position = separator;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            Class returnType = null;
            // The last id is the return type, so parameters take typeCount - 1 slots; a descriptor
            // with no ids after the name gives typeCount 0 and a size of -1, which throws
            // NegativeArraySizeException.
            Class[] parameterTypes = new Class[typeCount - 1];
            int i = 0;
            position = separator + 1;
            while (i < typeCount) {
                separator = descriptor.indexOf(8, position);
                // returnType is reused for every id read; after the loop it holds the last one,
                // which is the return type, while earlier ids are copied into parameterTypes.
                returnType = CallSiteDispatcher.loadClass(Long.parseLong(descriptor.substring(position, separator), 36));
                if (i < typeCount - 1) {
                    parameterTypes[i] = returnType;
                }
                position = separator + 1;
                ++i;
            }
            Class current = owner;
            // The first pass checks only methods declared by the owner and its superclasses, so a
            // method found on the class chain is chosen over an interface method with the same
            // signature.
            do {
                if ((method = CallSiteDispatcher.findDeclaredMethod(current, name, returnType, typeCount - 1, parameterTypes)) != null) {
                    CallSiteDispatcher.pool[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = CallSiteDispatcher.loadClass(220546859174526L);
                continue;
            } while (true);
            // The second pass restarts from the owner and checks each class's interfaces, still
            // walking upward until Object.
            current = owner;
            do {
                if ((interfaces = current.getInterfaces()) != null) {
                    int j = 0;
                    while (j < interfaces.length) {
                        method = CallSiteDispatcher.findMethodRecursive(interfaces[j], name, returnType, typeCount - 1, parameterTypes);
                        if (method != null) {
                            CallSiteDispatcher.pool[index] = method;
                            return method;
                        }
                        ++j;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = CallSiteDispatcher.loadClass(220546859174526L);
            } while (true);
            StringBuffer stringBuffer = new StringBuffer();
            // Reports the owner, return type, name and parameter list so a failed lookup shows the
            // exact signature that was searched.
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            position = 0;
            while (position < typeCount - 1) {
                stringBuffer.append(parameterTypes[position].getName());
                if (++position < typeCount - 1) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        // Reached only for a slot resolved earlier, which already holds a Method.
        return (Method)entry;
    }

    // The first character of the site name selects the kind of field or method handle to create.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String siteName, MethodType methodType, long key) {
        // charAt runs before the try block, so an empty site name throws
        // StringIndexOutOfBoundsException uncaught. Field kinds need a key naming a field
        // descriptor and method kinds one naming a method descriptor, otherwise the cast in
        // resolveField or resolveMethod fails.
        char kind = siteName.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle methodHandle = null;
        try {
            if (kind == 'M' || kind == '\u00e9' || kind == '\u00fa' || kind == '\u00ee') {
                field = CallSiteDispatcher.resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class type = field.getType();
                switch (kind) {
                    case 'M': {
                        methodHandle = lookup.findStaticGetter(owner, memberName, type);
                        break;
                    }
                    case '\u00e9': {
                        methodHandle = lookup.findGetter(owner, memberName, type);
                        break;
                    }
                    case '\u00fa': {
                        methodHandle = lookup.findSetter(owner, memberName, type);
                        break;
                    }
                    case '\u00ee': {
                        methodHandle = lookup.findStaticSetter(owner, memberName, type);
                        break;
                    }
                }
            } else {
                method = CallSiteDispatcher.resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                // The handle type is rebuilt from the resolved method's own return and parameter
                // types, since findStatic, findVirtual and findSpecial need an exact match.
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                switch (kind) {
                    case 'J': {
                        methodHandle = lookup.findStatic(owner, memberName, handleType);
                        break;
                    }
                    case '\u00f9': {
                        methodHandle = lookup.findVirtual(owner, memberName, handleType);
                        break;
                    }
                    default: {
                        methodHandle = lookup.findSpecial(owner, memberName, handleType, lookup.lookupClass());
                    }
                }
            }
            // The call site type carries one trailing long, the key, beyond the member's own
            // parameters. dropArguments adds an ignored long there so the handle accepts the
            // site's full argument list: for a site (Object,long)Object and a getter
            // (Object)Object, the count is 2 and the long is dropped at index 1.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            // The message names the field or method when resolution got that far, and " null "
            // when neither was resolved.
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method == null ? " null " : method.toString())).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Runs on a site's first call with every argument collected into arguments, the last being the
     * boxed Long key. After the site is retargeted, later calls go straight to the member handle
     * and skip this method.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String siteName, MethodType methodType, Object[] arguments) {
        try {
            MethodHandle methodHandle = CallSiteDispatcher.createHandle(lookup, mutableCallSite, siteName, methodType, (Long)arguments[arguments.length - 1]);
            // explicitCastArguments adapts boxing, unboxing and reference casts between the member
            // handle's type and the site's exact type, which setTarget requires to match.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // The spreader spreads all collected arguments, key included, so this first call runs
            // the member once and returns its result to the waiting caller.
            Object result = (Object)methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
            return result;
        }
        catch (Throwable throwable) {
            // Passes the throwable on unchanged, so checked exceptions from the member reach the
            // caller unwrapped.
            throw CallSiteDispatcher.rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The leading four arguments of bootstrapInvoke are bound here, and the collector
            // gathers all of the site's own arguments into one Object[], so the first call of each
            // site ends in bootstrapInvoke.
            MethodHandle target = MethodHandles.insertArguments(CallSiteDispatcher.invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, siteName, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
        }
        catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append("").append(" : ").append(siteName).append(" : ").append(methodType.toString());
            throw new RuntimeException(message.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * At each call T is inferred as RuntimeException, so a checked throwable leaves without a
     * throws clause; the declared return type lets callers write throw rethrow(t) as a statement
     * that ends the block.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String resolveCallSite(int id, long key) {
        // Cell 0 memoizes the call site made by the bootstrap handle for type (int,long)String;
        // invokeExact below needs exactly an int, a long and a String result, which the argument
        // types and the cast provide.
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(CallSiteDispatcher.lookupBootstrap(), MethodHandles.lookup(), "", CallSiteDispatcher.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                // The error is stored, not retried, so every later call rethrows the same
                // LinkageError.
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle lookupBootstrap() {
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                Class clazz = CallSiteDispatcher.class;
                // Cell 1 holds a handle to the static bootstrap method of Strings with the
                // standard bootstrap signature from bootstrapType.
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", CallSiteDispatcher.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // failure maps the reflective exception to the matching LinkageError, which is
                // then memoized like any other linkage failure.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell linkageCell = (LinkageCell)LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                Class clazz = CallSiteDispatcher.class;
                // Cell 2 holds a handle to a static method of this class with the signature from
                // invokeBootstrapType, memoized the same way as cells 0 and 1.
                linkageCell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(clazz, "", CallSiteDispatcher.invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(2, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType invokeBootstrapType() {
        // Matches bootstrapInvoke's parameters in order; new Object[0].getClass() yields the
        // Object[] class for the collected arguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, new Object[0].getClass());
    }

    private static final class LinkageCell {
        /**
         * Holds one cell per memoized item: index 0 for the call site, 1 for the bootstrap handle
         * and 2 for the first-call handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot; a thread that loses the race drops
         * its own cell and returns the winner's, so all threads see one value or one error.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            LinkageCell linkageCell = new LinkageCell(value, error);
            cells.compareAndSet(cell, null, linkageCell);
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each access, so a failed link fails the same way
            // every time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks the bootstrap result the way linkage does: it must be a CallSite whose target
         * type equals arguments[2], the requested type. Errors pass through unchanged and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                // The handle must take at least two parameters with a Lookup first; the identity
                // handle on the class in arguments[2] then casts the bootstrap result to that
                // class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError already carried as the cause is returned as it is; otherwise the
            // default is IncompatibleClassChangeError, replaced by the error type that matches the
            // exception's type.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is set to the exception's own cause when it has one, otherwise to the
            // exception itself, so the reflective failure stays visible in the chain.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Like rethrow, this rethrows the throwable without wrapping; resolveCallSite uses it so
         * errors from invokeExact keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
