/*
 * Screen is a labelled panel whose body is a single text child, with padding and listener state
 * that other classes in the package read through static accessors. The child's text comes from
 * stringSite, which links one shared call site on first use and caches it, or the error from
 * linking it, in BootstrapLinkage. The rest of the class is a small linkage table. decodeName
 * unscrambles an entry's name; loadClass, resolveField6 and resolveMethod6 turn it into a Class,
 * Field or Method and store that back in the same cell. createHandle, invokeBootstrap and
 * bootstrap4 build mutable call sites that resolve their target from a key on the first call and
 * then relink to it.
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

public class Screen extends LabelPanel {

    /**
     * Created once in the constructor and added as the panel's child; returned by both getCanvas
     * and canvasOf.
     */
    private final TextLabel canvas;

    /**
     * Stays null until setListener is called, so getListener and listenerOf can return null.
     */
    private ContentPanel listener;

    // space kept free at the left of the row, before the title
    private double padding;

    /* ========== LINKAGE TABLE CLASS HEADER ========== */

    private static final Object[] linkCells = new Object[5];
    /**
     * Parallel tables. A linkCells entry is either a String, meaning not yet resolved, or the
     * resolved Class, Field or Method. The linkNames entry at the same index holds the decoded
     * name once decodeName has run or initConstants has filled it.
     */
    private static final String[] linkNames = new String[5];

    static {

        // Fills the tables when the class initializes, before any key can be decoded.
        initConstants();
    }

    public Screen(String title) {

        super(title, true);

        // A second setLayout call follows at the end of this constructor, after the child and
        // listeners are in place.
        setLayout(new GridLayout(0.0, 0.0, 3, 1, new Insets(0, 0, 0, 0)));

        // The text is produced by the shared string call site; the first construction also links
        // that site.
        canvas = new TextLabel(stringSite(831, 315057974009933L), 0.2f, true);

        addChild(canvas);

        this.getLabel().setFont(Font2.DEFAULT);
        this.getLabel().addHandler(null, new Handler(this));

        addTickListener(new UpdateListener(this));
        // Layout2 receives this panel only after the canvas has been added and the handlers
        // registered.
        setLayout(new Layout2(this));
    }

    public void setPadding(double padding) {

        // No range check is made, so negative or NaN values are stored as given.
        this.padding = padding;
    }

    /**
     * Package-level static reader of the private padding; a null argument throws
     * NullPointerException.
     */
    static double paddingOf(Screen n) {

        return n.padding;
    }

    public TextLabel getCanvas() {

        return canvas;
    }

    /**
     * The field's ContentPanel is returned through the wider Widget type, and it can be null.
     */
    public Widget getListener() {

        return listener;
    }

    public void setListener(ContentPanel listener) {

        this.listener = listener;
    }

    /**
     * Static package-level readers of the two private fields.
     */
    static TextLabel canvasOf(Screen n) {

        return n.canvas;
    }

    static ContentPanel listenerOf(Screen n) {

        return n.listener;
    }

    /* ========== LINKAGE TABLE DECODER ========== */

    private static int decodeName(long key) {

        // The key packs several fields. The top 18 bits give the table index, so a value outside 0
        // to 4 throws ArrayIndexOutOfBoundsException. Bits 42 to 47 select an offset, and the low
        // 42 bits hold six 7-bit mask groups.
        int index = (int) (key >>> 46);

        // A name that is already decoded is returned at once, so each index is decoded at most
        // once.
        if (linkNames[index] != null) return index;

        Object value = linkCells[index];

        // Cells that already hold a resolved object, such as the int.class cell, need no decoding.
        if (!(value instanceof String)) return index;

        int key0;

        // The six bits choose one of 64 offsets; the default arm covers the value 63.
        switch ((int) (key >>> 42 & 0x3f)) {

            case 0:
                key0 = 8;
                break;
            case 1:
                key0 = 11;
                break;
            case 2:
                key0 = 61;
                break;
            case 3:
                key0 = 12;
                break;
            case 4:
                key0 = 22;
                break;
            case 5:
                key0 = 14;
                break;
            case 6:
                key0 = 16;
                break;
            case 7:
                key0 = 59;
                break;
            case 8:
                key0 = 56;
                break;
            case 9:
                key0 = 25;
                break;
            case 10:
                key0 = 13;
                break;
            case 11:
                key0 = 42;
                break;
            case 12:
                key0 = 26;
                break;
            case 13:
                key0 = 46;
                break;
            case 14:
                key0 = 2;
                break;
            case 15:
                key0 = 54;
                break;
            case 16:
                key0 = 19;
                break;
            case 17:
                key0 = 4;
                break;
            case 18:
                key0 = 55;
                break;
            case 19:
                key0 = 32;
                break;
            case 20:
                key0 = 62;
                break;
            case 21:
                key0 = 43;
                break;
            case 22:
                key0 = 9;
                break;
            case 23:
                key0 = 31;
                break;
            case 24:
                key0 = 33;
                break;
            case 25:
                key0 = 36;
                break;
            case 26:
                key0 = 18;
                break;
            case 27:
                key0 = 58;
                break;
            case 28:
                key0 = 44;
                break;
            case 29:
                key0 = 27;
                break;
            case 30:
                key0 = 39;
                break;
            case 31:
                key0 = 40;
                break;
            case 32:
                key0 = 60;
                break;
            case 33:
                key0 = 38;
                break;
            case 34:
                key0 = 37;
                break;
            case 35:
                key0 = 52;
                break;
            case 36:
                key0 = 17;
                break;
            case 37:
                key0 = 23;
                break;
            case 38:
                key0 = 41;
                break;
            case 39:
                key0 = 6;
                break;
            case 40:
                key0 = 35;
                break;
            case 41:
                key0 = 10;
                break;
            case 42:
                key0 = 24;
                break;
            case 43:
                key0 = 0;
                break;
            case 44:
                key0 = 50;
                break;
            case 45:
                key0 = 15;
                break;
            case 46:
                key0 = 5;
                break;
            case 47:
                key0 = 3;
                break;
            case 48:
                key0 = 34;
                break;
            case 49:
                key0 = 63;
                break;
            case 50:
                key0 = 7;
                break;
            case 51:
                key0 = 1;
                break;
            case 52:
                key0 = 49;
                break;
            case 53:
                key0 = 20;
                break;
            case 54:
                key0 = 48;
                break;
            case 55:
                key0 = 51;
                break;
            case 56:
                key0 = 53;
                break;
            case 57:
                key0 = 21;
                break;
            case 58:
                key0 = 45;
                break;
            case 59:
                key0 = 47;
                break;
            case 60:
                key0 = 57;
                break;
            case 61:
                key0 = 28;
                break;
            case 62:
                key0 = 29;
                break;
            default:
                key0 = 30;
                break;
        }

        // The offset is kept here because key0 is reused as scratch in the loop below.
        int key1 = key0;

        int[] key2 = new int[6];

        // Groups are read from the most significant end: i = 0 shifts by 35 and i = 5 shifts by 0.
        // The offset is subtracted from each group and the result is wrapped into 0 to 127; for
        // example, a group of 5 with an offset of 8 gives -3, which becomes 125.
        for (int i = 0; i < 6; i++) {

            key0 = (int) (key >>> 7 * (5 - i) & 0x7f) - key1;
            key2[i] = key0 < 0 ? key0 + 128 : key0;
        }

        // toCharArray returns a copy, so the String in linkCells keeps marking the cell as
        // unresolved.
        char[] key3 = ((String) value).toCharArray();

        for (int i = 0; i < key3.length; i++) {

            // The six masks repeat every six characters.
            key0 = key2[i % key2.length];

            // A zero mask stops the loop, so every character from that point on keeps its stored
            // value, even where a later mask is nonzero.
            if (key0 == 0) break;
            key3[i] ^= key0;
        }

        // The name is cached here while the cell keeps its String; resolvers use that String as
        // the signal to resolve the name.
        linkNames[index] = new String(key3);

        return index;
    }

    private static void initConstants() {

        // Index 1 is resolved in advance: its cell holds int.class and its name is filled in, so
        // decodeName returns early and loadClass returns the Class directly. The other cells hold
        // Strings that mark them as unresolved.
        Object[] cells = linkCells;
        cells[0] = "";
        cells[1] = int.class;
        String[] names = linkNames;
        names[1] = "" + (char) 106 + (char) 97 + (char) 118 + (char) 97 + (char) 47 + (char) 108 + (char) 97 + (char) 110 + (char) 103 + (char) 47 + (char) 73 + (char) 110 + (char) 116 + (char) 101 + (char) 103 + (char) 101 + (char) 114;
        cells[2] = "";
        cells[3] = "";
        cells[4] = "";
    }

    /*
     * Given a key into the linkage table, load and return the corresponding Class instance.
     */
    private static Class loadClass(long key) {

        Object value = null;

        // Decoding must come first so that linkNames[index] is filled before Class.forName reads
        // it.
        int index = decodeName(key);

        Object cell = linkCells[index];

        try {

            // On the first lookup the decoded name is loaded, and the Class replaces the String so
            // that later calls return it from the cell.
            if (cell instanceof String) {

                Class result;

                result = Class.forName(linkNames[index]);
                linkCells[index] = result;

                return result;
            }
        } catch (Exception e) {

            // Any failure, such as ClassNotFoundException, is rethrown carrying only its toString
            // text, with no cause attached.
            throw new RuntimeException(e.toString());
        }

        // Already resolved. Keys given to loadClass must point at class entries, because a Field
        // or Method cell fails this cast.
        return (Class) cell;
    }

    private static Field findField6(Class owner, String name, Class type) {

        // Only fields declared directly on owner, at any access level, are searched. The name must
        // be equal and the type must be the identical Class; the first match wins, and null means
        // no match.
        for (Field value : owner.getDeclaredFields()) {

            if ((value.getName().equals(name)) && (value.getType() == type)) {

                return value;
            }
        }

        return null;
    }

    /**
     * Checks owner itself, then each of its super-interfaces depth-first, in declaration order;
     * superclasses are not visited here.
     */
    private static Field findFieldRecursive(Class owner, String name, Class type) {

        Field value = findField6(owner, name, type);

        if (value != null) return value;

        Class[] interfaces;

        if ((interfaces = owner.getInterfaces()) != null) {

            for (int i = 0; i < interfaces.length; i++) {

                value = findFieldRecursive(interfaces[i], name, type);
                if (value != null) return value;
            }
        }

        return null;
    }

    private static Field resolveField6(long key) {

        int index = decodeName(key);

        Object cell = linkCells[index];

        if (cell instanceof String) {

            // A field spec has three parts separated by char 8: a base-36 class key, the field
            // name, and a base-36 type key. For example, a key part "1z" parses to 1*36 + 35 = 71.
            // Each key is itself a table key and is resolved through loadClass.
            String spec = linkNames[index];

            int start, end;

            start = 0;
            end = spec.indexOf(8);

            Class enclosing = loadClass(Long.parseLong(spec.substring(start, end), 36));

            start = end + 1;
            end = spec.indexOf(8, start);

            String field = spec.substring(start, end);

            start = end + 1;

            // The type key runs to the end of the spec, so it needs no closing separator.
            Class type = loadClass(Long.parseLong(spec.substring(start), 36));

            Class unit = enclosing;

            // For each class in the chain, its declared fields are searched first and then its
            // interfaces recursively; the search then moves to the superclass. The loop ends after
            // the class whose name matches the built string has been checked. A null superclass is
            // replaced by the class at a fixed key, and the search continues from there.
            for (; ; ) {

                Field value = findField6(unit, field, type);

                if (value != null) {
                    // The Field overwrites the String, so later calls take the cached path at the
                    // end of the method.
                    linkCells[index] = value;
                    return value;
                }

                Class[] interfaces;

                if ((interfaces = unit.getInterfaces()) != null) {

                    for (int i = 0; i < interfaces.length; i++) {

                        value = findFieldRecursive(interfaces[i], field, type);
                        if (value != null) {
                            linkCells[index] = value;
                            return value;
                        }
                    }
                }

                if (unit.getName().equals("" + (char) 106 + (char) 97 + (char) 118 + (char) 97 + (char) 46 + (char) 108 + (char) 97 + (char) 110 + (char) 103 + (char) 46 + (char) 79 + (char) 98 + (char) 106 + (char) 101 + (char) 99 + (char) 116))
                    break;

                unit = unit.getSuperclass();

                if (unit == null) {
                    unit = loadClass(251986123929542L);
                }
            }

            // Reached only when the chain ends without a match; the message names the enclosing
            // class, the type and the field.
            StringBuffer buf = new StringBuffer();

            buf.append("NoSuchFieldException in ")
                    .append(enclosing.getName())
                    .append(' ')
                    .append(type.getName())
                    .append(' ')
                    .append(field);

            throw new RuntimeException(buf.toString());
        }

        return (Field) cell;
    }

    private static Method findMethod6(Class owner, String name, Class returnType, int paramCount, Class[] params) {

        int j;

        // Matches on name, identical return type, equal parameter count and identical parameter
        // types in order. With zero parameters the inner loop does not run, j stays 0, and the
        // method matches at once.
        for (Method value : owner.getDeclaredMethods()) {

            if ((value.getName().equals(name)) && (value.getReturnType() == returnType)) {

                Class[] paramTypes = value.getParameterTypes();

                if (paramTypes.length == paramCount) {

                    for (j = 0; j < paramCount; j++) {

                        if (paramTypes[j] != params[j]) break;
                    }

                    if (j == paramCount) return value;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first interface walk as findFieldRecursive, without visiting superclasses.
     */
    private static Method findMethodRecursive(Class owner, String name, Class returnType, int paramCount, Class[] params) {

        Method value = findMethod6(owner, name, returnType, paramCount, params);

        if (value != null) return value;

        Class[] interfaces;

        int i;

        if ((interfaces = owner.getInterfaces()) != null) {

            for (i = 0; i < interfaces.length; i++) {

                value = findMethodRecursive(interfaces[i], name, returnType, paramCount, params);
                if (value != null) return value;
            }
        }

        return null;
    }

    private static Method resolveMethod6(long key) {

        int index = decodeName(key);

        Object cell = linkCells[index];

        if (cell instanceof String) {

            // A method spec is a class key, the name, then the parameter type keys and finally the
            // return type key. Each type key must be followed by a char 8, including the last one.
            String spec = linkNames[index];

            int start, end;

            start = 0;
            end = spec.indexOf(8);

            Class enclosing = loadClass(Long.parseLong(spec.substring(start, end), 36));

            start = end + 1;
            end = spec.indexOf(8, start);

            String name = spec.substring(start, end);

            // count the type keys after the name; the last of them is the return type
            int count = -1;
            // Each pass counts one type key and finds the separator after it. For a spec
            // K<8>m<8>A<8>B<8>R<8>, the passes find the separators after A, B and R, and the next
            // search returns -1, which gives count 3 and paramCount 2.
            int pos = end;
            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);

            Class returnType = null;

            int j;
            int paramCount;

            // A spec with no type keys gives count 0, so the size here is -1 and
            // NegativeArraySizeException is thrown.
            Class[] params = new Class[paramCount = count - 1];

            start = end + 1;

            for (j = 0; j < count; j++) {

                end = spec.indexOf(8, start);
                // Every parsed key passes through returnType. The first paramCount keys are also
                // copied into params, so after the loop returnType holds only the last key.
                returnType = loadClass(Long.parseLong(spec.substring(start, end), 36));

                if (j < paramCount) {
                    params[j] = returnType;
                }

                start = end + 1;
            }

            Class unit = enclosing;

            // First pass: the declared methods of each class up the superclass chain. Because of
            // this, a method declared on any class in the chain wins over an interface method.
            for (; ; ) {

                Method value = findMethod6(unit, name, returnType, paramCount, params);

                if (value != null) {
                    linkCells[index] = value;
                    return value;
                }

                if (unit.getName().equals("" + (char) 106 + (char) 97 + (char) 118 + (char) 97 + (char) 46 + (char) 108 + (char) 97 + (char) 110 + (char) 103 + (char) 46 + (char) 79 + (char) 98 + (char) 106 + (char) 101 + (char) 99 + (char) 116))
                    break;

                unit = unit.getSuperclass();

                if (unit == null) {
                    unit = loadClass(251986123929542L);
                    continue;
                }
            }

            // Second pass: restarts at the enclosing class and searches each class's interfaces
            // recursively, ending at the same terminating class name.
            unit = enclosing;

            Class[] interfaces;

            for (; ; ) {

                if ((interfaces = unit.getInterfaces()) != null) {

                    for (j = 0; j < interfaces.length; j++) {

                        Method value = findMethodRecursive(interfaces[j], name, returnType, paramCount, params);
                        if (value != null) {
                            linkCells[index] = value;
                            return value;
                        }
                    }
                }

                if (unit.getName().equals("" + (char) 106 + (char) 97 + (char) 118 + (char) 97 + (char) 46 + (char) 108 + (char) 97 + (char) 110 + (char) 103 + (char) 46 + (char) 79 + (char) 98 + (char) 106 + (char) 101 + (char) 99 + (char) 116)) {
                    break;
                }

                if ((unit = unit.getSuperclass()) == null) {

                    unit = loadClass(251986123929542L);
                }
            }

            // The message lists the parameter types, separated by commas, inside parentheses.
            StringBuffer buf = new StringBuffer();

            buf.append("NoSuchMethodException in ")
                    .append(enclosing.getName())
                    .append(' ')
                    .append(returnType.getName())
                    .append(' ')
                    .append(name)
                    .append('(');

            for (j = 0; j < paramCount; j++) {

                buf.append(params[j].getName());
                if (j + 1 < paramCount) buf.append(", ");
            }

            buf.append(')');

            throw new RuntimeException(buf.toString());

        } else {

            return (Method) cell;
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, long key) {

        // The first character of the call-site name selects the kind of access. These six codes
        // are compared against it, and any other character falls through to findSpecial.
        final char virtualCall = (char) 83;
        final char getter = (char) 211;
        final char setter = (char) 199;
        final char staticGetter = (char) 248;
        final char staticSetter = (char) 245;
        final char staticCall = (char) 220;

        MethodHandle handle = null;

        Field field = null;
        Method method = null;

        char kind = siteName.charAt(0);

        try {

            if (kind == staticGetter || kind == staticSetter
                    || kind == setter || kind == getter) {

                // All four field kinds take the owner, name and type from the resolved Field, so
                // the lookup's own access rules decide whether the handle can be made.
                field = resolveField6(key);

                Class owner = field.getDeclaringClass();
                String name = field.getName();

                Class fieldType = field.getType();

                if (kind == getter) {

                    handle = lookup.findGetter(owner, name, fieldType);

                } else if (kind == setter) {

                    handle = lookup.findSetter(owner, name, fieldType);

                } else if (kind == staticGetter) {

                    handle = lookup.findStaticGetter(owner, name, fieldType);

                } else {

                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }

            } else {

                method = resolveMethod6(key);

                Class owner = method.getDeclaringClass();
                String name = method.getName();

                // The MethodType is rebuilt from the reflected Method, so it matches the declared
                // signature exactly.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (kind == virtualCall) {

                    handle = lookup.findVirtual(owner, name, methodType);

                } else if (kind == staticCall) {

                    handle = lookup.findStatic(owner, name, methodType);

                } else {

                    // Any code other than virtualCall or staticCall is linked as a special call,
                    // with the lookup's class as the caller.
                    handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
                }
            }

            // A call site's last parameter is the long key, and the target does not take it.
            // Adding an ignored long there gives the handle the site's shape; for example, an
            // instance getter (Owner)T becomes (Owner,long)T when parameterCount is 2, by dropping
            // at position 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

        } catch (Exception ex) {

            // The message gives the exception class, the resolved member if one was found, and the
            // exception text; the cause is not attached.
            StringBuilder message = new StringBuilder();

            message.append(ex.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(ex.toString());

            throw new RuntimeException(message.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, Object[] args) {

        try {

            // Each site passes its key as the last argument, and it arrives here boxed as a Long.
            MethodHandle hnd = createHandle(lookup, site, siteName, type, (Long) args[args.length - 1]);

            // After this relink, later calls through the site go straight to the resolved target
            // and no longer pass through this method.
            site.setTarget(MethodHandles.explicitCastArguments(hnd, type));

            // The current call is finished by spreading all arguments, key included, into the
            // handle; the dropped long parameter absorbs the key.
            return hnd.asSpreader(Object[].class, args.length).invoke(args);

        } catch (Throwable thrown) {

            // The original Throwable propagates unchanged, checked or not.
            throw rethrow(thrown);
        }
    }

    /*
     * Creates a mutable call site that, on its first call, resolves its target
     * from the key passed as the last argument and relinks itself to it.
     */
    private static CallSite bootstrap4(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {

        // The site starts with the call's own type, and that type is what both targets are cast
        // to.
        MutableCallSite site = new MutableCallSite(siteType);

        try {

            // asCollector packs every site argument into an Object[], and insertArguments binds
            // the lookup, site, name and type in front. The resulting handle has the shape of
            // invokeBootstrap.
            MethodHandle boot = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, siteType.parameterCount()),
                    0, lookup, site, siteName, siteType);

            // The initial target is this collecting handle, which stays in place until the first
            // call replaces it.
            site.setTarget(MethodHandles.explicitCastArguments(boot, siteType));

        } catch (Exception e) {

            // The message names the site and its type, and the underlying exception is kept as the
            // cause.
            StringBuilder message = new StringBuilder();

            message.append("").append(" : ")
                    .append(siteName).append(" : ")
                    .append(siteType.toString());

            throw new RuntimeException(message.toString(), e);
        }

        return site;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {

        // The cast to T is erased, so any Throwable, including a checked one, is thrown without
        // being declared. The RuntimeException return type only lets callers write throw
        // rethrow(x); the method never returns.
        throw (T) x;
    }

    /*
     * Caches a lazily linked call site or handle per cell, or the error raised while linking it.
     */
    private static final class BootstrapLinkage {

        /**
         * Three cells: 0 for the string call site, 1 for the bootstrap handle and 2 for the invoke
         * handle.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells;

        /**
         * On success value holds the linkage and error is null; on failure error holds the linkage
         * error.
         */
        final Object value;
        final LinkageError error;

        /**
         * Runs a bootstrap method with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object... args) {

            try {

                Object made = method.invokeWithArguments(args);

                if (!(made instanceof CallSite)) throw new ClassCastException();

                if (!((CallSite) made).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return made;

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The method must take at least two parameters, and the first must be a Lookup. Its result
         * is passed through an identity handle of the class in args[2], so a result of the wrong
         * type fails there.
         */
        static Object constant(MethodHandle method, Object... args) {

            try {

                if (method.type().parameterCount() < 2 ||
                        method.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class) args[2])
                        .invoke(method.invokeWithArguments(args));

            } catch (Error error) {

                throw error;

            } catch (Throwable thrown) {

                throw new BootstrapMethodError(thrown);
            }
        }

        BootstrapLinkage(Object value, LinkageError error) {

            this.value = value;
            this.error = error;
        }

        /*
         * Stores the linkage in the specified cell if it is still empty and returns the cell's content.
         */
        static BootstrapLinkage keep(int index, Object value, LinkageError error) {

            // The entry is installed only if the cell is still empty. When callers race, every one
            // of them gets the first stored entry, so a later success cannot replace a stored
            // error.
            cells.compareAndSet(index, null, new BootstrapLinkage(value, error));

            return cells.get(index);
        }

        /*
         * Retrieves the actual linkage stored in this cell.
         */
        Object get() {

            // A stored error is thrown again on every access, so a failed link fails the same way
            // each time.
            if (error != null) throw error;

            return value;
        }

        /*
         * Converts a failed reflective lookup into the matching linkage error.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {

            LinkageError result;

            // An existing LinkageError cause is reused as it is. Otherwise the default is
            // IncompatibleClassChangeError, which is replaced by the more specific error when the
            // exception type matches; a ClassNotFoundException, for example, keeps the default.
            if (thrown.getCause() instanceof LinkageError) {

                result = (LinkageError) thrown.getCause();

            } else {

                result = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    result = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the original exception's own cause when it has one, and otherwise
                // the exception itself.
                result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {

            // Same erased-cast throw as rethrow, used by stringSite.
            throw (T) x;
        }

        static {

            // The size matches the three fixed cell indices 0 to 2.
            cells = new AtomicReferenceArray<>(3);
        }
    }

    private static String stringSite(int site0, long str0) {

        // Once cell 0 is filled, every call skips linking.
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);

        if (linkage == null) {

            try {

                // If several threads reach this point together, each may run the bootstrap, but
                // keep stores only the first result.
                linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {

                // A link failure is cached as well, so later calls rethrow it instead of trying
                // again.
                linkage = BootstrapLinkage.keep(0, null, error);
            }
        }

        try {

            // invokeExact needs exactly an (int, long) call returning String, which is the type
            // the site was checked against.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site0, str0);
        } catch (Throwable e) {

            throw BootstrapLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {

        BootstrapLinkage linkage = BootstrapLinkage.cells.get(1);

        if (linkage == null) {

            try {

                // The handle is looked up with the standard bootstrap shape; a
                // ReflectiveOperationException is turned into the matching LinkageError by
                // failure.
                linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {

                linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {

                linkage = BootstrapLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {

        // The standard shape for an invokedynamic bootstrap method: (Lookup, String, MethodType)
        // returning CallSite.
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {

        final Class<?>[] parameters = new Class<?>[]{int.class, long.class};

        // (int, long) returning String, the exact type stringSite invokes.
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle invokeHandle() {

        BootstrapLinkage linkage = BootstrapLinkage.cells.get(2);

        if (linkage == null) {

            try {

                // Looks up a static method of Screen with the invokeSiteType shape; failures are
                // cached the same way as in bootstrapHandle.
                linkage = BootstrapLinkage.keep(2, MethodHandles.lookup().findStatic(Screen.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException error) {

                linkage = BootstrapLinkage.keep(2, null, BootstrapLinkage.failure(error));
            } catch (LinkageError error) {

                linkage = BootstrapLinkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeSiteType() {

        // The same parameter list as invokeBootstrap, so the handle can be bound and collected in
        // bootstrap4.
        final Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};

        return MethodType.methodType(Object.class, parameters);
    }
}
