/*
 * Builds a floating window that stacks a row of five world slot contexts, a toolbar with a title
 * button and a narrow label panel, and a scrolling list of check-box rows, keeping their widths in
 * step whenever the window width changes. addItem and removeItem maintain the list rows, and
 * removeItem also drops the matching name from the world's entries. Static helpers resolve
 * classes, fields and methods from a small table of encoded entries selected by long keys, turn
 * them into method handles and link mutable call sites, so the first call through a site resolves
 * its target and later calls go to it directly. The two toolbar texts come from call sites built
 * lazily from a bootstrap handle on Strings and cached in a shared atomic array.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ScrollPanel2 extends FloatingWindow {
    /**
     * Fixed width of the submit panel; setWidth gives the title button whatever is left, so an
     * inner width of 120 yields a title of 100 and a panel of 20.
     */
    private static final double BUTTON_WIDTH = 20.0;
    /**
     * Width of the second child in every list row; the first child gets the inner width minus this
     * and a 5 gap, so at 120 it is 120 - 18 - 5 = 97.
     */
    private static final double CHECK_COLUMN_WIDTH = 18.0;
    /**
     * Its view's children are row Containers: setWidth reads children 0 and 1 of each row, and
     * removeItem casts child 0 to CheckBoxWidget.
     */
    public final ScrollPane itemList;
    /**
     * Holds the five slot contexts of the current world, in first-to-fifth order.
     */
    private final Container slotRow;
    private final Container toolbar;
    private final Button titleLabel;
    private LabelPanel submitButton;
    // Encoded entries, later replaced by the resolved Class, Field or Method
    private static final Object[] entries = new Object[5];
    // Decoded text of each entry
    private static final String[] decoded = new String[5];

    static {
        // Fills the entry tables once, before any resolve call can read them.
        initTables();
    }

    public ScrollPanel2() {
        super(Strings.get(86), false);
        // The window content holds a single vertical container that carries all the widgets built
        // below.
        this.getContent().setLayout(new GridLayout(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));
        Container container = new Container(false);
        container.setLayout(new GridLayout(0.0, 3.0, 5000, 1, new Insets(0, 2, 2, 2)));
        container.setWidth(125.0);
        this.addContent(container);
        this.slotRow = new Container(false);
        this.slotRow.setLayout(new GridLayout(0.0, 1.0, 5000, 1, new Insets(2, 0, 1, 0)));
        // Each slot context is added in order, so the slots show top to bottom from first to
        // fifth.
        this.slotRow.addChild(App.instance.getWorld().firstSlot.getContext());
        this.slotRow.addChild(App.instance.getWorld().secondSlot.getContext());
        this.slotRow.addChild(App.instance.getWorld().thirdSlot.getContext());
        this.slotRow.addChild(App.instance.getWorld().fourthSlot.getContext());
        this.slotRow.addChild(App.instance.getWorld().fifthSlot.getContext());
        container.addChild(this.slotRow);
        this.toolbar = new ToolbarContainer(this, false);
        // The text comes through a call site that decodeSubmitText links on its first use; later
        // windows reuse the same site.
        this.submitButton = new LabelPanel(decodeSubmitText(87, 284299515840131L), false);
        this.submitButton.setHeight(12.0);
        this.submitButton.setWidth(20.0);
        // The panel's action receives this window so it can act on its state.
        this.submitButton.setAction(new DynamicLinkBootstrap(this));
        this.titleLabel = new TitleButton(this, 33);
        this.titleLabel.setHeight(12.0);
        // The title text goes through its own call site, cached apart from the submit text's.
        this.titleLabel.setText(decodeTitleText(88, 284299515840131L));
        this.toolbar.setLayout(new GridLayout(1.0, 1.0, 1, 2, new Insets(0, 0, 1, 0)));
        this.toolbar.addChild(this.titleLabel);
        this.toolbar.addChild(this.submitButton);
        container.addChild(this.toolbar);
        // The list gets a fixed height of 130 and scrolls when its rows exceed it.
        this.itemList = new ScrollPane(false);
        this.itemList.setHeight(130.0);
        container.addChild(this.itemList);
        // Must run last, because setWidth reads titleLabel, submitButton and itemList and would
        // fail on a null field if called earlier; 120 gives a title of 100, a panel of 20 and a
        // window width of 126.
        this.setWidth(120.0);
        this.setHeight(20.0);
    }

    @Override
    public void setWidth(double width) {
        // Inner width equals the requested width; the subtraction of zero keeps it unchanged.
        double d2 = width - 0.0;
        // Hands the content bounds and a consumer carrying the new inner width to the window's
        // handler list.
        this.addHandler(this.getContent().getBounds(), new ValueConsumer(this, d2));
        this.titleLabel.setWidth(d2 - BUTTON_WIDTH);
        this.submitButton.setWidth(BUTTON_WIDTH);
        // Every row must have at least two children, or get(1) throws IndexOutOfBoundsException.
        for (Element child : this.itemList.getView().getChildren()) {
            Container row = (Container) child;
            Element first = row.getChildren().get(0);
            Element second = row.getChildren().get(1);
            first.setWidth(d2 - CHECK_COLUMN_WIDTH - 5.0);
            second.setWidth(CHECK_COLUMN_WIDTH);
        }
        // The outer window is 6 wider than the inner layout width, so 120 becomes 126.
        super.setWidth(width + 6.0);
    }

    public void addItem(NamePair namePair) {
        Container container = new Container(false);
        // This starting width is replaced by the width pass that addItem runs after adding the
        // row.
        container.setWidth(103.0);
        container.setLayout(new GridLayout(1.0, 1.0, 2, 2, new Insets(0, 0, 0, 0)));
        new CheckBoxWidget(container, namePair);
        // The row joins the end of the list; its widths are fixed by the setWidth call that
        // follows.
        this.itemList.addEntry(container);
        // the new row's name and check box take their widths as the window's rows do
        this.setWidth(this.titleLabel.getWidth() + BUTTON_WIDTH);
    }

    /**
     * Scans rows in list order and removes only the first row whose check-box label equals the
     * name; if no row matches, nothing changes.
     */
    public void removeItem(String itemName) {
        Container found = null;
        Container container = this.itemList.getView();
        String label = null;
        for (Element child : container.getChildren()) {
            Container row = (Container) child;
            // The label comes from the first child of the row, which must be a CheckBoxWidget or
            // the cast fails.
            label = ((CheckBoxWidget) row.getChildren().get(0)).getLabelText();
            if (label.equals(itemName)) {
                found = row;
                break;
            }
        }
        if (found != null) {
            // Because the loop breaks on a match, label holds the matched row's text here, and
            // that text is removed from the world's entries before the row leaves the list.
            App.instance.getWorld().getEntries().remove(label);
            container.removeChild(found);
        }
    }

    /**
     * Lets code elsewhere in the package reach the private title button of a given panel.
     */
    static Button getTitleLabel(ScrollPanel2 panel) {
        return panel.titleLabel;
    }

    /**
     * Lets code elsewhere in the package reach the private submit panel, which is not final.
     */
    static LabelPanel getSubmitButton(ScrollPanel2 panel) {
        return panel.submitButton;
    }

    // Decodes the entry selected by the key with a key-derived XOR mask and caches the text
    private static int decodeName(long key) {
        // The top 18 bits of the key pick the table slot, so only keys whose value here is 0 to 4
        // fit the five-entry tables.
        int index = (int) (key >>> 46);
        // Text already decoded for this slot is reused, so each entry is decoded at most once.
        if (decoded[index] != null) {
            return index;
        }
        Object entry = entries[index];
        // A slot already holding a resolved Class, Field or Method needs no decoding.
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 choose one of 64 offsets, each in the range 0 to 63; for example the value
        // 3 selects an offset of 11.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 15; break;
            case 1: shift = 52; break;
            case 2: shift = 33; break;
            case 3: shift = 11; break;
            case 4: shift = 44; break;
            case 5: shift = 54; break;
            case 6: shift = 39; break;
            case 7: shift = 28; break;
            case 8: shift = 57; break;
            case 9: shift = 36; break;
            case 10: shift = 3; break;
            case 11: shift = 34; break;
            case 12: shift = 47; break;
            case 13: shift = 26; break;
            case 14: shift = 42; break;
            case 15: shift = 37; break;
            case 16: shift = 5; break;
            case 17: shift = 14; break;
            case 18: shift = 19; break;
            case 19: shift = 20; break;
            case 20: shift = 24; break;
            case 21: shift = 63; break;
            case 22: shift = 29; break;
            case 23: shift = 10; break;
            case 24: shift = 30; break;
            case 25: shift = 12; break;
            case 26: shift = 49; break;
            case 27: shift = 61; break;
            case 28: shift = 38; break;
            case 29: shift = 8; break;
            case 30: shift = 25; break;
            case 31: shift = 40; break;
            case 32: shift = 4; break;
            case 33: shift = 56; break;
            case 34: shift = 23; break;
            case 35: shift = 45; break;
            case 36: shift = 31; break;
            case 37: shift = 6; break;
            case 38: shift = 1; break;
            case 39: shift = 16; break;
            case 40: shift = 59; break;
            case 41: shift = 48; break;
            case 42: shift = 43; break;
            case 43: shift = 9; break;
            case 44: shift = 41; break;
            case 45: shift = 58; break;
            case 46: shift = 51; break;
            case 47: shift = 17; break;
            case 48: shift = 62; break;
            case 49: shift = 27; break;
            case 50: shift = 53; break;
            case 51: shift = 35; break;
            case 52: shift = 22; break;
            case 53: shift = 0; break;
            case 54: shift = 46; break;
            case 55: shift = 2; break;
            case 56: shift = 32; break;
            case 57: shift = 7; break;
            case 58: shift = 13; break;
            case 59: shift = 18; break;
            case 60: shift = 21; break;
            case 61: shift = 60; break;
            case 62: shift = 50; break;
            default: shift = 55; break;
        }
        int offset = shift;
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Bits 0 to 41 form six 7-bit groups, highest first; each minus the offset wraps into
            // 0 to 127, so a group of 5 with offset 11 gives 5 - 11 + 128 = 122.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The six mask values repeat every six characters, so the seventh character uses the
            // first value again.
            int value = mask[i % mask.length];
            // A zero mask value ends the pass and leaves every later character as it was.
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Caching the text lets resolveClass, resolveField and resolveMethod read it by slot
        // index.
        decoded[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        Object[] table = entries;
        // Slots 0, 2, 3 and 4 start as strings and are resolved on demand.
        table[0] = "";
        // Slot 1 starts as the resolved int class, so decodeName and resolveClass return it
        // directly without reading the text.
        table[1] = int.class;
        decoded[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    private static Class resolveClass(long key) {
        // Decoding runs first so decoded[index] is filled before a string entry is looked up.
        int index = decodeName(key);
        Object entry = entries[index];
        Class type;
        try {
            if (entry instanceof String) {
                // The first lookup replaces the string with the Class, so later calls take the
                // direct return below.
                type = Class.forName(decoded[index]);
                entries[index] = type;
                return type;
            }
        } catch (Exception exception) {
            // Any lookup failure, such as a missing class, leaves the slot a string and surfaces
            // as a RuntimeException carrying only the cause's text.
            throw new RuntimeException(exception.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Matches only fields declared directly on the class, by equal name and identical type;
     * returns null if none match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Tries the class's own fields, then each superinterface depth first in declaration order,
     * returning null if none match.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findField(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Entry text is "owner<8>name<8>type" with the class keys in base 36
    private static Field resolveField(long key) {
        // The parts split at character 8; an owner part "a" is parsed in base 36 as 10 and
        // resolved by resolveClass, like the type part.
        int index = decodeName(key);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;
            // Walks from the owner up its superclasses, checking each class's own fields and then
            // its interfaces, until a match or the class named java.lang.Object.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], name, type);
                        if (inherited != null) {
                            entries[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching java.lang.Object without a match fails with a message naming the owner,
                // type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface, continues the walk from the class
                // resolved by the fixed key.
                if (current == null) {
                    current = resolveClass(259704168846166L);
                }
            }
        }
        // A slot already resolved holds the Field itself.
        return (Field) entry;
    }

    /**
     * A method matches only with an equal name, the identical return type, the same parameter
     * count and identical parameter types position by position; paramTypes needs at least
     * paramCount items.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries the class's own methods, then each superinterface depth first, returning null if none
     * match.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Entry text is "owner<8>name<8>param...<8>return<8>" with the class keys in base 36
    private static Method resolveMethod(long key) {
        int index = decodeName(key);
        Object entry = entries[index];
        if (entry instanceof String) {
            String spec = decoded[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            // Counts the separators after the name: with types "p1<8>r<8>" the loop finds two, so
            // typeCount is 2 and paramCount is 1; each type part needs a trailing separator.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, start);
                // Each type part is resolved in turn; the last one left in returnType is the
                // return type, and the earlier ones fill paramTypes.
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            // First pass checks only methods declared on the owner and its superclasses, so a
            // class method wins over an interface method.
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass switches to the class resolved by the fixed key and keeps
                // searching.
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(259704168846166L);
                    continue;
                }
            }
            Class searched = owner;
            // Second pass checks the interfaces of each class in the same chain, depth first.
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(259704168846166L);
                }
            }
            // With no match anywhere, the message lists owner, return type, name and parameter
            // types, for example "(int, long)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    // The first character of the call name selects getter, setter, static access or the kind of method call
    private static MethodHandle getMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String string, MethodType methodType, long key) {
        char c = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            // The four field kinds are instance getter, instance setter, static getter and static
            // setter; every other character resolves a method.
            if (c == '\u00c7' || c == 'k' || c == '\u00ff' || c == '\u00c5') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (c == '\u00c7') {
                    methodHandle = lookup.findGetter(owner, name, type);
                } else if (c == 'k') {
                    methodHandle = lookup.findSetter(owner, name, type);
                } else if (c == '\u00ff') {
                    methodHandle = lookup.findStaticGetter(owner, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'B' looks up a virtual method, 'b' a static one, and any other character a
                // special call checked against the lookup's own class.
                if (c == 'B') {
                    methodHandle = lookup.findVirtual(owner, name, handleType);
                } else if (c == 'b') {
                    methodHandle = lookup.findStatic(owner, name, handleType);
                } else {
                    methodHandle = lookup.findSpecial(owner, name, handleType, lookup.lookupClass());
                }
            }
            // The target handle gets a long parameter appended at the call type's last position,
            // so the trailing key argument is accepted and ignored; a call type
            // (Object,int,long)void turns a (Object,int)void handle into one with a long third
            // parameter.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            // The message names the exception class, the field or method being linked (or " null "
            // if resolution failed first), and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Resolves the target on first call, relinks the call site to it and performs the call
    private static Object invokeAndLink(MethodHandles.Lookup lookup, MutableCallSite callSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            // The call site always passes its key as the last argument, boxed as a Long in the
            // collected array.
            long key = (Long) objectArray[objectArray.length - 1];
            MethodHandle methodHandle = getMethodHandle(lookup, callSite, string, methodType, key);
            // Relinks the site with argument casts to its own type, so later calls bypass this
            // method and the resolution.
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // The current call still arrives as an array, so it is spread back into positional
            // arguments and run once here.
            methodHandle = methodHandle.asSpreader(Object[].class, objectArray.length);
            return methodHandle.invoke(objectArray);
        } catch (Throwable throwable) {
            // Rethrows the target's own exception unchanged, checked or not.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The site starts with a target that gathers all call arguments into one Object[] and prepends
     * the lookup, the site, the name and the type, then calls the handle from invokeHandle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = invokeHandle().asCollector(Object[].class, methodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, new Object[] {lookup, callSite, string, methodType});
            // Casts the collecting handle to the exact call type, which setTarget requires.
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            callSite.setTarget(methodHandle);
            return callSite;
        } catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(string).append(" : ")
                    .append(methodType.toString()).toString(), exception);
        }
    }

    /**
     * The cast to T is erased, so any throwable leaves unwrapped without a throws clause; the
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSubmitText(int index, long key) {
        // Cell 0 caches the submit text's call site; only the first successful link is kept.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Runs the bootstrap with this class's lookup, an empty name and (int,long)String;
                // a LinkageError is stored so every later call rethrows the same error.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the cast to String and the
            // int and long arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method on Strings, shared by both text call
        // sites.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures become the matching LinkageError before they are cached.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap shape: lookup, name and type in, CallSite out.
        Class<?>[] classArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType decodeType() {
        // Both text sites take an int index and a long key and return a String.
        Class<?>[] classArray = {int.class, long.class};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decodeTitleText(int index, long key) {
        // Cell 2 caches the title text's site, separate from the submit text's in cell 0.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle invokeHandle() {
        // Cell 3 caches the static handle that bootstrap uses as the first-call target of every
        // mutable site.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(ScrollPanel2.class, "", invokeType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallLinkage.keep(3, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(3, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        // Matches the shape of invokeAndLink: lookup, site, name, call type and the collected
        // arguments, returning Object.
        Class<?>[] classArray = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Holds a lazily linked value, or the linkage error raised while linking it
    private static final class CallLinkage {
        /**
         * Four cells, indexed 0 to 3 by the lookups above; a null cell means not yet linked.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps the first stored value, so threads racing on one cell all return the
         * winner's result.
         */
        static CallLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored error is thrown on every read, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
         * type equals the requested type, the third argument.
         */
        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                // Errors pass through unchanged; other throwables are wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            try {
                // The handle must take at least two parameters with a Lookup first, or linking
                // fails.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle of the class given as the
                // third argument, converting it to that type.
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // Defaults to IncompatibleClassChangeError, replaced by the error matching an access,
            // missing-method or missing-field exception.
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
            // The new error's cause is the original's cause, or the original exception when it has
            // none.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
