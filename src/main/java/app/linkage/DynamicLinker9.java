/*
 * Resolves classes, fields and methods by reflection from encoded constant-pool entries, and links
 * MutableCallSite instances to method handles for them on first use. Each entry is found by a long
 * selector: decodeSlot turns its pool String into text in constantNames, and loadClass,
 * resolveField and resolveMethod parse that text and cache the resolved Class, Field or Method
 * back into constantPool. The bootstrap method gives each call site an initial target that routes
 * the call, as an Object[], to a static method whose signature matches linkAndInvoke; that method
 * builds the real handle via makeHandle, installs it and runs the call. Four instance accessors
 * are bound at construction from Strings returned by siteString0..3, which keep their call sites
 * and failures in the shared LinkCell.cells array. initConstants must run, from the static
 * initializer, before any selector is decoded.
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

public class DynamicLinker9 extends app.linkage.MemberBinding {

    /**
     * Instance initializers run after super(Items.DEFAULT) returns, in declaration order. Each key
     * String comes from its siteString method, whose call site is cached in the static
     * LinkCell.cells array, so only the first instance pays for linking.
     */
    private final app.linkage.MemberAccessor stringSiteA = bindStaticField(app.linkage.DynamicLinker9.siteString0(2484, 330248354763725L), BindMode.DEFAULT, Items.DEFAULT);

    private final app.linkage.MemberAccessor stringSiteB = bindStaticField(app.linkage.DynamicLinker9.siteString1(2485, 330248354763725L), BindMode.DEFAULT, Items.DEFAULT);

    private final app.linkage.MemberAccessor stringSiteC = bindStaticField(app.linkage.DynamicLinker9.siteString2(2486, 330248354763725L), BindMode.DEFAULT, Items.DEFAULT);

    private final app.linkage.MemberAccessor stringSiteD = bindStaticField(app.linkage.DynamicLinker9.siteString3(2487, 330248354763725L), BindMode.DEFAULT, Items.DEFAULT);

    /**
     * A slot holds either an encoded String or, once resolved, the Class, Field or Method that
     * loadClass, resolveField or resolveMethod cached there; the instanceof String checks tell the
     * two states apart.
     */
    private static final Object[] constantPool = new Object[5];

    /**
     * Decoded text for each constantPool slot, filled lazily by decodeSlot; a non-null entry means
     * that slot is never decoded again.
     */
    private static final String[] constantNames = new String[5];

    static {
        // Fills the pool before any static method can call decodeSlot, which reads these arrays.
        initConstants();
    }

    public DynamicLinker9() {
        // The stringSite fields above are initialized only after this super call returns.
        super(Items.DEFAULT);
    }

    public Object getFirst() {
        // Each getter reads through the accessor bound at construction, passing null as its
        // argument.
        return this.stringSiteA.getObject(null);
    }

    public Object getSecond() {
        return this.stringSiteB.getObject(null);
    }

    public Object getThird() {
        return this.stringSiteC.getObject(null);
    }

    public Object getFourth() {
        return this.stringSiteD.getObject(null);
    }

    // Decodes the encoded pool entry of the selector's slot into constantNames once.
    private static int decodeSlot(long selector) {
        int slot = (int) (selector >>> 46);
        // Already decoded: later calls reuse the text and do no XOR work.
        if (constantNames[slot] != null) {
            return slot;
        }
        Object codedEntry = constantPool[slot];
        // A slot already resolved to a Class, Field or Method, or preset like slot 1, needs no
        // decoding.
        if (!(codedEntry instanceof String)) {
            return slot;
        }
        int keyLength;
        int key;
        // Bits 42 to 47 give a value from 0 to 63 that picks the base key; the default branch
        // covers 63.
        switch ((int) (selector >>> 42 & 63)) {
            case 0:
                key = 35;
                break;
            case 1:
                key = 58;
                break;
            case 2:
                key = 47;
                break;
            case 3:
                key = 40;
                break;
            case 4:
                key = 34;
                break;
            case 5:
                key = 37;
                break;
            case 6:
                key = 39;
                break;
            case 7:
                key = 33;
                break;
            case 8:
                key = 59;
                break;
            case 9:
                key = 42;
                break;
            case 10:
                key = 10;
                break;
            case 11:
                key = 43;
                break;
            case 12:
                key = 14;
                break;
            case 13:
                key = 1;
                break;
            case 14:
                key = 6;
                break;
            case 15:
                key = 9;
                break;
            case 16:
                key = 32;
                break;
            case 17:
                key = 25;
                break;
            case 18:
                key = 38;
                break;
            case 19:
                key = 51;
                break;
            case 20:
                key = 53;
                break;
            case 21:
                key = 5;
                break;
            case 22:
                key = 11;
                break;
            case 23:
                key = 28;
                break;
            case 24:
                key = 15;
                break;
            case 25:
                key = 46;
                break;
            case 26:
                key = 24;
                break;
            case 27:
                key = 4;
                break;
            case 28:
                key = 63;
                break;
            case 29:
                key = 7;
                break;
            case 30:
                key = 16;
                break;
            case 31:
                key = 2;
                break;
            case 32:
                key = 12;
                break;
            case 33:
                key = 49;
                break;
            case 34:
                key = 26;
                break;
            case 35:
                key = 21;
                break;
            case 36:
                key = 36;
                break;
            case 37:
                key = 57;
                break;
            case 38:
                key = 30;
                break;
            case 39:
                key = 13;
                break;
            case 40:
                key = 22;
                break;
            case 41:
                key = 62;
                break;
            case 42:
                key = 60;
                break;
            case 43:
                key = 44;
                break;
            case 44:
                key = 52;
                break;
            case 45:
                key = 50;
                break;
            case 46:
                key = 31;
                break;
            case 47:
                key = 56;
                break;
            case 48:
                key = 48;
                break;
            case 49:
                key = 29;
                break;
            case 50:
                key = 61;
                break;
            case 51:
                key = 8;
                break;
            case 52:
                key = 19;
                break;
            case 53:
                key = 3;
                break;
            case 54:
                key = 20;
                break;
            case 55:
                key = 41;
                break;
            case 56:
                key = 18;
                break;
            case 57:
                key = 27;
                break;
            case 58:
                key = 45;
                break;
            case 59:
                key = 23;
                break;
            case 60:
                key = 55;
                break;
            case 61:
                key = 0;
                break;
            case 62:
                key = 54;
                break;
            default:
                key = 17;
        }
        int firstChar = key;
        int[] keys = new int[6];
        int i = 0;
        for (; i < 6; i++) {
            // Groups are read from most significant to least: i = 0 shifts by 35 bits, i = 5 by 0.
            // Each key is the group minus the base, taken modulo 128. A group of 10 with a base of
            // 20 gives -10, wrapped to 118, so every key lies in 0..127.
            keyLength = (int) (selector >>> 7 * (5 - i) & 127);
            keys[i] = keyLength - firstChar;
            if (keys[i] < 0) {
                keys[i] += 128;
            }
        }
        char[] chars = ((String) codedEntry).toCharArray();
        for (int n = 0; n < chars.length; n++) {
            // Keys are reused cyclically: character 6 uses keys[0] again.
            key = keys[(n % keys.length)];
            // The first zero key ends decoding, so that character and every later one keep their
            // stored values.
            if (key == 0) {
                break;
            }
            chars[n] = ((char) (chars[n] ^ key));
        }
        // A new String is built from the XORed copy, so the encoded entry in constantPool is left
        // unchanged for the instanceof checks of the resolvers.
        constantNames[slot] = new String(chars);
        return slot;
    }

    private static void initConstants() {
        // Slots 0, 2, 3 and 4 start as Strings and are decoded on demand. Slot 1 is preset to both
        // its Class and its name, so decodeSlot and loadClass return it at once.
        constantPool[0] = "";
        constantPool[1] = Integer.TYPE;
        constantNames[1] = "java/lang/Integer";
        constantPool[2] = "";
        constantPool[3] = "";
        constantPool[4] = "";
    }

    private static Class loadClass(long selector) {
        Object entry = null;
        // Decoding first guarantees that constantNames[slot] is filled whenever the pool entry is
        // still a String.
        int slot = decodeSlot(selector);
        entry = constantPool[slot];
        try {
            if (!(entry instanceof String)) {
                entry = (Class) entry;
            } else {
                // The decoded name is passed to Class.forName, and the loaded Class replaces the
                // String so later calls skip both decoding and loading.
                entry = Class.forName(constantNames[slot]);
                constantPool[slot] = entry;
            }
        } catch (Exception ex) {
            // Only the exception's text is kept; the original is not attached as a cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class) entry;
    }

    /**
     * Matches on the exact name and on identity of the declared type, so a field whose type is a
     * subtype or supertype is not found; returns null when nothing matches.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] declared = clazz.getDeclaredFields();
        for (Field candidate : declared) {
            if ((candidate.getName().equals(name)) && (candidate.getType() == type)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Searches the class itself, then each superinterface depth first, in getInterfaces order.
     * Superclasses are not visited here; resolveField walks them.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field found = findDeclaredField(clazz, name, type);
        if (found != null) {
            return found;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findField(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Entry format: owner class selector, field name and type selector, separated by '\b'.
    private static Field resolveField(long selector) {
        Object entry = null;
        int slot = decodeSlot(selector);
        entry = constantPool[slot];
        if (!(entry instanceof String)) {
            entry = (Field) entry;
        } else {
            String tuple = constantNames[slot];
            int tail = 0;
            int head = tuple.indexOf('\b');
            // Owner and type are loaded through loadClass, which decodes and caches their own pool
            // slots.
            Class owner = loadClass(Long.parseLong(tuple.substring(tail, head), 36));
            head++;
            tail = head;
            head = tuple.indexOf('\b', tail);
            String name = tuple.substring(tail, head);
            tail = ++head;
            Class type = loadClass(Long.parseLong(tuple.substring(tail), 36));
            Class clazz = owner;
            // Walks up from the owner, checking declared fields and then interfaces at each level;
            // the first hit is cached in the slot so the tuple is parsed only once.
            for (; ; ) {
                Field found = findDeclaredField(clazz, name, type);
                if (found != null) {
                    constantPool[slot] = found;
                    return found;
                }
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        found = findField(interfaces[i], name, type);
                        if (found != null) {
                            constantPool[slot] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the walk with a RuntimeException
                // naming owner, type and field.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                clazz = clazz.getSuperclass();
                // A null superclass, as for an interface owner, is replaced by the class from a
                // fixed selector so the walk can go on to the java.lang.Object check.
                if (clazz == null) {
                    clazz = loadClass(267005385760791L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Requires the same name, identical return type, the same arity and identical parameter types
     * in order; arity 0 matches only no-argument methods, and null is returned on no match.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int arity, Class[] parameters) {
        Method[] methods = clazz.getDeclaredMethods();
        for (Method candidate : methods) {
            if ((candidate.getName().equals(name)) && (candidate.getReturnType() == returnType)) {
                Class[] types = candidate.getParameterTypes();
                if (types.length == arity) {
                    boolean matched = true;
                    for (int i = 0; i < arity; i++) {
                        if (types[i] != parameters[i]) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Like findField: the class, then its superinterfaces depth first, with no superclass walk.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int arity, Class[] parameters) {
        Method found = findDeclaredMethod(clazz, name, returnType, arity, parameters);
        if (found != null) {
            return found;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = findMethod(interfaces[i], name, returnType, arity, parameters);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Entry format: owner class selector, method name, parameter type selectors and return type selector, separated by '\b'.
    private static Method resolveMethod(long selector) {
        Object entry = null;
        int slot = decodeSlot(selector);
        entry = constantPool[slot];
        if (!(entry instanceof String)) {
            entry = (Method) entry;
        } else {
            String tuple = constantNames[slot];
            int tail = 0;
            int head = tuple.indexOf('\b');
            Class owner = loadClass(Long.parseLong(tuple.substring(tail, head), 36));
            head++;
            tail = head;
            head = tuple.indexOf('\b', tail);
            String name = tuple.substring(tail, head);
            // Counts the separators from the one after the name onward, not counting the last. For
            // "o\bn\bp\br\b" the loop stops with segments = 2, so argCount = 1: one parameter p
            // and return type r.
            int segments = -1;
            int cursor = head;
            do {
                segments++;
                cursor++;
            } while ((cursor = tuple.indexOf('\b', cursor)) > -1);
            int argCount = segments - 1;
            Class[] argTypes = new Class[argCount];
            Class returnType = null;
            tail = ++head;
            for (int i = 0; i < segments; i++) {
                head = tuple.indexOf('\b', tail);
                // Each parsed class lands in returnType; the ones before the last are also stored
                // as parameters, so returnType ends as the final selector.
                returnType = loadClass(Long.parseLong(tuple.substring(tail, head), 36));
                if (i < argCount) {
                    argTypes[i] = returnType;
                }
                tail = ++head;
            }
            Class clazz = owner;
            // First pass: declared methods up the whole superclass chain, so a class method is
            // preferred over any interface method with the same signature.
            for (; ; ) {
                Method found = findDeclaredMethod(clazz, name, returnType, argCount, argTypes);
                if (found != null) {
                    constantPool[slot] = found;
                    return found;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    // A null superclass is replaced by the class from a fixed selector so the loop
                    // can still reach the java.lang.Object check and break.
                    clazz = loadClass(267005385760791L);
                    continue;
                }
            }
            clazz = owner;
            // Second pass: at each level of the chain, search that class's interfaces depth first
            // via findMethod.
            for (; ; ) {
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethod(interfaces[i], name, returnType, argCount, argTypes);
                        if (found != null) {
                            constantPool[slot] = found;
                            return found;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = loadClass(267005385760791L);
                }
            }
            // Both passes failed; the message lists owner, return type, name and parameter types,
            // comma separated.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < argCount; i++) {
                message.append(argTypes[i].getName());
                if (i + 1 < argCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) entry;
    }

    // The first character of the tag selects the kind of field or method handle.
    private static MethodHandle makeHandle(MethodHandles.Lookup lookupObject, MutableCallSite callsite, String tag, MethodType bootstrapType, long selector) {
        Object handle = null;
        char opCode = tag.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if ((opCode == 'K') || (opCode == '\u00c6') || (opCode == '\u00e3') || (opCode == '\u00cf')) {
                field = resolveField(selector);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (opCode == 'K') {
                    handle = lookupObject.findGetter(owner, name, fieldType);
                } else if (opCode == '\u00c6') {
                    handle = lookupObject.findSetter(owner, name, fieldType);
                } else if (opCode == '\u00e3') {
                    handle = lookupObject.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookupObject.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(selector);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                Class[] callTypes = method.getParameterTypes();
                Class returnType = method.getReturnType();
                // The lookup type is rebuilt from the resolved Method, so it matches the
                // declaration exactly rather than the call site's type.
                MethodType methodType = MethodType.methodType(returnType, callTypes);
                if (opCode == '\u00a4') {
                    handle = lookupObject.findVirtual(owner, name, methodType);
                } else if (opCode == 'L') {
                    handle = lookupObject.findStatic(owner, name, methodType);
                } else {
                    handle = lookupObject.findSpecial(owner, name, methodType, lookupObject.lookupClass());
                }
            }
            // Adds an ignored long parameter at the position of the call site's last parameter,
            // where callers pass the selector. A getter handle (Owner)T at a site of type
            // (Owner,long)T has parameterCount 2, so the long goes in at index 1.
            handle = MethodHandles.dropArguments((MethodHandle) handle, bootstrapType.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName());
            message.append(" : ");
            if (field != null) {
                message.append(field.toString());
            } else if (method != null) {
                message.append(method.toString());
            } else {
                message.append(" null ");
            }
            message.append(" : ");
            message.append(ex.toString());
            throw new RuntimeException(message.toString());
        }
        return (MethodHandle) handle;
    }

    // Links the call site on first use, then performs the original call.
    private static Object linkAndInvoke(MethodHandles.Lookup lookupObject, MutableCallSite callsite, String tag, MethodType bootstrapType, Object[] parameters) {
        try {
            // The selector is always the last argument, boxed into the array by the collector that
            // bootstrap installed.
            int selectorIndex = parameters.length - 1;
            long selector = ((Long) parameters[selectorIndex]).longValue();
            MethodHandle result = makeHandle(lookupObject, callsite, tag, bootstrapType, selector);
            // Installing the cast handle means later calls at this site go straight to the member
            // and skip this method. The target is set before the current call runs, so it stays
            // linked even if that call throws.
            callsite.setTarget(MethodHandles.explicitCastArguments(result, bootstrapType));
            // The current call uses the uncast handle, spreading the collected array back into
            // separate arguments, selector included.
            MethodHandle handle = result.asSpreader(Object[].class, parameters.length);
            return handle.invoke(parameters);
        } catch (Throwable undeclared$) {
            // Any Throwable, checked ones included, reaches the caller unwrapped through rethrow.
            throw rethrow(undeclared$);
        }
    }

    /**
     * The initial target takes invokeHandle's method, collects all call-site arguments into one
     * Object[] and binds the first four parameters to lookup, call site, tag and type. The cast
     * then adapts it to the site's exact type, so the first call reaches linkAndInvoke's
     * signature.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookupObject, String tag, MethodType methodType) {
        MutableCallSite callsite = new MutableCallSite(methodType);
        try {
            MethodHandle handle = invokeHandle();
            handle = handle.asCollector(Object[].class, methodType.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookupObject, callsite, tag, methodType});
            handle = MethodHandles.explicitCastArguments(handle, methodType);
            callsite.setTarget(handle);
        } catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append("");
            message.append(" : ");
            message.append(tag);
            message.append(" : ");
            message.append(methodType.toString());
            // Setup failures name the tag and site type, and keep the original exception as the
            // cause.
            throw new RuntimeException(message.toString(), ex);
        }
        return callsite;
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without declaring or wrapping it; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. The first call creates the call site through bootstrapHandle and stores it; a
     * LinkageError is stored instead and rethrown by get() on this and every later call.
     */
    private static String siteString0(int i, long l) {
        Object linker = app.linkage.DynamicLinker9.LinkCell.cells.get(0);
        if (linker == null) {
            try {
                Object instance = app.linkage.DynamicLinker9.LinkCell.site((MethodHandle) bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()});
                linker = app.linkage.DynamicLinker9.LinkCell.keep(0, instance, null);
            } catch (LinkageError error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) ((LinkCell) linker).get()).getTarget();
            // invokeExact needs the target type to be exactly (int,long)String, which
            // LinkCell.site checked against stringType when the call site was created.
            return (String) target.invokeExact(i, l);
        } catch (Throwable thrown) {
            throw app.linkage.DynamicLinker9.LinkCell.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the looked-up bootstrap handle, shared by all four siteString methods.
     * Reflective failures are turned into LinkageErrors by failure, so a failed lookup is cached
     * and rethrown the same way each time.
     */
    private static MethodHandle bootstrapHandle() {
        Object linker = app.linkage.DynamicLinker9.LinkCell.cells.get(1);
        if (linker == null) {
            try {
                Object instance = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
                linker = app.linkage.DynamicLinker9.LinkCell.keep(1, instance, null);
            } catch (ReflectiveOperationException error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(1, null, app.linkage.DynamicLinker9.LinkCell.failure(error));
            } catch (LinkageError error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) ((LinkCell) linker).get();
    }

    /**
     * Matches the standard invokedynamic bootstrap shape (Lookup, String, MethodType) returning
     * CallSite.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Shared by all four siteString methods; it must match their (int,long)String signature for
     * invokeExact to succeed.
     */
    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as siteString0, with cell 2.
     */
    private static String siteString1(int i, long l) {
        Object linker = app.linkage.DynamicLinker9.LinkCell.cells.get(2);
        if (linker == null) {
            try {
                Object instance = app.linkage.DynamicLinker9.LinkCell.site((MethodHandle) bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()});
                linker = app.linkage.DynamicLinker9.LinkCell.keep(2, instance, null);
            } catch (LinkageError error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(2, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) ((LinkCell) linker).get()).getTarget();
            return (String) target.invokeExact(i, l);
        } catch (Throwable thrown) {
            throw app.linkage.DynamicLinker9.LinkCell.pass(thrown);
        }
    }

    /**
     * Same as siteString0, with cell 3.
     */
    private static String siteString2(int i, long l) {
        Object linker = app.linkage.DynamicLinker9.LinkCell.cells.get(3);
        if (linker == null) {
            try {
                Object instance = app.linkage.DynamicLinker9.LinkCell.site((MethodHandle) bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()});
                linker = app.linkage.DynamicLinker9.LinkCell.keep(3, instance, null);
            } catch (LinkageError error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(3, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) ((LinkCell) linker).get()).getTarget();
            return (String) target.invokeExact(i, l);
        } catch (Throwable thrown) {
            throw app.linkage.DynamicLinker9.LinkCell.pass(thrown);
        }
    }

    /**
     * Same as siteString0, with cell 4.
     */
    private static String siteString3(int i, long l) {
        Object linker = app.linkage.DynamicLinker9.LinkCell.cells.get(4);
        if (linker == null) {
            try {
                Object instance = app.linkage.DynamicLinker9.LinkCell.site((MethodHandle) bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()});
                linker = app.linkage.DynamicLinker9.LinkCell.keep(4, instance, null);
            } catch (LinkageError error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(4, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) ((LinkCell) linker).get()).getTarget();
            return (String) target.invokeExact(i, l);
        } catch (Throwable thrown) {
            throw app.linkage.DynamicLinker9.LinkCell.pass(thrown);
        }
    }

    /**
     * Cell 5 caches a handle to a static method of this class whose type, from invokeType, matches
     * linkAndInvoke; bootstrap builds every initial call-site target from it.
     */
    private static MethodHandle invokeHandle() {
        Object linker = app.linkage.DynamicLinker9.LinkCell.cells.get(5);
        if (linker == null) {
            try {
                Object instance = MethodHandles.lookup().findStatic(DynamicLinker9.class, "", invokeType());
                linker = app.linkage.DynamicLinker9.LinkCell.keep(5, instance, null);
            } catch (ReflectiveOperationException error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(5, null, app.linkage.DynamicLinker9.LinkCell.failure(error));
            } catch (LinkageError error) {
                linker = app.linkage.DynamicLinker9.LinkCell.keep(5, null, error);
            }
        }
        return (MethodHandle) ((LinkCell) linker).get();
    }

    /**
     * The trailing Object[] is the parameter that asCollector in bootstrap spreads the call-site
     * arguments into.
     */
    private static MethodType invokeType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds a linked value or the LinkageError raised while linking it. Cells 0, 2, 3 and 4 hold
     * the string call sites, 1 the bootstrap handle and 5 the invoke handle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        LinkCell(Object callsite, LinkageError exception) {
            this.value = callsite;
            this.error = exception;
        }

        static LinkCell keep(int slot, Object callsite, LinkageError exception) {
            // Only the first thread to store wins; the others get that stored cell back, so all
            // callers see one value or one error per slot.
            cells.compareAndSet(slot, null, new LinkCell(callsite, exception));
            return (LinkCell) cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every access instead of retrying the link.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with args and requires a CallSite whose target type equals args[2],
         * the requested type. Errors pass through; any other Throwable becomes a
         * BootstrapMethodError, which as a LinkageError the callers can cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. Its result
         * goes through the identity handle of the class in args[2], which casts it to that type
         * and throws ClassCastException on a mismatch.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap
                        .invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError already wrapped as the cause is returned unchanged. Otherwise the
         * exception is mapped to IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for
         * any other kind, IncompatibleClassChangeError, with its inner cause, or itself if none,
         * as the cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError linkageError = null;
            if ((cause.getCause() instanceof LinkageError)) {
                return (LinkageError) cause.getCause();
            }
            linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if ((cause instanceof IllegalAccessException)) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if ((cause instanceof NoSuchMethodException)) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if ((cause instanceof NoSuchFieldException)) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow, used by the siteString methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
