/*
 * Arranges a container's visible children in a grid and can resize the container to fit. Rows are
 * filled left to right, each column takes its widest child's width and each row its tallest
 * child's height. layout() is the entry point and needs setContainer to have been called first: it
 * reads the children, builds two index tables, derives column widths and row heights, optionally
 * resizes the container, and then places each child. Its error message comes from resolveString,
 * which links a call site once through LinkageCache and invokes it. The remaining static members
 * decode cached entries keyed by packed longs and resolve them through reflection into classes,
 * fields and methods. Those members are then turned into method handles that relink mutable call
 * sites on first call.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GridLayout implements Layout {
    /**
     * Passing this as the row count makes getRows derive the rows from the number of shown
     * children instead of using a fixed value.
     */
    public static final int AUTO_SIZE = 5000;
    private int columns;
    private final int rows;
    private final double verticalGap;
    private final double horizontalGap;
    private Insets margins;
    private boolean widthEnabled = true;
    private boolean heightEnabled = true;
    private Container6 container;
    // the children shown, read once a layout: the rows are counted from them for each row laid out
    private List<Element> shown;

    /**
     * Gaps are added only between neighbouring cells, never at the outer edges, where the margins
     * apply instead.
     */
    public GridLayout(double horizontalGap, double verticalGap, int rows, int columns, Insets margins) {
        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;
        this.rows = rows;
        this.columns = columns;
        this.margins = margins;
    }

    public int getColumns() {
        return this.columns;
    }

    public int getRows() {
        // With AUTO_SIZE the count comes from the children read by the latest layout() call,
        // rounded up; for example 7 children in 3 columns gives ceil(2.33) = 3 rows.
        if (this.rows == AUTO_SIZE) {
            return (int) Math.ceil((double) this.shown.size() / getColumns());
        } else {
            return rows;
        }
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public double getVerticalGap() {
        return verticalGap;
    }

    public double getHorizontalGap() {
        return horizontalGap;
    }

    public Insets getMargins() {
        return this.margins;
    }

    @Override
    public void setContainer(Container6 container) {
        this.container = container;
    }

    public void disableWidth() {
        this.widthEnabled = false;
    }

    public void disableHeight() {
        this.heightEnabled = false;
    }

    @Override
    public void layout() {
        // Both the fit check and every later getRows call depend on this list, so it must be read
        // first.
        shown = container.getVisibleChildren();
        // Rejects more children than cells, e.g. 2 fixed rows by 3 columns with 7 children; with
        // AUTO_SIZE the product always covers the children, so this never trips.
        if (getRows() * getColumns() < shown.size()) {
            throw new LayoutException(GridLayout.resolveString(1300, 342332746863041L));
        }
        // Children fill the grid row by row; grid is indexed by column first, grid2 by row first.
        Element[][] grid = new Element[getColumns()][getRows()];
        Element[][] grid2 = new Element[getRows()][getColumns()];
        int count = 0;
        int row = 0;
        for (Element kid : shown) {
            int col = 0;
            // The first child stays at row 0, column 0; later children take count modulo columns,
            // and a wrap to column 0 starts a new row. With 3 columns, child 3 lands at column 0,
            // row 1.
            if (count != 0) {
                col = count % getColumns();
                if (col == 0) {
                    row++;
                }
            }
            grid[col][row] = kid;
            grid2[row][col] = kid;
            count++;
        }
        // With no visible children nothing is measured, resized or moved.
        if (count > 0) {
            // Each column's width is the widest child found in that column's slice of grid; empty
            // cells are null and skipped, and widths start at 0.
            double[] maxWidths = new double[getColumns()];
            for (int col = 0; col < grid.length; col++) {
                for (Element kid : grid[col]) {
                    if (kid != null && kid.getWidth() > maxWidths[col]) {
                        maxWidths[col] = kid.getWidth();
                    }
                }
            }
            double[] maxHeights = new double[getRows()];
            // Despite the name, the index walks rows of grid2, so each entry becomes that row's
            // tallest child height.
            for (int col = 0; col < grid2.length; col++) {
                for (Element kid : grid2[col]) {
                    if (kid != null && kid.getHeight() > maxHeights[col]) {
                        maxHeights[col] = kid.getHeight();
                    }
                }
            }
            double sumWidth = 0;
            for (double d : maxWidths) {
                sumWidth += d;
            }
            double sumHeight = 0;
            for (double d : maxHeights) {
                sumHeight += d;
            }
            // The number of gaps is one fewer than the number of rows or columns.
            int lastRow = getRows() - 1;
            int lastColumn = getColumns() - 1;
            // For example, left and right margins of 10, column widths 40 and 60 and a gap of 5
            // give 10 + 10 + 100 + 1 × 5 = 125.
            double newContainerWidth = margins.left + margins.right + sumWidth + lastColumn * horizontalGap;
            double newContainerHeight = margins.top + margins.bottom + sumHeight + lastRow * verticalGap;
            // Each dimension is resized only while it has not been disabled; positions below are
            // computed either way.
            if (heightEnabled) {
                container.getBounds().setHeight(newContainerHeight);
            }
            if (widthEnabled) {
                container.getBounds().setWidth(newContainerWidth);
            }
            // Placement starts at the container's origin inside the top-left margin.
            double x = container.getX() + margins.left;
            double y = container.getY() + margins.top;
            for (int r = 0; r < getRows(); r++) {
                for (int c = 0; c < getColumns(); c++) {
                    Element e = grid2[r][c];
                    if (e != null) {
                        e.setX(x);
                        e.setY(y);
                        // The next column starts after this column's width plus the gap. Since
                        // cells fill row by row, null cells occur only at the end of the last row,
                        // so skipping them never shifts a later child.
                        x = x + maxWidths[c] + getHorizontalGap();
                    }
                }
                // Each new row restarts at the left margin and moves down by the finished row's
                // height plus the vertical gap.
                x = container.getX() + margins.left;
                y = y + maxHeights[r] + getVerticalGap();
            }
        }
    }

    /**
     * Assigned only through setNames; nothing else in the class reads it.
     */
    private static String[] names;
    /**
     * Per-slot entries: a String until resolveClass, resolveField or resolveMethod replaces it
     * with the Class, Field or Method it resolves to.
     */
    private static final Object[] constantCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry tells decodeEntry the slot is already done.
     */
    private static final String[] stringCache = new String[5];

    public static void setNames(String[] names) {
        GridLayout.names = names;
    }

    public static String[] getNames() {
        return names;
    }

    static {
        // Fills the entry slots before any static method can decode or resolve one.
        GridLayout.initCaches();
        if (GridLayout.getNames() != null) {
            GridLayout.setNames(new String[1]);
        }
    }

    // Decodes the encoded string of the slot named by the key once, caches it and returns the slot.
    private static int decodeEntry(long key) {
        // The slot is the key's top 18 bits and must be 0 to 4 to index the caches.
        int slot = (int)(key >>> 46);
        if (GridLayout.stringCache[slot] != null) {
            return slot;
        }
        // Entries already resolved to a Class, Field or Method need no text, so the slot is
        // returned unchanged.
        Object encoded = GridLayout.constantCache[slot];
        if (!(encoded instanceof String)) {
            return slot;
        }
        int shift = 0;
        // Six bits from bit 42, whose top two bits are shared with the slot, choose a shift; the
        // values 0 to 63 are all covered, and 63 falls to the default.
        switch ((int)(key >>> 42 & 63L)) {
            case 0: {
                shift = 58;
                break;
            }
            case 1: {
                shift = 25;
                break;
            }
            case 2: {
                shift = 63;
                break;
            }
            case 3: {
                shift = 41;
                break;
            }
            case 4: {
                shift = 62;
                break;
            }
            case 5: {
                shift = 59;
                break;
            }
            case 6: {
                shift = 31;
                break;
            }
            case 7: {
                shift = 45;
                break;
            }
            case 8: {
                shift = 60;
                break;
            }
            case 9: {
                shift = 28;
                break;
            }
            case 10: {
                shift = 37;
                break;
            }
            case 11: {
                shift = 46;
                break;
            }
            case 12: {
                shift = 50;
                break;
            }
            case 13: {
                shift = 57;
                break;
            }
            case 14: {
                shift = 24;
                break;
            }
            case 15: {
                shift = 39;
                break;
            }
            case 16: {
                shift = 38;
                break;
            }
            case 17: {
                shift = 56;
                break;
            }
            case 18: {
                shift = 43;
                break;
            }
            case 19: {
                shift = 52;
                break;
            }
            case 20: {
                shift = 18;
                break;
            }
            case 21: {
                shift = 5;
                break;
            }
            case 22: {
                shift = 4;
                break;
            }
            case 23: {
                shift = 22;
                break;
            }
            case 24: {
                shift = 61;
                break;
            }
            case 25: {
                shift = 35;
                break;
            }
            case 26: {
                shift = 9;
                break;
            }
            case 27: {
                shift = 23;
                break;
            }
            case 28: {
                shift = 10;
                break;
            }
            case 29: {
                shift = 12;
                break;
            }
            case 30: {
                shift = 19;
                break;
            }
            case 31: {
                shift = 26;
                break;
            }
            case 32: {
                shift = 32;
                break;
            }
            case 33: {
                shift = 53;
                break;
            }
            case 34: {
                shift = 6;
                break;
            }
            case 35: {
                shift = 36;
                break;
            }
            case 36: {
                shift = 55;
                break;
            }
            case 37: {
                shift = 27;
                break;
            }
            case 38: {
                shift = 0;
                break;
            }
            case 39: {
                shift = 16;
                break;
            }
            case 40: {
                shift = 40;
                break;
            }
            case 41: {
                shift = 13;
                break;
            }
            case 42: {
                shift = 49;
                break;
            }
            case 43: {
                shift = 51;
                break;
            }
            case 44: {
                shift = 14;
                break;
            }
            case 45: {
                shift = 1;
                break;
            }
            case 46: {
                shift = 8;
                break;
            }
            case 47: {
                shift = 21;
                break;
            }
            case 48: {
                shift = 20;
                break;
            }
            case 49: {
                shift = 42;
                break;
            }
            case 50: {
                shift = 2;
                break;
            }
            case 51: {
                shift = 34;
                break;
            }
            case 52: {
                shift = 54;
                break;
            }
            case 53: {
                shift = 11;
                break;
            }
            case 54: {
                shift = 33;
                break;
            }
            case 55: {
                shift = 7;
                break;
            }
            case 56: {
                shift = 30;
                break;
            }
            case 57: {
                shift = 48;
                break;
            }
            case 58: {
                shift = 44;
                break;
            }
            case 59: {
                shift = 17;
                break;
            }
            case 60: {
                shift = 15;
                break;
            }
            case 61: {
                shift = 47;
                break;
            }
            case 62: {
                shift = 3;
                break;
            }
            default: {
                shift = 29;
            }
        }
        // The low 42 bits hold six 7-bit groups, the first from bits 35 to 41 and the last from
        // bits 0 to 6. Each group minus the shift is wrapped into 0 to 127; for example a group of
        // 10 with shift 29 gives 10 − 29 + 128 = 109.
        int[] keyBytes = new int[6];
        int pos = 0;
        while (pos < 6) {
            int value = (int)(key >>> 7 * (5 - pos) & 0x7FL) - shift;
            if (value < 0) {
                value += 128;
            }
            keyBytes[pos] = value;
            ++pos;
        }
        char[] chars = ((String)encoded).toCharArray();
        int charPos = 0;
        while (charPos < chars.length) {
            // Characters are XORed with the six key values in turn; a zero value stops the pass
            // and leaves the remaining characters as they were.
            int keyByte = keyBytes[charPos % keyBytes.length];
            if (keyByte == 0) {
                break;
            }
            chars[charPos] = (char)(chars[charPos] ^ keyByte);
            ++charPos;
        }
        // Caching here means a slot is decoded at most once, even when later resolved to another
        // object.
        GridLayout.stringCache[slot] = new String(chars);
        return slot;
    }

    private static void initCaches() {
        GridLayout.constantCache[0] = "";
        // The slot holds int's Class from the start, so resolveClass returns it without
        // Class.forName; the name text is filled as well so decodeEntry treats the slot as
        // decoded.
        GridLayout.constantCache[1] = Integer.TYPE;
        GridLayout.stringCache[1] = "java/lang/Integer";
        GridLayout.constantCache[2] = "";
        GridLayout.constantCache[3] = "";
        GridLayout.constantCache[4] = "";
    }

    // Loads the class named by an encoded entry and caches it in place of the entry.
    private static Class resolveClass(long key) {
        Class type;
        int slot = GridLayout.decodeEntry(key);
        Object cached = GridLayout.constantCache[slot];
        if (cached instanceof String) {
            try {
                // Any lookup failure, such as an unknown name, becomes a RuntimeException carrying
                // the exception's text.
                type = Class.forName(GridLayout.stringCache[slot]);
            }
            catch (Exception exception) {
                throw new RuntimeException(exception.toString());
            }
            // Later calls for this key get the Class straight from the cache.
            GridLayout.constantCache[slot] = type;
        } else {
            type = (Class)cached;
        }
        return type;
    }

    /**
     * Matches only fields declared on the class itself, by exact name and exact type; returns null
     * when none match.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * Checks the type's own fields, then recurses depth-first through its superinterfaces,
     * returning the first match or null.
     */
    private static Field findInterfaceField(Class clazz, String name, Class type) {
        Field result = GridLayout.findDeclaredField(clazz, name, type);
        if (result != null) {
            return result;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field found = GridLayout.findInterfaceField(interfaces[i], name, type);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    // Resolves a field from an encoded "owner, name, type" entry, searching superclasses and interfaces.
    private static Field resolveField(long key) {
        int slot = GridLayout.decodeEntry(key);
        Object cached = GridLayout.constantCache[slot];
        if (cached instanceof String) {
            String descriptor = GridLayout.stringCache[slot];
            // The descriptor holds parts separated by character code 8: owner key, field name,
            // type key; the keys are base-36 numbers passed back to resolveClass.
            int sep = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, sep), 36));
            Class clazz = owner;
            String name = descriptor.substring(sep + 1, sep = descriptor.indexOf(8, sep + 1));
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(sep + 1), 36));
            Field field;
            // Each class in the chain is checked for a declared field, then for one in its
            // interfaces, before moving to the superclass.
            while (true) {
                if ((field = GridLayout.findDeclaredField(clazz, name, fieldType)) != null) break;
                Class[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = GridLayout.findInterfaceField(interfaces[i], name, fieldType);
                        if (field == null) continue;
                        GridLayout.constantCache[slot] = field;
                        return field;
                    }
                }
                // java.lang.Object is the last class searched; failing there throws with owner,
                // type and name in the message.
                if (clazz.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                clazz = clazz.getSuperclass();
                // When a class has no superclass, the search carries on from the class resolved
                // from the fixed key.
                if (clazz != null) continue;
                clazz = resolveClass(259093799977841L);
            }
            GridLayout.constantCache[slot] = field;
            return field;
        }
        return (Field)cached;
    }

    /**
     * A method matches when its name, return type, parameter count and each parameter type are
     * identical; returns null otherwise.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class retType, int paramCount, Class[] paramTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            Class[] parameterTypes;
            if (!method.getName().equals(name) || method.getReturnType() != retType || (parameterTypes = method.getParameterTypes()).length != paramCount) continue;
            int i = 0;
            while (true) {
                if (i >= paramCount) {
                    return method;
                }
                if (parameterTypes[i] != paramTypes[i]) break;
                ++i;
            }
        }
        return null;
    }

    /**
     * Checks the type's own methods, then recurses depth-first through its superinterfaces.
     */
    private static Method findInterfaceMethod(Class clazz, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method result = GridLayout.findDeclaredMethod(clazz, name, retType, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method found = GridLayout.findInterfaceMethod(interfaces[i], name, retType, paramCount, paramTypes);
                if (found == null) continue;
                return found;
            }
        }
        return null;
    }

    // Resolves a method from an encoded "owner, name, parameter types..., return type" entry.
    private static Method resolveMethod(long key) {
        int slot = GridLayout.decodeEntry(key);
        Object cached = GridLayout.constantCache[slot];
        if (cached instanceof String) {
            String descriptor = GridLayout.stringCache[slot];
            int sep = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, sep), 36));
            String name = descriptor.substring(sep + 1, sep = descriptor.indexOf(8, sep + 1));
            // Counts the separators after the name, one per type entry, so every type, return type
            // included, must end with a separator. For example, name, P1, P2, R, each followed by
            // a separator, gives 3 types and 2 parameters.
            int typeCount = -1;
            int next = sep;
            do {
                ++typeCount;
                ++next;
            } while ((next = descriptor.indexOf(8, next)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            // The last type listed is the return type.
            Class returnType = null;
            int start = sep + 1;
            // Every type is resolved into returnType in turn, so after the loop it holds the last
            // one, while earlier ones also fill paramTypes.
            for (int t = 0; t < typeCount; ++t) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }
                start = end + 1;
            }
            // Declared methods of the class chain are searched first, up to and including
            // java.lang.Object.
            Class clazz = owner;
            while (true) {
                Method method = GridLayout.findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    GridLayout.constantCache[slot] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(259093799977841L);
                    continue;
                }
            }
            // Only if no class declares the method are the interfaces of each class in the chain
            // searched, again from the owner upward.
            Class searched = owner;
            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = GridLayout.findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            GridLayout.constantCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(259093799977841L);
                }
            }
            // The message lists owner, return type, name and the parameter types separated by
            // commas.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                stringBuffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)cached;
    }

    // The first character of the call name selects the kind of field or method handle.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long key) {
        // T, Ñ, e and è request an instance getter, instance setter, static getter and static
        // setter; F and R request a virtual and a static method; any other character requests a
        // special call resolved against the lookup's class.
        char kind = string.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == '\u00e8' || kind == 'T' || kind == '\u00d1' || kind == 'e') {
                field = GridLayout.resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'T') {
                    methodHandle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == '\u00d1') {
                    methodHandle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'e') {
                    methodHandle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = GridLayout.resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'F') {
                    methodHandle = lookup.findVirtual(owner, name, handleType);
                } else if (kind == 'R') {
                    methodHandle = lookup.findStatic(owner, name, handleType);
                } else {
                    methodHandle = lookup.findSpecial(owner, name, handleType, lookup.lookupClass());
                }
            }
            // Inserts an ignored long at the position of the call site's last parameter, so the
            // handle accepts the key that each such call passes last.
            methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            // The message names the exception class, the member being resolved if any, and the
            // exception's text.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return methodHandle;
    }

    // Links the call site to the resolved handle on first use and invokes it.
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            // The key travels as the last call argument and selects the entry to resolve.
            MethodHandle methodHandle = GridLayout.createHandle(lookup, mutableCallSite, string, methodType, (Long)objectArray[objectArray.length - 1]);
            // Relinking means later calls through this site go straight to the member without
            // resolving again; explicitCastArguments adapts boxing and reference types to the
            // site's type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // This first call still goes through the collected Object[], which is spread back into
            // arguments, key included.
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not.
            throw GridLayout.rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The initial target collects all call arguments into an Object[] and prepends the
            // lookup, the site, the call name and the type, so the first call reaches the handle
            // from invokerHandle.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(GridLayout.invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType), methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * The unchecked cast lets a checked throwable leave without being declared or wrapped; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String resolveString(int index, long key) {
        // Cell 0 keeps the linked string call site, or the LinkageError from linking it, so
        // linking is attempted once.
        LinkageCache linkageCache = LinkageCache.cells.get(0);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.keep(0, LinkageCache.site(GridLayout.bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", GridLayout.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCache = LinkageCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact static types int, long and String to match the site's
            // type.
            return (String)((CallSite)linkageCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Rethrows whatever the target throws, unchanged.
            throw LinkageCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 keeps the handle to Strings.bootstrap, or the error from looking it up.
        LinkageCache linkageCache = LinkageCache.cells.get(1);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", GridLayout.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflection failures are stored as matching LinkageErrors, so every later call
                // rethrows the same error.
                linkageCache = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCache = LinkageCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodHandle invokerHandle() {
        // Cell 2 keeps the static handle whose type is invokerType, matching invokeSite's
        // parameters.
        LinkageCache linkageCache = LinkageCache.cells.get(2);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.keep(2, MethodHandles.lookup().findStatic(GridLayout.class, "", GridLayout.invokerType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCache = LinkageCache.keep(2, null, LinkageCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCache = LinkageCache.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkageCache.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Holds a lazily computed value or the LinkageError from computing it, one cell per slot.
     */
    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only the first value stored in a cell is kept; a racing caller gets the stored entry
         * instead of its own, so all callers share one result.
         */
        static LinkageCache keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored error is thrown again on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the requested type in the third argument.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object;
                if (!((object = methodHandle.invokeWithArguments(objectArray)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first, and passes its
         * result through an identity of the class in the third argument, which casts it to that
         * class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type chooses the error,
         * defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() != null ? (Throwable)reflectiveOperationException.getCause() : reflectiveOperationException);
            return linkageError;
        }

        /**
         * Same unchecked rethrow as GridLayout.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
