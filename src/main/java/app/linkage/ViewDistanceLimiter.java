/*
 * Clamps the client's view distance down to a configured limit on each PRE event, unless the
 * player is dead or the held item is exempted by the selected mode. The constructor builds the
 * mode choice (three options) and the limit setting, taking their labels from call sites that
 * resolve text at run time. The static helpers turn packed long tokens into decoded text, then
 * into cached Class, Field or Method objects, and finally into method handles bound to mutable
 * call sites. LinkageCell keeps, per index, the first call site, handle or linkage error created,
 * so each is built once and reused.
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

public class ViewDistanceLimiter extends Module3 {
    private DoubleSetting limit;
    private ModeOption nearestOption;
    private ModeOption noneOption;
    private ModeOption adaptiveOption;
    private ValueSetting mode;
    /**
     * Each slot holds either a String (not yet resolved) or the resolved Class, Field or Method;
     * callers test the type to tell the two states apart.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text for a slot, filled at most once; a non-null entry makes decryptString return
     * immediately.
     */
    private static final String[] classNames = new String[5];

    static {
        // Fills both arrays before any constructor or resolver can read them.
        initConstants();
    }

    public ViewDistanceLimiter() {
        super(Strings.get(1753), -16384224, Category.DEFAULT, Strings.get(1754));
        // Each label comes from a separate siteStringN helper, and each helper owns its own
        // LinkageCell index, so the labels are resolved independently.
        this.limit = DoubleSetting.create(this, siteString0(1755, 289150050667404L), siteString1(1756, 289150050667404L), "", 0.0, 1.0, 4.0, 1.0);
        this.nearestOption = new ModeOption(siteString2(1757, 289150050667404L));
        this.noneOption = new ModeOption(siteString3(1758, 289150050667404L));
        this.adaptiveOption = new ModeOption(siteString4(1759, 289150050667404L));
        // nearestOption is both the default and the first listed choice.
        this.mode = ValueSetting.create(this, siteString5(1760, 289150050667404L), siteString6(1761, 289150050667404L), this.nearestOption, new ModeOption[]{this.nearestOption, this.noneOption, this.adaptiveOption});
        this.addSettings(new ConfigEntry[]{this.mode, this.limit});
    }

    @Override
    public void onEvent(Event event) {
        // Any phase other than PRE, such as POST, leaves the view distance untouched.
        if (event.getType() != EventType.PRE) {
            return;
        } else if (GameClient.getPlayer().isDead()) {
            return;
        } else {
            ItemStack heldItem = GameClient.getPlayer().getHeldItem();
            // In the none mode, holding a block item that is not an instance of
            // TypeConstants.BLOCK_ITEM skips the clamp for this tick.
            if (this.mode.getValue() == this.noneOption && heldItem.hasItem() && heldItem.getItem().isBlock() && !heldItem.getItem().isInstance(TypeConstants.BLOCK_ITEM)) {
                return;
            }
            // In the adaptive mode, a held block item that SlotFilter does not match skips the
            // clamp.
            if (this.mode.getValue() == this.adaptiveOption && heldItem.hasItem() && heldItem.getItem().isBlock() && !SlotFilter.matches(heldItem.getItem())) {
                return;
            }
            // Only lowers the distance: with distance 8 and limit 4.0 it becomes 4, while distance
            // 3 stays 3. A fractional limit is truncated by intValue, so 2.9 would set 2.
            if (GameClient.getViewDistance() > this.limit.getValue()) {
                GameClient.setViewDistance(this.limit.getValue().intValue());
            }

        }
    }

    // Decodes the packed entry for the given token into classNames and returns its slot.
    private static int decryptString(long vin) {
        // The bits from 46 upward pick the slot; the arrays have five entries, so the slot must
        // lie in 0 to 4.
        int vout = (int) (vin >>> 46);
        if (classNames[vout] != null) {
            return vout;
        }
        Object cell = resolvedCache[vout];
        // A non-String cell is already resolved, so there is nothing to decode.
        if (!(cell instanceof String)) {
            return vout;
        }
        // Bits 42 to 47 give a 6-bit index that the switch below maps to the key actually used;
        // index 63 falls to the default branch.
        int vkey = (int) (vin >>> 42 & 0x3fL);
        switch (vkey) {
            case 0:
                vkey = 5;
                break;
            case 1:
                vkey = 59;
                break;
            case 2:
                vkey = 14;
                break;
            case 3:
                vkey = 45;
                break;
            case 4:
                vkey = 25;
                break;
            case 5:
                vkey = 34;
                break;
            case 6:
                vkey = 31;
                break;
            case 7:
                vkey = 39;
                break;
            case 8:
                vkey = 22;
                break;
            case 9:
                vkey = 33;
                break;
            case 10:
                vkey = 56;
                break;
            case 11:
                vkey = 47;
                break;
            case 12:
                vkey = 3;
                break;
            case 13:
                vkey = 60;
                break;
            case 14:
                vkey = 27;
                break;
            case 15:
                vkey = 17;
                break;
            case 16:
                vkey = 42;
                break;
            case 17:
                vkey = 46;
                break;
            case 18:
                vkey = 44;
                break;
            case 19:
                vkey = 18;
                break;
            case 20:
                vkey = 40;
                break;
            case 21:
                vkey = 20;
                break;
            case 22:
                vkey = 52;
                break;
            case 23:
                vkey = 58;
                break;
            case 24:
                vkey = 53;
                break;
            case 25:
                vkey = 62;
                break;
            case 26:
                vkey = 37;
                break;
            case 27:
                vkey = 16;
                break;
            case 28:
                vkey = 38;
                break;
            case 29:
                vkey = 12;
                break;
            case 30:
                vkey = 21;
                break;
            case 31:
                vkey = 6;
                break;
            case 32:
                vkey = 63;
                break;
            case 33:
                vkey = 36;
                break;
            case 34:
                vkey = 23;
                break;
            case 35:
                vkey = 51;
                break;
            case 36:
                vkey = 15;
                break;
            case 37:
                vkey = 41;
                break;
            case 38:
                vkey = 49;
                break;
            case 39:
                vkey = 35;
                break;
            case 40:
                vkey = 2;
                break;
            case 41:
                vkey = 0;
                break;
            case 42:
                vkey = 26;
                break;
            case 43:
                vkey = 7;
                break;
            case 44:
                vkey = 19;
                break;
            case 45:
                vkey = 32;
                break;
            case 46:
                vkey = 54;
                break;
            case 47:
                vkey = 29;
                break;
            case 48:
                vkey = 48;
                break;
            case 49:
                vkey = 8;
                break;
            case 50:
                vkey = 24;
                break;
            case 51:
                vkey = 11;
                break;
            case 52:
                vkey = 43;
                break;
            case 53:
                vkey = 10;
                break;
            case 54:
                vkey = 9;
                break;
            case 55:
                vkey = 55;
                break;
            case 56:
                vkey = 61;
                break;
            case 57:
                vkey = 30;
                break;
            case 58:
                vkey = 28;
                break;
            case 59:
                vkey = 50;
                break;
            case 60:
                vkey = 1;
                break;
            case 61:
                vkey = 57;
                break;
            case 62:
                vkey = 4;
                break;
            default:
                vkey = 13;
        }

        // The low 42 bits hold six 7-bit groups, read most significant first; each has the key
        // subtracted modulo 128. For example, a group of 3 with key 10 gives 3 - 10 = -7, then -7
        // + 128 = 121.
        int[] vtable = new int[6];

        for (int i = 0; i < 6; ++i) {
            int vbyte = (int) (vin >>> 7 * (5 - i) & 0x000000007f);
            int vxor = vbyte - vkey;
            if (vxor < 0) {
                vxor += 128;
            }

            vtable[i] = vxor;
        }

        char[] text = ((String) cell).toCharArray();

        // The six values are applied cyclically, so in an 8-character string characters 6 and 7
        // reuse values 0 and 1. A zero value ends the loop and leaves the rest unchanged.
        for (int i = 0; i < text.length; ++i) {
            int x = vtable[i % vtable.length];
            if (x == 0) {
                break;
            }

            text[i] ^= x;
        }

        // The cache cell keeps its String, so resolveClass and the other resolvers still see it as
        // unresolved and do their own lookup.
        classNames[vout] = new String(text);
        return vout;
    }

    /**
     * Slot 1 is stored already resolved to int.class, so resolveClass returns it without calling
     * Class.forName; the slots holding strings are resolved on first use.
     */
    private static void initConstants() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Decodes the slot, loads the class by its decoded name on first use and replaces the cache
     * cell with the Class, so later calls skip both steps. A loading failure becomes a
     * RuntimeException that carries only the original exception's text.
     */
    private static Class resolveClass(long token) {
        int slot = decryptString(token);
        Object cell = resolvedCache[slot];

        try {
            Class loaded;
            if (cell instanceof String) {
                loaded = Class.forName(classNames[slot]);
                resolvedCache[slot] = loaded;
                return loaded;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        Class cached = (Class) cell;
        return cached;
    }

    /**
     * Returns the first field whose name matches and whose type is the identical Class, or null;
     * inherited fields are not searched.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    /**
     * Searches the class's own fields, then each implemented interface recursively, depth first;
     * superclasses are not visited here.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findField(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    // Descriptor layout: owner id, member name, then type ids, separated by char 8.
    private static Field resolveField(long vin) {
        int vid = decryptString(vin);
        Object cell = resolvedCache[vid];
        if (cell instanceof String) {
            String s = classNames[vid];
            // Char 8 separates the parts, and each id is read as a base-36 number, so the text "z"
            // gives 35.
            int vdel = s.indexOf(8);
            Class decodedOwner = resolveClass(Long.parseLong(s.substring(0, vdel), 36));
            int n = ++vdel;
            vdel = s.indexOf(8, vdel);
            String name = s.substring(n, vdel);
            n = ++vdel;
            // Everything after the second separator is the field type's id.
            Class fieldType = resolveClass(Long.parseLong(s.substring(n), 36));
            Class cls = decodedOwner;

            // Searches each class's declared fields, then its interfaces, then moves to the
            // superclass; reaching java.lang.Object without a match throws with the owner, type
            // and name.
            while (true) {
                Field declared = findDeclaredField(cls, name, fieldType);
                if (declared != null) {
                    // Caching the Field means the next call with this token skips parsing and
                    // returns it at the final line.
                    resolvedCache[vid] = declared;
                    return declared;
                }

                Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        Field inherited = findField(ifaces[i], name, fieldType);
                        if (inherited != null) {
                            resolvedCache[vid] = inherited;
                            return inherited;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(decodedOwner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                cls = cls.getSuperclass();
                // A null superclass, as for an interface or primitive owner, switches the walk to
                // a class resolved from a fixed token, and the loop continues from there.
                if (cls == null) {
                    cls = resolveClass(272580618672710L);
                }
            }
        }
        return (Field) cell;
    }

    /**
     * Matches name, identical return type, parameter count and every parameter type by identity;
     * it returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == paramCount) {
                    int i = 0;

                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }

                        if (actualTypes[i] != paramTypes[i]) {
                            break;
                        }

                        ++i;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Declared methods first, then each interface recursively; superclasses are left to
     * resolveMethod.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    // Descriptor layout: owner id, member name, parameter type ids, return type id, each followed by char 8.
    private static Method resolveMethod(long vin) {
        int vid = decryptString(vin);
        Object cell = resolvedCache[vid];
        if (cell instanceof String) {
            String s = classNames[vid];
            int vdel = s.indexOf(8);
            Class decodedOwner = resolveClass(Long.parseLong(s.substring(0, vdel), 36));
            int n = ++vdel;
            vdel = s.indexOf(8, vdel);
            String name = s.substring(n, vdel);
            // Counts the separators after the name, which equals the number of type ids because
            // each id is followed by one. For "O\bf\bA\bB\bR\b" the count is 3, giving two
            // parameters and return type R.
            int vcount = -1;
            int vscan = vdel;

            do {
                ++vcount;
                ++vscan;
            } while ((vscan = s.indexOf(8, vscan)) > -1);

            Class[] vparams = new Class[n = vcount - 1];
            Class returnType = null;
            int vstart = vdel + 1;

            // Each id is resolved in turn; the first n go into the parameter array, and the
            // variable keeps the last one, which is the return type.
            for (int i = 0; i < vcount; ++i) {
                int vend = s.indexOf(8, vstart);
                returnType = resolveClass(Long.parseLong(s.substring(vstart, vend), 36));
                if (n > i) {
                    vparams[i] = returnType;
                }

                vstart = vend + 1;
            }

            Class owner = decodedOwner;

            Method rc;
            // First pass: declared methods only, from the owner up the superclass chain, stopping
            // after java.lang.Object.
            while ((rc = findDeclaredMethod(owner, name, returnType, n, vparams)) == null) {
                if (owner.getName().equals("java.lang.Object")) {
                    break;
                }

                owner = owner.getSuperclass();
                if (owner == null) {
                    owner = resolveClass(272580618672710L);
                    continue;
                }
            }

            // Only when no class declares the method does a second walk from the original owner
            // search each class's interfaces.
            if (rc == null) {
                owner = decodedOwner;

                while (true) {
                    Class[] ifaces;
                    if ((ifaces = owner.getInterfaces()) != null) {
                        for (int i = 0; i < ifaces.length; ++i) {
                            rc = findMethod(ifaces[i], name, returnType, n, vparams);
                            if (rc != null) {
                                resolvedCache[vid] = rc;
                                return rc;
                            }
                        }
                    }

                    if (owner.getName().equals("java.lang.Object")) {
                        break;
                    }

                    owner = owner.getSuperclass();
                    if (owner == null) {
                        owner = resolveClass(272580618672710L);
                    }
                }

                // Builds text such as "NoSuchMethodException in a.B int f(int, long)" listing the
                // parameter type names.
                StringBuffer message = new StringBuffer();
                message.append("NoSuchMethodException in ").append(decodedOwner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

                int i = 0;
                while (i < n) {
                    message.append(vparams[i].getName());
                    if (++i < n) {
                        message.append(", ");
                    }
                }

                message.append(')');
                throw new RuntimeException(message.toString());
            } else {
                // Caches the Method so this token resolves without parsing next time.
                resolvedCache[vid] = rc;
                return rc;
            }
        } else {
            return (Method) cell;
        }
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long vin) {
        Field field = null;
        Method method = null;
        // The first character of the call-site name picks the member kind: four marker characters
        // select field getter, setter, static getter and static setter, one more selects a virtual
        // call, 'o' selects a static call, and anything else a special call through the caller's
        // own class.
        char at = name.charAt(0);

        MethodHandle virtual;
        try {
            Class cls;
            String memberName;
            MethodType descriptor;
            if (at == '\u00de' || at == '\u00dc' || at == '\u00d9' || at == '\u00c5') {
                field = resolveField(vin);
                cls = field.getDeclaringClass();
                memberName = field.getName();
                Class returnType = field.getType();
                if (at == '\u00de') {
                    virtual = caller.findGetter(cls, memberName, returnType);
                } else if (at == '\u00dc') {
                    virtual = caller.findSetter(cls, memberName, returnType);
                } else if (at == '\u00d9') {
                    virtual = caller.findStaticGetter(cls, memberName, returnType);
                } else {
                    virtual = caller.findStaticSetter(cls, memberName, returnType);
                }
            } else {
                method = resolveMethod(vin);
                cls = method.getDeclaringClass();
                memberName = method.getName();
                descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (at == '\u00db') {
                    virtual = caller.findVirtual(cls, memberName, descriptor);
                } else if (at == 'o') {
                    virtual = caller.findStatic(cls, memberName, descriptor);
                } else {
                    virtual = caller.findSpecial(cls, memberName, descriptor, caller.lookupClass());
                }
            }
            // The call site passes its token as a trailing long that the member does not take, so
            // that position is added and ignored. For a site type (Object,long)Object the handle
            // ignores argument 1.
            return MethodHandles.dropArguments(virtual, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            // The message names the exception class and the field or method being bound, or " null
            // " if resolution failed before either was found.
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site: the last argument is the token, the bound handle
     * replaces the site's target, and the same call is then completed through it. Later calls go
     * straight to the new target.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            long arg = (Long) args[args.length - 1];
            MethodHandle mh = createMethodHandle(caller, site, name, type, arg);
            // explicitCastArguments adapts the handle to the site's exact type so the call site
            // accepts it as a target.
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // The spread count equals args.length, which matches the handle's arity because the
            // dropped long was appended.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The site starts with a target of bootstrapType2's shape with the lookup, site, name and type
     * bound in front, and every call argument gathered into one Object[]. That target is expected
     * to install the real handle on first use.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle boot = bootstrapHandle1();
            MethodHandle mh = boot.asCollector(Object[].class, type.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, cs, name, type);
            mh = MethodHandles.explicitCastArguments(mh, type);
            cs.setTarget(mh);
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    /**
     * The generic T is inferred as an unchecked type, so any Throwable, checked or not, leaves
     * without a throws clause; the return type lets callers write throw rethrow(...) so the
     * compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call builds a call site through the Strings bootstrap with type
     * (int,long)String and keeps either the site or its LinkageError. Every later call reuses that
     * result, and a kept error is thrown again on each call.
     */
    private static String siteString0(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(0, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(0, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            // invokeExact needs the exact (int,long)String shape, so the String cast and the
            // argument types must match bootstrapType1.
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Cell 1 holds the static Strings.bootstrap handle; a reflective failure is turned into a
     * LinkageError so it is kept and thrown again like any other linkage failure.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType0());
                cell = LinkageCell.keep(1, mh, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(1, null, err);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The usual bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The type every siteStringN call site must have; createSite compares the target against it.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as siteString0 but keeps its site in cell 2.
     */
    private static String siteString1(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(2, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(2, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same pattern, cell 3.
     */
    private static String siteString2(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(3, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(3, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same pattern, cell 4.
     */
    private static String siteString3(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(4, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(4, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same pattern, cell 5.
     */
    private static String siteString4(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(5, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(5, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same pattern, cell 6.
     */
    private static String siteString5(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(6, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(6, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Same pattern, cell 7.
     */
    private static String siteString6(int vindex, long vtoken) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                Object cs = LinkageCell.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
                cell = LinkageCell.keep(7, cs, null);
            } catch (LinkageError err) {
                cell = LinkageCell.keep(7, null, err);
            }
        }

        try {
            MethodHandle target = ((CallSite) cell.get()).getTarget();
            return (String) target.invokeExact(vindex, vtoken);
        } catch (Throwable err) {
            throw LinkageCell.pass(err);
        }
    }

    /**
     * Cell 8 holds the handle used by bootstrapSite; a lookup failure is kept as a LinkageError
     * and thrown on every request.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ViewDistanceLimiter.class, "", bootstrapType2());
                cell = LinkageCell.keep(8, mh, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(8, null, LinkageCell.failure(ex));
            } catch (LinkageError err) {
                cell = LinkageCell.keep(8, null, err);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Matches invokeBootstrap's parameters: lookup, site, name, type and the collected arguments.
     */
    private static MethodType bootstrapType2() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class LinkageCell {
        /**
         * Nine slots for indices 0 to 8, one per helper above; a null slot means not built yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread's cell win; returning the stored cell gives
         * every racing thread the same value or error.
         */
        static LinkageCell keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(idx);
        }

        /**
         * A cell that recorded a failure throws the same error object on every access instead of
         * retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] must be the requested MethodType; the result must be a CallSite whose target has
         * exactly that type. Errors pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object createSite(MethodHandle boot, Object... args) {
            try {
                Object res = boot.invokeWithArguments(args);
                if (!(res instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) res).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return res;
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first; args[2] is the
         * expected Class, and the identity handle casts the bootstrap's result to it.
         */
        static Object createConstant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise it maps the exception class to the
         * matching error, defaulting to IncompatibleClassChangeError. The cause is set to the
         * original cause if present, else to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    le = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(ex.getMessage());
                }

                le.initCause(ex.getCause() == null ? ex : ex.getCause());
                return (LinkageError) le;
            }
        }

        /**
         * Same unchecked rethrow as rethrow, so callers can write throw pass(err) inside catch
         * blocks.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
