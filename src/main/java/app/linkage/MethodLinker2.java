/*
 * Binds an instance's boolean read and write operations to members found at run time through
 * method handles, using small static tables that turn numeric keys into classes, fields and
 * methods. The top bits of each key pick a table slot. decode turns that slot's stored string into
 * text once, and resolveClass25, resolveField33 and resolveMethod33 parse the text and cache the
 * resolved Class, Field or Method back in the same slot. bootstrap builds a MutableCallSite whose
 * first call runs bootstrapInvoke3, which builds the real handle with createHandle4, relinks the
 * site and runs it. Linkage caches each lazily linked handle or call site, or its error, in a
 * fixed cell, so every later call reuses the first outcome.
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

public class MethodLinker2 extends MemberBinding {
    /**
     * The name string comes from getterNameSite, whose call site is linked on its first use.
     * bindMethod then receives that name, a false flag and boolean.class.
     */
    private final Invoker flagGetter = bindMethod(getterNameSite(2077, 346593982435702L), false,
            boolean.class);
    /**
     * Built the same way as flagGetter, but through setterNameSite, which uses its own Linkage
     * cell, and with void.class and boolean.class.
     */
    private final Invoker flagSetter = bindMethod(setterNameSite(2078, 346593982435702L), false, void.class,
            boolean.class);
    // Resolved classes, fields and methods, or still encoded strings
    private static final Object[] resolved = new Object[5];
    // Decoded text of the encoded entries
    private static final String[] decoded = new String[5];

    static {
        // Must run before any decode or resolve call, because those read resolved and decoded.
        // Running it in the static initializer guarantees the tables are filled before the first
        // instance field initializer calls bindMethod.
        initTables();
    }

    public MethodLinker2() {
        super(BindingTargets.flagOwner);
    }

    public boolean getFlag(Object arg) {
        // Passes an empty argument array, so the only input is the target object.
        return flagGetter.invokeBoolean(arg, new Object[0]);
    }

    public void setFlag(Object arg, boolean pflag) {
        // pflag is autoboxed to a Boolean inside a one-element argument array.
        flagSetter.invoke(arg, new Object[]{pflag});
    }

    /**
     * decode yields the slot. A slot still holding a String is loaded with Class.forName on its
     * decoded text and replaced by the Class, so each slot is loaded at most once. Example: a key
     * whose bits from 46 up equal 1 hits slot 1. initTables already stored int.class there, so the
     * method returns int.class without calling forName. A failure is rethrown as a
     * RuntimeException that carries only the original exception's text.
     */
    private static Class resolveClass25(long c) {
        Class clt = null;
        final int p = decode(c);
        final Object tmp = resolved[p];
        try {
            if (tmp instanceof String) {
                clt = Class.forName(decoded[p]);
                resolved[p] = clt;
                return clt;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clt = (Class) tmp;
        return clt;
    }

    /**
     * Scans only this class's own declared fields, of any access. Both the name and the exact
     * type, compared by identity, must match. The first match wins, and null means none.
     */
    private static Field findDeclaredField18(Class clt, String name, Class type) {
        for (Field f : clt.getDeclaredFields())
            if (f.getName().equals(name) && f.getType() == type)
                return f;
        return null;
    }

    /**
     * Checks the class's own fields first, then each superinterface depth-first in declaration
     * order, recursing through their superinterfaces.
     */
    private static Field findField28(Class clt, String name, Class type) {
        Field f = findDeclaredField18(clt, name, type);
        if (f != null) return f;
        Class[] ets = clt.getInterfaces();
        if (ets != null)
            for (int i = 0; i < ets.length; i++)
                if ((f = findField28(ets[i], name, type)) != null)
                    return f;
        return null;
    }

    /**
     * The decoded text has three parts separated by '\b': the owner's class key in base 36, the
     * field name, and the field type's class key in base 36, which runs to the end of the text.
     * Example: "a\bcount\bb" gives owner key 10, name "count" and type key 11. Each key is
     * resolved through resolveClass25.
     */
    private static Field resolveField33(final long c) {
        final int p = decode(c);
        final Object tmp = resolved[p];
        if (tmp instanceof String) {
            String v = decoded[p];
            int s0 = v.indexOf('\b');
            Class clt = resolveClass25(Long.parseLong(v.substring(0, s0), 36));
            int s1 = v.indexOf('\b', s0 + 1);
            String name = v.substring(s0 + 1, s1);
            Class t = resolveClass25(Long.parseLong(v.substring(s1 + 1), 36));
            Field f;
            Class[] ets;
            Class mclt = clt;
            // For each class in the chain this checks its declared fields, then its interfaces,
            // then moves to its superclass. Fields declared lower in the chain therefore win.
            while (true) {
                if ((f = findDeclaredField18(mclt, name, t)) != null) {
                    resolved[p] = f;
                    return f;
                }
                ets = mclt.getInterfaces();
                if (ets != null)
                    for (int i = 0; i < ets.length; i++)
                        if ((f = findField28(ets[i], name, t)) != null) {
                            resolved[p] = f;
                            return f;
                        }
                // The walk stops after the class named java.lang.Object has been searched, so a
                // name that is found nowhere ends at the exception below.
                if (mclt.getName().equals("java.lang.Object")) break;
                // When getSuperclass returns null, as it does for interfaces and primitive types,
                // the walk continues from the class resolved by this fixed key.
                if ((mclt = mclt.getSuperclass()) == null) mclt = resolveClass25(216735186632992L);
            }
            throw new RuntimeException(new StringBuffer()
                    .append("NoSuchFieldException in ")
                    .append(clt.getName())
                    .append(' ')
                    .append(t.getName())
                    .append(' ')
                    .append(name).toString());
        }
        // An already resolved slot is returned directly. The cast fails if the slot holds a Class
        // or Method instead.
        return (Field) tmp;
    }

    /**
     * Matches the name, the exact return type and the parameter count n, then compares the first n
     * entries of param by identity. The labeled continue moves on to the next declared method at
     * the first mismatched parameter.
     */
    private static Method findDeclaredMethod18(Class clt, String name, Class re, int n, Class[] param) {
        Class[] types;
        search_loop:
        for (Method m : clt.getDeclaredMethods())
            if (m.getName().equals(name) && m.getReturnType() == re)
                if ((types = m.getParameterTypes()).length == n) {
                    for (int i = 0; i < n; i++)
                        if (types[i] != param[i]) continue search_loop;
                    return m;
                }
        return null;
    }

    /**
     * Searches in the same order as findField28: declared methods first, then superinterfaces
     * depth-first.
     */
    private static Method findMethod28(Class clt, String name, Class re, int n, Class[] param) {
        Method m = findDeclaredMethod18(clt, name, re, n, param);
        if (m != null) return m;
        Class[] ets = clt.getInterfaces();
        if (ets != null)
            for (int i = 0; i < ets.length; i++)
                if ((m = findMethod28(ets[i], name, re, n, param)) != null)
                    return m;
        return null;
    }

    /**
     * The decoded text is the owner's class key, the name, and then one or more type keys, each
     * followed by '\b', with the last type key being the return type. All keys are in base 36.
     */
    private static Method resolveMethod33(long c) {
        Class t = null, clt;
        Method m;
        int p = decode(c);
        Object tmp = resolved[p];
        if (tmp instanceof String) {
            String v = decoded[p];
            int s0 = v.indexOf('\b');
            Class clz = resolveClass25(Long.parseLong(v.substring(0, s0), 36));
            int s1 = v.indexOf('\b', s0 + 1);
            String name = v.substring(s0 + 1, s1);
            // Count the type entries after the name; the last one is the return type
            int tn = -1;
            // Counts the '\b' characters from s1 on. Example: "k\bname\bA\bB\bR\b" has four, so tn
            // ends at 3 and is reduced to 2 below, giving parameters A and B and the return type
            // R.
            int j = s1;
            do {
                tn++;
                j++;
            } while ((j = v.indexOf('\b', j)) > -1);
            Class[] param = new Class[tn -= 1];
            int s, e;
            s = s1 + 1;
            // Reads tn+1 type keys. The first tn fill param, and t is left holding the last one,
            // the return type. Every entry needs a trailing '\b', or indexOf returns -1 and
            // substring throws.
            for (int i = 0; i < tn + 1; i++, s = e + 1) {
                e = v.indexOf('\b', s);
                t = resolveClass25(Long.parseLong(v.substring(s, e), 36));
                if (i < tn) param[i] = t;
            }
            // The first pass walks only the class chain. A method declared on a class or
            // superclass therefore wins over any interface method with the same signature.
            clt = clz;
            while (true) {
                if ((m = findDeclaredMethod18(clt, name, t, tn, param)) != null) {
                    resolved[p] = m;
                    return m;
                }
                if (clt.getName().equals("java.lang.Object")) break;
                // A null superclass is replaced by the class behind this fixed key, as in
                // resolveField33, and the walk continues there.
                if ((clt = clt.getSuperclass()) == null) {
                    clt = resolveClass25(216735186632992L);
                    continue;
                }
            }
            // The second pass restarts at the owner and searches the interfaces of each class up
            // the chain, depth-first through findMethod28.
            clt = clz;
            while (true) {
                Class[] ets;
                if ((ets = clt.getInterfaces()) != null) {
                    for (int i = 0; i < ets.length; i++)
                        if ((m = findMethod28(ets[i], name, t, tn, param)) != null) {
                            resolved[p] = m;
                            return m;
                        }
                }
                if (clt.getName().equals("java.lang.Object")) break;
                if ((clt = clt.getSuperclass()) == null) clt = resolveClass25(216735186632992L);
            }
            // The message lists the owner, the return type, the name and the parameter type names
            // in order.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ")
                    .append(clz.getName())
                    .append(' ')
                    .append(t.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            for (int i = 0; i < param.length; i++) {
                sb.append(param[i].getName());
                if (i + 1 < param.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            m = (Method) tmp;
        }
        return m;
    }

    private static MethodHandle createHandle4(final MethodHandles.Lookup caller, MutableCallSite site, String name,
                                              MethodType type, long c) {
        final char kind = name.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh;
            Class mclt;
            String memberName;
            MethodType mt;
            switch (kind) {
                case 'C':
                case 's':
                case 'm':
                case 'O':
                    f = resolveField33(c);
                    mclt = f.getDeclaringClass();
                    memberName = f.getName();
                    Class t = f.getType();
                    switch (kind) {
                        case 'C':
                            mh = caller.findGetter(mclt, memberName, t);
                            break;
                        case 'O':
                            mh = caller.findSetter(mclt, memberName, t);
                            break;
                        case 's':
                            mh = caller.findStaticGetter(mclt, memberName, t);
                            break;
                        default:
                            mh = caller.findStaticSetter(mclt, memberName, t);
                            break;
                    }
                    break;
                case '\u00d2':
                    m = resolveMethod33(c);
                    mclt = m.getDeclaringClass();
                    memberName = m.getName();
                    mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    mh = caller.findVirtual(mclt, memberName, mt);
                    break;
                case '\u00e4':
                    m = resolveMethod33(c);
                    mclt = m.getDeclaringClass();
                    memberName = m.getName();
                    mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    mh = caller.findStatic(mclt, memberName, mt);
                    break;
                default:
                    m = resolveMethod33(c);
                    mclt = m.getDeclaringClass();
                    memberName = m.getName();
                    mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                    mh = caller.findSpecial(mclt, memberName, mt, caller.lookupClass());
            }
            // The call-site type ends with the long key, which the member does not take.
            // dropArguments adds an ignored long parameter at that last position. Example: for a
            // site of type (Object,long)Object, an instance getter of type (Object)boolean gains a
            // long at index 1.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message carries the exception class, whichever Field or Method had been resolved
            // (or " null " when neither was), and the exception text.
            throw new RuntimeException(new StringBuilder()
                    .append(e.getClass().getName())
                    .append(" : ")
                    .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
                    .append(" : ")
                    .append(e.toString()).toString());
        }
    }

    /**
     * Holds the outcome of one lazy link step, either a value or a LinkageError. Each of the four
     * cells is owned by one method: 0 by getterNameSite, 1 by bootstrapHandle, 2 by setterNameSite
     * and 3 by invokeBootstrapHandle.
     */
    private final static class Linkage {
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet installs an outcome only into an empty cell. When threads race, the
            // first stored outcome wins and each caller gets that one back from cells.get.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // The stored error is rethrown on every call, so a link that failed once keeps failing
            // the same way.
            if (error != null) throw error;
            return value;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked ones included, be thrown without
         * declaring it. The method never returns, and its return type lets callers write "throw
         * pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise each later check
         * overrides the earlier default, so the most specific match wins, with
         * IncompatibleClassChangeError when none applies. The new error's cause is e's cause, or e
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError failure;
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            failure.initCause(e.getCause() != null ? e.getCause() : e);
            return failure;
        }

        /**
         * Runs the bootstrap handle with args and requires a CallSite whose target type equals
         * args[2], the requested MethodType. An Error passes through unchanged, and any other
         * Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            Object value;
            try {
                if (!((value = boot.invokeWithArguments(args)) instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return value;
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. The result is
         * passed through an identity handle of the class in args[2], which applies that type's
         * cast.
         */
        static Object constant(MethodHandle boot, Object... args) {
            Object value;
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle get = MethodHandles.identity((Class<?>) args[2]);
                value = get.invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return value;
        }
    }

    /**
     * The site starts with a generic target: invokeBootstrapHandle with caller, site, name and
     * type bound in front, and every call argument collected into an Object[].
     * explicitCastArguments adapts its Object return and parameters to the site type, so the first
     * call through the site runs bootstrapInvoke3.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle mh = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder()
                    .append("")
                    .append(" : ")
                    .append(name)
                    .append(" : ")
                    .append(type.toString()).toString(), e);
        }
        return site;
    }

    /**
     * The last element of cargs is the boxed Long key. Once setTarget has run, later calls through
     * the site go straight to the member handle, and only this first call pays for resolution.
     */
    private static Object bootstrapInvoke3(MethodHandles.Lookup caller, MutableCallSite site, String name,
                                           MethodType type, Object[] cargs) {
        try {
            // The last argument carries the encoded key of the member to bind.
            MethodHandle mh = createHandle4(caller, site, name, type, ((Long) cargs[cargs.length - 1]));
            // Re-bind call site to new method handle.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // Invoke the new handle; it ignores the trailing key argument.
            return mh.asSpreader(Object[].class, cargs.length).invoke(cargs);
        } catch (Throwable t) {
            // Rethrows the failure unchanged, checked exceptions included, instead of wrapping it.
            throw rethrow(t);
        }
    }

    /**
     * Same unchecked-throw approach as Linkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
        throw (T) value;
    }

    /**
     * Links a call site once, in cell 0, through the bootstrap in bootstrapHandle with type
     * (int,long)String. A LinkageError is cached so that later calls fail the same way.
     */
    private static String getterNameSite(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    siteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
        try {
            // invokeExact needs the call's static type to be exactly (int,long)String, which the
            // int and long arguments and the String cast supply. Linkage.site has already checked
            // that the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method on Strings once and caches the handle or its failure in
     * cell 1. ReflectiveOperationException is converted to the matching LinkageError by
     * Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException failure) {
            linked = Linkage.keep(1, null, Linkage.failure(failure));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same steps as getterNameSite, but it uses cell 2 and so owns a separate call site.
     */
    private static String setterNameSite(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    siteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Decodes the table entry selected by the key once and returns its index.
    private static int decode(long c) {
        // The bits from 46 up select the slot, so with five slots only values 0 to 4 are valid. A
        // slot already decoded, or no longer holding a String, is returned at once.
        final int p = (int) (c >>> 46);
        if (decoded[p] != null) return p;
        Object tmp = resolved[p];
        if (!(tmp instanceof String)) return p;
        final int v;
        // The six bits 42 to 47 choose the offset v that is subtracted from each key group.
        switch ((int) (c >>> 42) & 63) {
            case 0:
                v = 20;
                break;
            case 1:
                v = 63;
                break;
            case 2:
                v = 58;
                break;
            case 3:
                v = 9;
                break;
            case 4:
                v = 0;
                break;
            case 5:
                v = 10;
                break;
            case 6:
                v = 42;
                break;
            case 7:
                v = 8;
                break;
            case 8:
                v = 53;
                break;
            case 9:
                v = 22;
                break;
            case 10:
                v = 48;
                break;
            case 11:
                v = 43;
                break;
            case 12:
                v = 15;
                break;
            case 13:
                v = 52;
                break;
            case 14:
                v = 60;
                break;
            case 15:
                v = 45;
                break;
            case 16:
                v = 28;
                break;
            case 17:
                v = 16;
                break;
            case 18:
                v = 57;
                break;
            case 19:
                v = 56;
                break;
            case 20:
                v = 24;
                break;
            case 21:
                v = 14;
                break;
            case 22:
                v = 7;
                break;
            case 23:
                v = 12;
                break;
            case 24:
                v = 46;
                break;
            case 25:
                v = 44;
                break;
            case 26:
                v = 54;
                break;
            case 27:
                v = 26;
                break;
            case 28:
                v = 1;
                break;
            case 29:
                v = 61;
                break;
            case 30:
                v = 11;
                break;
            case 31:
                v = 49;
                break;
            case 32:
                v = 30;
                break;
            case 33:
                v = 62;
                break;
            case 34:
                v = 50;
                break;
            case 35:
                v = 3;
                break;
            case 36:
                v = 55;
                break;
            case 37:
                v = 29;
                break;
            case 38:
                v = 38;
                break;
            case 39:
                v = 40;
                break;
            case 40:
                v = 36;
                break;
            case 41:
                v = 13;
                break;
            case 42:
                v = 39;
                break;
            case 43:
                v = 47;
                break;
            case 44:
                v = 23;
                break;
            case 45:
                v = 21;
                break;
            case 46:
                v = 31;
                break;
            case 47:
                v = 6;
                break;
            case 48:
                v = 34;
                break;
            case 49:
                v = 27;
                break;
            case 50:
                v = 59;
                break;
            case 51:
                v = 33;
                break;
            case 52:
                v = 18;
                break;
            case 53:
                v = 32;
                break;
            case 54:
                v = 19;
                break;
            case 55:
                v = 5;
                break;
            case 56:
                v = 2;
                break;
            case 57:
                v = 41;
                break;
            case 58:
                v = 17;
                break;
            case 59:
                v = 25;
                break;
            case 60:
                v = 51;
                break;
            case 61:
                v = 37;
                break;
            case 62:
                v = 4;
                break;
            default:
                v = 35;
        }
        final int[] cs = new int[6];
        for (int i = 0; i < cs.length; i++) {
            // Group i comes from the seven bits at 7*(5-i), so i=0 reads bits 35 to 41 and i=5
            // reads bits 0 to 6. Subtracting v wraps modulo 128. Example: group 5 with v 20 gives
            // -15, which wraps to 113.
            int cv = (int) (c >>> 7 * (5 - i)) & 127;
            cs[i] = (cv -= v) < 0 ? cv + 128 : cv;
        }
        char[] chars = ((String) tmp).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = cs[i % cs.length];
            // A zero key entry ends the loop, so every later character is left as stored.
            if (k == 0) break;
            chars[i] ^= k;
        }
        // The text is cached, so later calls for this slot return at the first check.
        decoded[p] = new String(chars);
        return p;
    }

    /**
     * Slot 1 starts with a resolved Class and its text already decoded, so resolveClass25 returns
     * it directly. Slots 0, 2, 3 and 4 start as Strings, which sends the resolvers down the decode
     * path.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Matches bootstrapInvoke3's parameters. bootstrap binds the first four with insertArguments,
     * leaving only the Object[] of call arguments.
     */
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Looks up a static method of this class with invokeBootstrapType and caches the handle or its
     * failure in cell 3, which bootstrap then uses as every new site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try {
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(MethodLinker2.class, "", invokeBootstrapType()), null);
        } catch (ReflectiveOperationException failure) {
            linked = Linkage.keep(3, null, Linkage.failure(failure));
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
        return (MethodHandle) linked.get();
    }
}
