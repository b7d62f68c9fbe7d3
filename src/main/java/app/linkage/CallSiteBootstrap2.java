/*
 * Lets each instance run an Invoker, built when its fields are initialised, with a boolean
 * argument, and links call sites lazily by reflection. bootstrap returns a MutableCallSite whose
 * first call goes through invokeHandle. bootstrapInvoke reads a packed long from the last argument
 * and resolves a Field or Method from it. It builds a method handle for that member and installs
 * it as the site's target. Names are decoded from the packed long by decodeString into names, and
 * the Class, Field or Method results are cached per index in resolved. resolveSite,
 * bootstrapHandle and invokeHandle each memoise their result or failure in a LinkCell slot,
 * numbered 0, 1 and 2.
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

public class CallSiteBootstrap2 extends MemberBinding {

    /**
     * Field initialisers run after the super constructor returns, so this call, and the
     * resolveSite call inside it, happens once per new instance, after MemberBinding's constructor
     * has finished.
     */
    private Invoker target = bindMethod(resolveSite(1797, 341955282274035L), false, void.class, boolean.class);

    /**
     * Each slot holds either an encoded String that is still waiting to be resolved, or the Class,
     * Field or Method it resolved to; after replacement the decoded text survives only in names.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * A non-null entry means the index is already decoded, so decodeString returns at once.
     */
    private static final String[] names = new String[5];

    static {
        // Must run before any decodeString or resolveClass call, because both index into the
        // arrays filled here.
        initStrings();
    }

    public CallSiteBootstrap2(){
        super(Items.CALL_SITE_BOOTSTRAP2);
    }

    private Object invokeTarget( boolean flag){
        // Invoker.invoke takes an Object array, so the boolean is boxed into a one-element array.
        Object[] args=new Object[1];
        args[0]=flag;
        return target.invoke(args);
    }

    static Object invokeOn(CallSiteBootstrap2 owner, boolean flag) {
            return owner.invokeTarget(flag);
    }

    // Decodes the entry selected by the top bits of value in place and returns its index.
    private static int decodeString(long value){
        // The top 18 bits give the slot; only values 0 to 4 fit the five-element arrays, and any
        // other value throws ArrayIndexOutOfBoundsException.
        int index=(int)(value>>>46);
        if (names[index]!=null)
            return index;
        Object item=resolved[index];
        // Non-String entries, such as the Class preset at index 1, skip decoding and only return
        // their index.
        if (item instanceof String){
            int k=0;
            // Bits 42 to 47 pick an offset k between 0 and 63 from this table.
            switch ((int)(value>>>42&63L)){
                case 0: k=0x19; break;
                case 1: k=0x0; break;
                case 2: k=0x39; break;
                case 3: k=0x23; break;
                case 4: k=0x3e; break;
                case 5: k=0x36; break;
                case 6: k=0x26; break;
                case 7: k=0xa; break;
                case 8: k=0x2c; break;
                case 9: k=0x2f; break;
                case 10: k=0x3f; break;
                case 11: k=0x17; break;
                case 12: k=0x9; break;
                case 13: k=0x1b; break;
                case 14: k=0x21; break;
                case 15: k=0x31; break;
                case 16: k=0x2e; break;
                case 17: k=0x1e; break;
                case 18: k=0x33; break;
                case 19: k=0x32; break;
                case 20: k=0x10; break;
                case 21: k=0xf; break;
                case 22: k=0x2; break;
                case 23: k=0x1a; break;
                case 24: k=0x3b; break;
                case 25: k=0x16; break;
                case 26: k=0x3d; break;
                case 27: k=0x6; break;
                case 28: k=0x35; break;
                case 29: k=0x29; break;
                case 30: k=0x5; break;
                case 31: k=0xd; break;
                case 32: k=0x7; break;
                case 33: k=0x1c; break;
                case 34: k=0x12; break;
                case 35: k=0x20; break;
                case 36: k=0xe; break;
                case 37: k=0x3; break;
                case 38: k=0x13; break;
                case 39: k=0x8; break;
                case 40: k=0xb; break;
                case 41: k=0x1d; break;
                case 42: k=0x24; break;
                case 43: k=0x3a; break;
                case 44: k=0x37; break;
                case 45: k=0x3c; break;
                case 46: k=0x22; break;
                case 47: k=0x1; break;
                case 48: k=0xc; break;
                case 49: k=0x1f; break;
                case 50: k=0x15; break;
                case 51: k=0x30; break;
                case 52: k=0x28; break;
                case 53: k=0x38; break;
                case 54: k=0x4; break;
                case 55: k=0x27; break;
                case 56: k=0x2b; break;
                case 57: k=0x34; break;
                case 58: k=0x25; break;
                case 59: k=0x2a; break;
                case 60: k=0x14; break;
                case 61: k=0x2d; break;
                case 62: k=0x18; break;
                default: k=0x11; break;
		};
                // Builds six key bytes from the low 42 bits, seven bits each; each group minus k,
                // wrapped modulo 128, becomes one byte. For example, a group of 5 with k 10 gives
                // -5, which becomes 123.
                byte[] table=new byte[6];
                for (int i=0;i<table.length;i++){
                    // When i is 0 the shift is 35, so bits 35 to 41 are read; when i is 5 it reads
                    // bits 0 to 6.
                    int v=(int)((value>>>(7*(5-i)))&127)-k;
                    if (v<0) v+=128;
                    table[i]=(byte)v;
                }
                char[] o=((String)item).toCharArray();
                for (int i=0;i<o.length;i++){
                    // The key repeats every six characters. A zero key byte ends the loop, so if
                    // table[2] is 0, only characters 0 and 1 are changed.
                    int v=table[i%table.length];
                    if (v==0) break;
                    else o[i]^=v;
                }
                // resolved still holds the encoded String here; callers use that to tell that the
                // entry is not yet resolved.
                names[index]=new String(o);
        }
        return index;
    }

    private static void initStrings(){
        // Index 1 is preset as a resolved Class with a name entry, so decodeString and
        // resolveClass return it without calling Class.forName.
        resolved[0]="";
        resolved[1]=Integer.TYPE;
        names[1]="java/lang/Integer";
        resolved[2]="";
        resolved[3]="";
        resolved[4]="";
    }

    private static Class resolveClass(long value) {
        // Loads the class once by its decoded name and caches it over the String. Any failure
        // becomes a RuntimeException that carries only the original exception's toString text.
        int index = decodeString(value);
        Object item = resolved[index];
        try {
            if (item instanceof String) {
                item =Class.forName(names[index]);
                resolved[index] = item;
            }
        } catch (Exception e){
            throw new RuntimeException(e.toString());
        }
        return (Class) item;
    }

    private static Field findField(Class root, String name, Class type) {
            // Looks only at fields declared on root, with exact name equality and identical type,
            // and returns null when none match; inherited fields need the hierarchy walk.
            Field[] fields=root.getDeclaredFields();
            for (Field field : fields) {
                if (field.getName().equals(name)
                        && field.getType() == type) {
                    return field;
                }
            }
        return null;
    }

    /**
     * Searches depth first through superinterfaces only, never superclasses, and returns the first
     * match found.
     */
    private static Field findFieldInHierarchy(Class root, String name, Class type) {
        Field field = findField(root, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = root.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long value) {
        int index = decodeString(value);
        Object item = resolved[index];
        if (item instanceof String) {
            // The decoded text has three parts split by char 8: a base-36 packed long for the
            // owner class, the field name, and a base-36 packed long for the type. For example,
            // "a1\bcount\bz9" gives the owner from parseLong("a1",36), the name "count" and the
            // type from "z9".
            String text = names[index];
            // Without a separator indexOf returns -1 and substring throws, so the text must
            // contain both separators.
            int pos = text.indexOf(8);
            Class owner = resolveClass(Long.parseLong(text.substring(0, pos), 36));
            pos += 1;
            int mark = text.indexOf(8, pos);
            String name = text.substring(pos, mark);
            mark += 1;
            Class type = resolveClass(Long.parseLong(text.substring(mark), 36));
            Class current = owner;
            // For each class in the chain the search checks its own fields first, then its
            // interfaces, then moves to the superclass; after java.lang.Object has been checked
            // with no match, it throws.
            while (true) {
                item = findField(current, name, type);
                if (item != null) {
                    resolved[index] = item;
                    break;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        item = findFieldInHierarchy(interfaces[i], name, type);
                        if (item != null) {
                            break;
                        }
                    }
                    if (item != null) {
                        resolved[index] = item;
                        break;
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives; the walk then goes on
                // from a class resolved from a fixed packed value.
                if (current == null) {
                    current = resolveClass(216670271615019L);
                }
            }
        }
        return (Field) item;
    }

    private static Method findMethod(Class root, String name, Class returnType, int paramCount, Class[] paramTypes) {
            // A match needs the same name, an identical return type, the same count and each
            // parameter type identical. The loop does not stop at the first mismatched parameter,
            // but the result is the same.
            Method[] methods=root.getDeclaredMethods();
            for (Method method : methods){
                if (method.getName().equals(name)
                        && method.getReturnType()==returnType){
                    Class[] params=method.getParameterTypes();
                    if (params.length==paramCount){
                        boolean match=true;
                        for (int i=0;i<paramCount;i++)
                            if (params[i]!=paramTypes[i])
                                match=false;
                        if (match)
                            return method;
                    }
                }
            }
        return null;
    }

    private static Method findMethodInHierarchy(Class root, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(root, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = root.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long value) {
        int index = decodeString(value);
        Object item = resolved[index];
        if (item instanceof String) {
            // Layout: owner, char 8, name, char 8, then one base-36 type segment per following
            // char 8, each ending with a separator; the last segment is the return type.
            String text = names[index];
            int pos = text.indexOf(8);
            Class owner = resolveClass(Long.parseLong(text.substring(0, pos), 36));
            pos += 1;
            int mark = text.indexOf(8, pos);
            String name = text.substring(pos, mark);
            int count = -1;
            // Counts the separators after the one that ends the name. For "O\bN\bA\bB\bR\b" this
            // gives count 3, so there are two parameters, A and B, and R is the return type.
            do {
                count += 1;
                mark += 1;
            } while ((mark = text.indexOf(8, mark)) > -1);
            // count must be at least 1; a text with no type segment after the name gives count 0,
            // and the array size -1 throws.
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            int start = pos + name.length() + 1;
            for (int i = 0; i < count; i += 1) {
                pos = text.indexOf(8, start);
                // Every segment passes through returnType, so only the last one stays as the
                // return type.
                returnType = resolveClass(Long.parseLong(text.substring(start, pos), 36));
                if (i < count - 1) {
                    paramTypes[i] = returnType;
                }
                start = pos + 1;
            }
            // The first pass checks declared methods up the superclass chain, so class methods win
            // over interface methods with the same signature.
            Class current = owner;
            while (true) {
                item = findMethod(current, name, returnType, count - 1, paramTypes);
                if (item != null) {
                    resolved[index] = item;
                    return (Method) item;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216670271615019L);
                    continue;
                }
            }
            // The second pass searches the interfaces of each class in the chain, depth first.
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i += 1) {
                        item = findMethodInHierarchy(interfaces[i], name, returnType, count - 1, paramTypes);
                        if (item != null) {
                            resolved[index] = item;
                            return (Method) item;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216670271615019L);
                }
            }
            // The message names the owner, return type, method name and parameter types, for the
            // case where both passes fail.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').
                    append(name).append('(');
            for (int i = 0; i < count - 1; i += 1) {
                buffer.append(paramTypes[i].getName());
                if (i + 1 < count - 1) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) item;
    }

    // The first character of the name selects the kind of field access or method invocation.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long value) {
        char kind = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            if (kind != 'Y' && kind != '\u00a2' && kind != 'F' && kind != '\u00c2') {
                method = resolveMethod(value);
                Class owner = method.getDeclaringClass();
                String name2 = method.getName();
                MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00f3') {
                    handle = lookup.findVirtual(owner, name2, type2);
                } else if (kind == '\u00ed') {
                    handle = lookup.findStatic(owner, name2, type2);
                } else {
                    handle = lookup.findSpecial(owner, name2, type2, lookup.lookupClass());
                }
            } else {
                field = resolveField(value);
                Class owner = field.getDeclaringClass();
                String name2 = field.getName();
                Class type2 = field.getType();
                if (kind == 'Y') {
                    handle = lookup.findGetter(owner, name2, type2);
                } else if (kind == '\u00a2') {
                    handle = lookup.findSetter(owner, name2, type2);
                } else if (kind == 'F') {
                    handle = lookup.findStaticGetter(owner, name2, type2);
                } else {
                    handle = lookup.findStaticSetter(owner, name2, type2);
                }
            }
            // The site's type ends with the packed long, which the member does not take, so an
            // ignored long is added at the last position. For example, a handle (Owner,String)int
            // for a site of three parameters becomes (Owner,String,long)int.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(e.getClass().getName());
            buffer.append(" : ");
            // The message reports whichever member was resolved before the failure, or " null " if
            // resolution itself failed.
            buffer.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            buffer.append(" : ");
            buffer.append(e.toString());
            throw new RuntimeException(buffer.toString());
        }

    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {

            // The last argument must be a boxed Long; any other type throws ClassCastException
            // during unboxing.
            MethodHandle handle = createHandle(lookup, site, name, type, (long) args[args.length - 1]);
            // Installing the target means later calls through this site skip this bootstrap path.
            // explicitCastArguments adapts the member's exact types to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));

            // Runs the new handle once for this first call, spreading the collected arguments; its
            // arity equals args.length because of the long added in createHandle.
            return handle.asSpreader(Object[].class, args.length).invoke(args);

        } catch (Throwable exc) {

            // Lets any Throwable, checked ones included, pass without being wrapped.
            throw rethrow(exc);

        }

    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {

        // The initial target must match type exactly, so the collector and the bound arguments
        // below are set up to give that shape.
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            // Collects every argument of the site, the trailing packed long included, into one
            // Object array.
            MethodHandle target = invokeHandle().asCollector(Object[].class, type.parameterCount());

            // Binds the lookup, the site, the name and the type as the first four arguments,
            // leaving only the collected array open.
            target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, type);

            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));

            return callSite;

        } catch (Exception exc) {
            StringBuilder buffer = new StringBuilder();

            buffer.append("");
            buffer.append(" : ");
            buffer.append(name);
            buffer.append(" : ");
            buffer.append(type.toString());

            throw new RuntimeException(buffer.toString(), exc);
        }

    }

    /**
     * The cast to T is unchecked and erased, so the throw passes any Throwable through unchanged;
     * the return type lets callers write throw rethrow(exc).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T {
        throw (T) exc;
    }

    private static String resolveSite(int mask, long value) {
        // Slot 0 caches a CallSite made once by the Strings bootstrap; a LinkageError raised while
        // linking is cached too, so each later call rethrows the same error through get.
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(
                        0, LinkCell.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", decodeType()
                        ), null
                );
            } catch (LinkageError e) {
                cell = LinkCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires exactly (int,long)String, which mask, value and the String cast
            // supply.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(mask, value);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the static bootstrap method on Strings. Reflective failures are turned
        // into linkage errors and stored, so lookup is attempted only once.
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(
                        1, MethodHandles.lookup().findStatic(
                                Strings.class, "bootstrap", bootstrapType()
                        ), null
                );
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The standard bootstrap shape: a Lookup, a name and a MethodType, returning a CallSite.
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class, String.class, MethodType.class
        );
    }

    private static MethodType decodeType() {
        // The type of the CallSite from resolveSite: an int mask and a long value in, a String
        // out.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle invokeHandle() {
        // Slot 2 caches the handle that bootstrap sets as each new site's first target; it must
        // have invokeType's signature.
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(
                        2, MethodHandles.lookup().findStatic(
                                CallSiteBootstrap2.class, "", invokeType()
                        ), null
                );
            } catch (ReflectiveOperationException e) {
                cell = LinkCell.keep(2, null, LinkCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkCell.keep(2, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        // Matches the arguments that bootstrap binds, four of them, followed by the collected
        // Object array.
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        );
    }

    /**
     * Holds either a value or a LinkageError, never both in the ways it is built here; cells has
     * one slot for each cached link.
     */
    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells
                = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int index, Object result, LinkageError error) {
            // compareAndSet keeps only the first cell stored. Racing threads all read the winner
            // back, so a late thread's result is discarded.
            cells.compareAndSet(index, null, new LinkCell(result, error));
            return cells.get(index);
        }

        Object get() {
            // The stored error is thrown again on each access, so a failed link keeps failing in
            // the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle recipe, Object... arguments) {
            try {
                // The result must be a CallSite whose target type equals arguments[2], the
                // requested MethodType; otherwise it fails with ClassCastException or
                // WrongMethodTypeException.
                Object result = recipe.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle recipe, Object... arguments) {
            try {
                // The recipe must take at least two parameters, the first being a Lookup, or a
                // BootstrapMethodError is thrown.
                if ((recipe.type().parameterCount() < 2)
                        || recipe.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the class in arguments[2]
                // checks that the value fits that type.
                return MethodHandles.identity((Class) arguments[2]).invoke(
                        recipe.invokeWithArguments(arguments)
                );
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException parent) {
            // A LinkageError cause is reused as it is; otherwise the error type is chosen from the
            // exception type, defaulting to IncompatibleClassChangeError.
            if (parent.getCause() instanceof LinkageError) {
                return (LinkageError) parent.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(parent.getMessage());
            if (parent instanceof IllegalAccessException) {
                e = new IllegalAccessError(parent.getMessage());
            }
            if (parent instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(parent.getMessage());
            }
            if (parent instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(parent.getMessage());
            }
            // The cause is set to the parent's own cause if there is one, otherwise to the parent
            // itself.
            e.initCause(parent.getCause() == null ? parent : parent.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The same unchecked-cast throw as rethrow, so resolveSite can rethrow without
            // wrapping.
            throw (T) t;
        }

    }

}
