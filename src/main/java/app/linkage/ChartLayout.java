/*
 * Builds a floating window that lists the modules of one category inside a scroll pane, and adds a
 * status strip that counts the modules that are unavailable. The constructor sets up the widgets,
 * addItem collects modules and layoutItems turns them into panels and fixes the width, which draw
 * then keeps in step with the scrollbar on every frame. The rest of the class is a static runtime
 * for call sites: keys packed into longs pick table slots, the slot strings are decoded with XOR,
 * and the results are resolved reflectively into classes, fields and methods. Method handles built
 * from those are cached in mutable call sites and in a shared atomic cell array.
 */
package app.linkage;

import java.awt.Insets;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ChartLayout extends FloatingWindow {
    private final Category category;
    private final ScrollPane scrollPane;
    /**
     * Modules in the order addItem received them; layoutItems and draw both walk this list.
     */
    private final List<Module3> modules = new ArrayList();
    /**
     * The label text comes from stringSiteOne when each instance is built, which happens after the
     * static initializer has filled the tables.
     */
    private final LabelPanel statusPanel = new LabelPanel(stringSiteOne(2680, 288602410411252L), true);
    /**
     * Width measured at the end of layoutItems, without any scrollbar allowance; it stays 0 until
     * layoutItems runs, so draw should not run before it.
     */
    private double baseSpan;

    /**
     * Holds the outcome of one lazy linking step, either a value or a LinkageError, so later
     * callers see that same outcome again instead of linking again.
     */
    private static final class LinkageCells {
        /**
         * Four shared cells: 0 and 2 hold the call sites of stringSiteOne and stringSiteTwo, 1 and
         * 3 hold the handles from linkHandleOne and linkHandleTwo.
         */
        static final AtomicReferenceArray<LinkageCells> cells =
                new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        LinkageCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race the first result wins
         * and every caller gets back whatever the cell ends up holding.
         */
        static LinkageCells keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCells(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every call, so a link that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle; arguments[2] must be the expected MethodType, and the call site
         * it returns must have a target of exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Calls the bootstrap for a constant and casts the result to the class in arguments[2],
         * using the identity handle's invoke.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least one more argument, or it is
                // refused before being called.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError subtype, and falls back to
         * IncompatibleClassChangeError for any other kind; a cause that is already a LinkageError
         * is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked ones included, without declaring it; the return type only
         * lets callers write "throw pass(x)", and nothing is ever returned.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Scroll pane first, then the status panel below it, then the grid layout; the window starts
     * 82 wide and 20 high until layoutItems sets its real width.
     */
    public ChartLayout(Category host) {
        super(host.getDisplayName(), false);
        category = host;

        scrollPane = new ScrollPane(false);
        scrollPane.setHeight(250.0D);
        getContent().addChild(scrollPane);

        statusPanel.setHeight(5.0D);
        statusPanel.getLabel().setScale(0.5D);
        // Clicks on the status panel go to a FlagToggleListener that holds this window.
        statusPanel.setAction(new FlagToggleListener(this));
        getContent().addChild(statusPanel);

        getContent().setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));

        setWidth(82.0D);
        setHeight(20.0D);
        getTitleLabel().setText(host.getDisplayName());
    }

    /**
     * Runs on every frame, so width, the count of unavailable modules and the status text are all
     * worked out again each time.
     */
    @Override
    public void draw(boolean hud) {
        super.draw(hud);
        // Adds 5 to the width while the scrollbar shows, so panels keep their width next to it;
        // for example a baseSpan of 92 gives 97.
        if (scrollPane.isScrollbarVisible()) {
            setWidth(baseSpan + 5.0D);
        } else {
            setWidth(baseSpan);
        }

        // unavailable modules are switched off and their count is shown in the status panel
        int c = 0;
        for (Module3 m : modules) {
            if (!m.isAvailable()) {
                c++;
                // setEnabled(false) is called only on modules that are still enabled, so one that
                // is already off is not switched off again.
                if (m.isEnabled())
                    m.setEnabled(false);
            }
        }
        if (c == 0) {
            statusPanel.setVisible(false);
        } else {
            statusPanel.setVisible(true);
            // The text is the count followed by a suffix string from stringSiteTwo.
            statusPanel.getLabel().setText(c + stringSiteTwo(2681, 288602410411252L));
        }
        // Keeps the status strip 3 narrower than the window, after any width change made above.
        statusPanel.setWidth(getWidth() - 3.0D);
    }

    public Category getHost() {
        return category;
    }

    /**
     * Modules must be added before layoutItems; ones added later get no panel.
     */
    public void addItem(Module3 mod) {
        modules.add(mod);
    }

    /**
     * Builds a collapsible panel for each module, then sets the window to the wider of its current
     * width and the widest panel, plus 2. Example: window 82 and widest panel 90 give span 90,
     * window 92, and every panel 88 wide.
     */
    public void layoutItems() {
        double widest = 0.0D;
        double span = getWidth();
        for (Module3 mod : modules) {
            ModulePanel container = new ModulePanel(mod);
            mod.setPanel(container);
            container.setTooltipText(mod.getDescription());
            container.setCollapsible(true);
            container.setHeight(14.0D);

            double width = container.getWidth();
            if (width > widest)
                widest = width;
            // Settings without a context widget are skipped; the rest go into the module's panel
            // in list order.
            for (ConfigEntry s : mod.getSettings()) {
                if (s.getContext() == null)
                    continue;
                container.addChild(s.getContext());
            }
            scrollPane.addEntry(container);
        }
        if (widest > span)
            span = widest;
        // From here on widest holds the final window width, not the widest panel.
        widest = span + 2.0D;
        for (Module3 mod : modules)
            mod.getPanel().setWidth(widest - 4.0D);
        setWidth(widest);
        // Taken after setWidth so that draw can add the scrollbar allowance to it.
        baseSpan = getWidth();
    }

    /**
     * Each slot starts as a String (or a preset Class) and, once resolved, is replaced by its
     * Class, Field or Method, so that later lookups return straight from this array.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Decoded text for each slot, filled on first use; a non-null entry means the slot is already
     * decoded.
     */
    private static final String[] decoded = new String[5];

    // Decodes the constant in the slot given by the upper bits of the key and returns that slot.
    private static int decodeName(long l) {
        // The bits from 46 upward give the slot; there are only five slots, so a key whose top
        // bits exceed 4 throws ArrayIndexOutOfBoundsException.
        int idx = (int) (l >>> 46L);
        int shift = 0;
        Object value;
        if (decoded[idx] != null) {
            return idx;
        }
        // Slots already resolved to a Class, Field or Method are not decoded.
        if (!((value = constants[idx]) instanceof String)) {
            return idx;
        }
        // Bits 42 to 47 form a six-bit selector that picks the shift taken off each key part; any
        // selector not listed gets 39.
        switch ((int) (l >>> 42L & 0x3FL)) {
            case 1:
                shift = 16;
                break;
            case 2:
                shift = 44;
                break;
            case 3:
                shift = 24;
                break;
            case 4:
                shift = 56;
                break;
            case 5:
                shift = 12;
                break;
            case 6:
                shift = 6;
                break;
            case 7:
                shift = 49;
                break;
            case 8:
                shift = 61;
                break;
            case 9:
                shift = 8;
                break;
            case 53:
                shift = 32;
                break;
            case 10:
                shift = 60;
                break;
            case 11:
                shift = 7;
                break;
            case 37:
                shift = 54;
                break;
            case 12:
                shift = 13;
                break;
            case 13:
                shift = 46;
                break;
            case 14:
                shift = 50;
                break;
            case 15:
                shift = 5;
                break;
            case 16:
                shift = 53;
                break;
            case 17:
                shift = 4;
                break;
            case 18:
                shift = 22;
                break;
            case 51:
                shift = 45;
                break;
            case 19:
                shift = 55;
                break;
            case 20:
                shift = 62;
                break;
            case 21:
                shift = 26;
                break;
            case 22:
                shift = 25;
                break;
            case 23:
                shift = 34;
                break;
            case 42:
                shift = 30;
                break;
            case 36:
                shift = 19;
                break;
            case 31:
                shift = 33;
                break;
            case 29:
                shift = 38;
                break;
            case 24:
                shift = 37;
                break;
            case 25:
                shift = 58;
                break;
            case 26:
                shift = 59;
                break;
            case 27:
                shift = 51;
                break;
            case 0:
                shift = 18;
                break;
            case 28:
                shift = 43;
                break;
            case 54:
                shift = 10;
                break;
            case 49:
                shift = 31;
                break;
            case 59:
                shift = 47;
                break;
            case 33:
                shift = 9;
                break;
            case 34:
                shift = 14;
                break;
            case 35:
                shift = 27;
                break;
            case 30:
                shift = 42;
                break;
            case 38:
                shift = 1;
                break;
            case 39:
                shift = 21;
                break;
            case 40:
                shift = 11;
                break;
            case 41:
                shift = 63;
                break;
            case 48:
                shift = 17;
                break;
            case 43:
                shift = 23;
                break;
            case 44:
                shift = 28;
                break;
            case 45:
                shift = 48;
                break;
            case 47:
                shift = 29;
                break;
            case 46:
                shift = 0;
                break;
            case 57:
                shift = 20;
                break;
            case 32:
                shift = 40;
                break;
            case 52:
                shift = 52;
                break;
            case 50:
                shift = 57;
                break;
            case 58:
                shift = 15;
                break;
            case 55:
                shift = 2;
                break;
            case 56:
                shift = 3;
                break;
            case 60:
                shift = 35;
                break;
            case 62:
                shift = 36;
                break;
            case 61:
                shift = 41;
                break;
            default:
                shift = 39;
        }

        // The low 42 bits give six 7-bit parts, high part first, each reduced by the shift modulo
        // 128. For example a part of 3 with shift 5 gives -2, which becomes 126.
        int key[] = new int[6];
        for (int i = 0; i < key.length; i++) {
            key[i] = ((int) (l >>> 7 * (key.length - 1 - i)) & 127) - shift;
            if (key[i] < 0) {
                key[i] += 128;
            }
        }
        char[] body = ((String) value).toCharArray();
        // Each char is XORed with the key parts in turn, cycling through them; a zero part ends
        // the pass early and leaves the rest of the string as it is.
        for (int i = 0, j = 0; i < body.length; i++) {
            if ((int) (key[j]) == 0)
                break;
            body[i] ^= (int) (key[j]);
            j = (j + 1) % key.length;
        }
        decoded[idx] = new String(body);
        return idx;
    }

    /**
     * Slot 1 is filled in advance with int.class and its name, so decodeName and resolveClass
     * return it at once without any lookup.
     */
    private static void initTables() {
        constants[1] = int.class;
        decoded[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
        constants[0] = "HIS";
    }

    // classes
    private static Class resolveClass(long idx) {
        // The slot's decoded text is a class name; the loaded Class is written back into the slot
        // so it is loaded only once.
        int slot = decodeName(idx);
        Object cache = constants[slot];
        try {
            if (cache instanceof String) {
                Class resolved = (Class.forName(decoded[slot]));
                constants[slot] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            // Only the exception's toString survives; the original exception is not kept as the
            // cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class) cache;
    }

    // fields
    private static Field findDeclaredField(Class c, String s, Class t) {
        for (Field fu : c.getDeclaredFields()) {
            if (!fu.getName().equals(s) || fu.getType() != t) {
                continue;
            }
            return fu;
        }
        return null;
    }

    /**
     * Searches the class and then, depth-first, each of its interfaces and their interfaces, but
     * never superclasses.
     */
    private static Field findFieldInHierarchy(Class c, String name,
                                              Class fieldType) {
        Field found = findDeclaredField(c, name, fieldType);
        if (found != null) {
            return found;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field in = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (in != null) {
                    return in;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a slot to a Field and caches it there. It searches the owner, the owner's
     * interfaces, and then each superclass up to java.lang.Object.
     */
    private static Field resolveField(long idx) {
        Field fu;
        int slot = decodeName(idx);
        Object cache = constants[slot];
        if (cache instanceof String) {
            String info = decoded[slot];
            // The decoded text is owner key, '\b', field name, '\b', type key, with the two keys
            // written in base 36 and resolved through resolveClass.
            int pos = info.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(info.substring(0, pos), 36));
            pos++;
            int end = info.indexOf('\b', pos);
            String name = info.substring(pos, end);
            pos = end + 1;
            Class type = resolveClass(Long.parseLong(info.substring(pos), 36));
            Class c = owner;
            while (true) {
                if ((fu = findDeclaredField(c, name, type)) != null) {
                    constants[slot] = fu;
                    return fu;
                }
                Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field in = findFieldInHierarchy(interfaces[i], name, type);
                        if (in != null) {
                            constants[slot] = in;
                            return in;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                // When getSuperclass gives null (an interface, for example), the walk goes on from
                // the class resolved from a fixed key instead of stopping.
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(247486074407807L);
                }
            }
            // No match up to Object ends in a RuntimeException naming owner, type and field.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cache;
    }

    // methods
    private static Method findDeclaredMethod(Class c, String s, Class t,
                                             int n, Class[] types) {
        for (Method mu : c.getDeclaredMethods()) {
            if (!mu.getName().equals(s) || mu.getReturnType() != t) {
                continue;
            }
            Class[] params = mu.getParameterTypes();
            if (params.length != n) {
                continue;
            }
            boolean argumentsMatch = true;
            for (int i = 0; i < n; i++) {
                if (params[i] == types[i]) {
                    continue;
                }
                argumentsMatch = false;
                break;
            }
            if (argumentsMatch) {
                return mu;
            }
        }
        return null;
    }

    /**
     * Same depth-first interface search as findFieldInHierarchy, applied to methods.
     */
    private static Method findMethodInHierarchy(Class c, String name,
                                                Class returnType,
                                                int parametersCount,
                                                Class[] parameters) {
        Method deep = findDeclaredMethod(c, name, returnType, parametersCount, parameters);
        if (deep != null) {
            return deep;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method in = findMethodInHierarchy(interfaces[i], name, returnType,
                        parametersCount, parameters);
                if (in != null) {
                    return in;
                }
            }
        }
        return null;
    }

    /**
     * The decoded text is owner key, '\b', name, '\b', then each parameter key and finally the
     * return-type key, each followed by '\b' and written in base 36.
     */
    private static Method resolveMethod(long idx) {
        Method mu;
        int slot = decodeName(idx);
        Object cache = constants[slot];
        if (cache instanceof String) {
            String info = decoded[slot];
            int pos = info.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(info.substring(0, pos),
                    36));
            pos++;
            int end = info.indexOf('\b', pos);
            String name = info.substring(pos, end);
            pos = end;
            // Counts the keys after the name by counting separators. For example "O\bn\bP\bR\b"
            // gives count 2, so there is one parameter P and the return type R.
            int count = -1;
            do {
                count++;
                pos++;
            } while ((pos = info.indexOf('\b', pos)) > -1);
            Class[] parameters = new Class[count - 1];
            Class returnType = null;
            pos = end + 1;
            for (int i = 0; i < count; i++) {
                end = info.indexOf('\b', pos);
                Class t = resolveClass(Long.parseLong(info.substring(pos, end),
                        36));
                // All keys except the last fill the parameter array, and the last one is the
                // return type.
                if (i < parameters.length)
                    parameters[i] = t;
                else
                    returnType = t;
                pos = end + 1;
            }
            Class c = owner;
            // First pass: only methods declared along the superclass chain, up to Object.
            while (true) {
                if ((mu = findDeclaredMethod(c, name, returnType, parameters.length, parameters)) != null) {
                    constants[slot] = mu;
                    return mu;
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(247486074407807L);
                    continue;
                }
            }
            // Second pass, only when the first found nothing: the interfaces of each class on that
            // same chain.
            c = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = c.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method in = findMethodInHierarchy(interfaces[i], name,
                                returnType, parameters.length, parameters);
                        if (in != null) {
                            constants[slot] = in;
                            return in;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(247486074407807L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameters.length; i++) {
                sb.append(parameters[i].getName());
                if (i + 1 < parameters.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cache;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup l,
                                             MutableCallSite csi, String s,
                                             MethodType t, long idx) {
        MethodHandle mh;
        char kind = s.charAt(0);
        Method ru = null;
        Field fu = null;
        try {
            if (kind == '\u00e2' || kind == '\u00ec' ||
                    kind == '\u00fa' || kind == 'h') {
                fu = resolveField(idx);
                Class owner = fu.getDeclaringClass();
                String name = fu.getName();
                Class type = fu.getType();
                if (kind == '\u00e2')
                    mh = l.findGetter(owner, name, type);
                else if (kind == '\u00ec')
                    mh = l.findSetter(owner, name, type);
                else if (kind == '\u00fa')
                    mh = l.findStaticGetter(owner, name, type);
                else {
                    mh = l.findStaticSetter(owner, name, type);
                }
            } else {
                ru = resolveMethod(idx);
                Class owner = ru.getDeclaringClass();
                String name = ru.getName();
                MethodType type = MethodType.methodType(ru.getReturnType(), ru.getParameterTypes());
                if (kind == 's')
                    mh = l.findVirtual(owner, name, type);
                else if (kind == '\u00e5')
                    mh = l.findStatic(owner, name, type);
                else {
                    mh = l.findSpecial(owner, name, type, l.lookupClass());
                }
            }
            // The call site's last parameter is the long key; dropping it lets the resolved member
            // ignore it while keeping the call-site shape.
            return MethodHandles.dropArguments(mh, t.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder b = new StringBuilder();
            b.append(ex.getClass().getName()).append(" : ").append((fu != null) ? fu.toString() : ((ru != null) ? ru.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(b.toString());
        }
    }

    /**
     * Runs on the first call through a site: builds the real handle from the key in the last
     * argument, then runs it on these arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup l,
                MutableCallSite csi,
                String s,
                MethodType t,
                Object[] args) {
        try {
            MethodHandle mh = createHandle(l, csi, s, t, ((Long) args[args.length - 1]).longValue());

            // Retargets the site so later calls go straight to the member, without this step;
            // explicitCastArguments adapts the handle to the site's exact type.
            csi.setTarget(MethodHandles.explicitCastArguments(mh, t));

            // Spreads the collected arguments back out so the first call gives the same result as
            // later direct calls.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The initial target gathers all call arguments into an Object[], with lookup, site, name and
     * type bound in front, matching the shape given by linkTypeTwo.
     */
    private static CallSite bootstrap(MethodHandles.Lookup l, String s, MethodType t) {

        MutableCallSite csi = new MutableCallSite(t);
        try {
            MethodHandle mh = linkHandleTwo().asCollector(Object[].class, t.parameterCount());

            mh = MethodHandles.insertArguments(mh, 0, l, csi, s, t);

            csi.setTarget(MethodHandles.explicitCastArguments(mh, t));

            return csi;
        } catch (Exception ex) {
            StringBuilder b = new StringBuilder();
            b.append("").append(" : ").append(s).append(" : ").append(t.toString());
            throw new RuntimeException(b.toString(), ex);
        }
    }

    /**
     * Rethrows anything unchecked; the declared RuntimeException return is never produced.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Links its call site once through Strings.bootstrap, stores it in cell 0, and then calls the
     * target with the int and long given; a failed link is stored and thrown on every later call.
     */
    private static String stringSiteOne(int key, long pos) {
        LinkageCells state = LinkageCells.cells.get(0);
        if (state == null) {
            try {
                state = LinkageCells.keep(0,
                        LinkageCells.site(
                                linkHandleOne(),
                                MethodHandles.lookup(),
                                "",
                                stringTypeOne()),
                        null);
            } catch (LinkageError error) {
                state = LinkageCells.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site already checked
            // against stringTypeOne.
            return (String) ((CallSite) state.get()).getTarget()
                    .invokeExact(key, pos);
        } catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    /**
     * Finds the static method bootstrap on Strings with the linkTypeOne shape, caching the handle
     * or the mapped LinkageError in cell 1.
     */
    private static MethodHandle linkHandleOne() {
        LinkageCells state = LinkageCells.cells.get(1);
        if (state == null) {
            try {
                state = LinkageCells.keep(1,
                        MethodHandles.lookup().findStatic(
                                Strings.class,
                                "bootstrap",
                                linkTypeOne()),
                        null);
            } catch (ReflectiveOperationException error) {
                state = LinkageCells.keep(1, null, LinkageCells.failure(error));
            } catch (LinkageError error) {
                state = LinkageCells.keep(1, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * Shape of the string call sites: an int and a long in, a String out.
     */
    private static MethodType stringTypeOne() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The standard bootstrap shape of lookup, name and type, returning a CallSite.
     */
    private static MethodType linkTypeOne() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Same as stringSiteOne, but with its own call site in cell 2, so the two sites link and fail
     * separately.
     */
    private static String stringSiteTwo(int key, long pos) {
        LinkageCells state = LinkageCells.cells.get(2);
        if (state == null) {
            try {
                state = LinkageCells.keep(2,
                        LinkageCells.site(
                                linkHandleOne(),
                                MethodHandles.lookup(),
                                "",
                                stringTypeOne()),
                        null);
            } catch (LinkageError error) {
                state = LinkageCells.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget()
                    .invokeExact(key, pos);
        } catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the linkTypeTwo shape and caches the handle or
     * the failure in cell 3; bootstrap uses this as the first target of every call site.
     */
    private static MethodHandle linkHandleTwo() {
        LinkageCells state = LinkageCells.cells.get(3);
        if (state == null) {
            try {
                state = LinkageCells.keep(3,
                        MethodHandles.lookup().findStatic(
                                ChartLayout.class,
                                "",
                                linkTypeTwo()),
                        null);
            } catch (ReflectiveOperationException error) {
                state = LinkageCells.keep(3, null, LinkageCells.failure(error));
            } catch (LinkageError error) {
                state = LinkageCells.keep(3, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * Lookup, call site, name, type and the collected arguments, returning Object: the same
     * parameters as invokeBootstrap.
     */
    private static MethodType linkTypeTwo() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    static {
        // Fills the slot tables before any instance exists, since the statusPanel initializer
        // calls stringSiteOne.
        initTables();
    }
}
