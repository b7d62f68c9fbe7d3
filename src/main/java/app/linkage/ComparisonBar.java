/*
 * Draws a bar that compares two integers. The filled share is the first value's part of their sum,
 * drawn in one colour over a bar of the other colour, with a centre marker and three labels: the
 * first value, the signed difference and the second value. setValues stores the pair, sets the
 * labels' text and sets the slider value that draw reads back through getFilledWidth. difference
 * is computed in setValues, so a later setFlipped swaps the colours but leaves the stored
 * difference and the label text unchanged. The static half of the class keeps two shared caches
 * keyed by long ids, resolves the class, field or method each id describes by reflection, and
 * installs the result as a method handle on a mutable call site; LinkageCell keeps each lazily
 * built result or its failure.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class ComparisonBar extends NumberSlider {
    /**
     * Colour of the fill, and of the middle label when the first value leads; flipped swaps it
     * with rightColor.
     */
    private Color leftColor;

    public void setLeftColor(Color leftColor) {
        this.leftColor = leftColor;
    }

    /**
     * Colour of the unfilled part of the bar, and of the middle label when the second value leads;
     * flipped swaps it with leftColor.
     */
    private Color rightColor;

    public void setRightColor(Color rightColor) {
        this.rightColor = rightColor;
    }

    private int firstValue;

    private int secondValue;

    /**
     * Signed gap set in setValues: first minus second, or second minus first when flipped. draw
     * uses it only to decide whether the edge line appears.
     */
    private int difference;

    /**
     * Swaps the two colours and the subtraction order; it is read by both setValues and draw.
     */
    private boolean flipped;

    /**
     * Created in the constructor before setValues runs, because setValues writes their text; top
     * shows the first value, middle the difference and bottom the second value.
     */
    private TextLabel2 topLabel, middleLabel, bottomLabel;
    // The bar's background and the centre marker
    private final Color trackColor = new Color(30, 30, 30, 200);
    private final Color markerColor = Color.WHITE;

    @Override
    public void draw(boolean hud) {
        // Nothing is drawn while hidden, while hasLinked is set or while visible2 is false.
        if (!isVisible() || hasLinked || !visible2) return;
        // The blend state is recorded so that blending is turned off at the end only if this
        // method turned it on, leaving a caller's blending as it was.
        boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        if (!wasBlend) GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Texturing stays off for the solid quads and is turned back on before the labels are
        // drawn.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // The backing quad is drawn only when a colour is set, and it extends two units past each
        // side of the bar.
        if (getColor() != null) RectRenderer.drawQuad(getColor(),
                getX() - 2,
                getY() + getHeight(),
                getX() + getWidth() + 2,
                getY() + getHeight(),
                getX() + getWidth() + 2,
                getY(),
                getX() - 2,
                getY());
        // h and area are the top and bottom offsets shared by the track, the full bar and the
        // fill, so the three stack in the same band.
        double h = 7;
        double area = 2;
        // The dark track is drawn first so the coloured quads paint over it.
        RectRenderer.drawQuad(trackColor,
                getX() + 0.5,
                getY() + getInnerWidth() + getScale() + getScale() - area - 0.5,
                getX() + getWidth() - 0.25,
                getY() + getInnerWidth() + getScale() + getScale() - area - 0.5,
                getX() + getWidth() - 0.25,
                getY() + h + 0.5,
                getX() + 0.5,
                getY() + h + 0.5);
        // The whole bar is drawn in the second side's colour. The next quad paints over its left
        // part, up to getFilledWidth, so what stays visible of this one is the second value's
        // share.
        RectRenderer.drawQuad(flipped ? leftColor : rightColor,
                getX() + getScale(),
                getY() + getScale() + getInnerWidth() - area,
                getX() + getWidth() - getScale(),
                getY() + getScale() + getInnerWidth() - area,
                getX() + getWidth() - getScale(),
                getY() + getScale() + h,
                getX() + getScale(),
                getY() + getScale() + h);
        RectRenderer.drawQuad(flipped ? rightColor : leftColor,
                getX() + getScale(),
                getY() + getScale() + getInnerWidth() - area,
                getX() + getFilledWidth() - getScale(),
                getY() + getScale() + getInnerWidth() - area,
                getX() + getFilledWidth() - getScale(),
                getY() + getScale() + h,
                getX() + getScale(),
                getY() + getScale() + h);
        if (getDifference() != 0)
            RectRenderer.drawQuad((flipped ? rightColor : leftColor).darker().darker().darker(),
                    (getX() + getFilledWidth() + getScale() - 2.25),
                    getY() + getScale() + getInnerWidth() - area,
                    (getX() + getFilledWidth() + getScale() - 1.5),
                    getY() + getScale() + getInnerWidth() - area,
                    (getX() + getFilledWidth() + getScale() - 1.5),
                    getY() + getScale() + h,
                    (getX() + getFilledWidth() + getScale() - 2.25),
                    getY() + getScale() + h);
        // b is half the bar width plus one. The marker is a one-unit-wide strip centred at x + b +
        // scale - 2, and the top and bottom labels are placed from the same b.
        double b = getWidth() / 2d + 1;
        RectRenderer.drawQuad(markerColor,
                getX() + b + getScale() - 0.5 - 2,
                getY() + getScale() + getInnerWidth() - area + 1.5,
                getX() + b + getScale() + 0.5 - 2,
                getY() + getScale() + getInnerWidth() - area + 1.5,
                getX() + b + getScale() + 0.5 - 2,
                getY() + getScale() + h - 1.5,
                getX() + b + getScale() - 0.5 - 2,
                getY() + getScale() + h - 1.5);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        // The top label shows the first value and sits 16 units left of the centre point.
        topLabel.setWidth(10);
        topLabel.setHeight(10);
        topLabel.setX(getX() + b - 16);
        topLabel.setY(getY() - 1);
        topLabel.draw(false);
        middleLabel.setWidth(10);
        middleLabel.setHeight(10);
        // The middle label shows the difference and sits at the bar's left edge.
        middleLabel.setX(getX() - 3);
        middleLabel.setY(getY() - 1);
        middleLabel.draw(false);
        // The middle label takes the colour of whichever value is larger, and white on a tie.
        if (getFirstValue() > getSecondValue()) middleLabel.setColor(flipped ? rightColor : leftColor);
        else if (getSecondValue() > getFirstValue()) middleLabel.setColor(flipped ? leftColor : rightColor);
        else middleLabel.setColor(Color.white);
        bottomLabel.setWidth(10);
        bottomLabel.setHeight(10);
        // The bottom label shows the second value and sits 3 units right of the centre point.
        bottomLabel.setX(getX() + b + 3);
        bottomLabel.setY(getY() - 1);
        bottomLabel.draw(false);
        // Blending is disabled again only if it was off on entry.
        if (!wasBlend) GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Stores both values, refreshes the three labels and moves the slider to the first value's
     * percentage of the sum.
     */
    public void setValues(int firstValue, int secondValue) {
        this.firstValue = firstValue;
        topLabel.setText(this.firstValue + "");
        this.secondValue = secondValue;
        bottomLabel.setText(this.secondValue + "");
        // With first 7 and second 3, difference is 4 unflipped and -4 flipped; a negative
        // difference carries its own minus sign in the label.
        difference = flipped ? this.secondValue - this.firstValue : this.firstValue - this.secondValue;
        middleLabel.setText(difference + "");
        // A positive difference gets a prefix string from linkedString before the number; zero and
        // negative differences show the bare number.
        if (difference > 0) middleLabel.setText(linkedString(735, 339460834971340L) + difference);
        // The sum is widened to double so the division below keeps its fraction. The addition
        // itself still happens in int, so a sum beyond the int range wraps around first.
        double total = firstValue + secondValue;
        // A zero sum would divide by zero, so the bar rests at the midpoint, 50.
        if (total == 0) {
            setValue(50);
            return;
        }
        // For first 30 and second 10: total 40, so the value is 100 * 30 / 40 = 75. A negative sum
        // uses the second value instead; first -1 and second -3 give total -4, so the value is 100
        // * (-3 / -4) = 75.
        setValue(100 * ((total > 0 ? firstValue : secondValue) / total));
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    public int getDifference() {
        return difference;
    }

    public Color getLeftColor() {
        return leftColor;
    }

    public Color getRightColor() {
        return rightColor;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public ComparisonBar() {
        super(100, 0, null, null, null);
        this.leftColor = new Color(0x65C298);
        this.rightColor = new Color(0xD02026);
        setHighlighted(true);
        topLabel = new TextLabel2("", Font2.firstValueFont, 0.60);
        middleLabel = new TextLabel2("", Font2.differenceFont, 0.60);
        bottomLabel = new TextLabel2("", Font2.secondValueFont, 0.60);
        // Runs last because it writes to the labels created just above; it also leaves the bar at
        // 50.
        setValues(0, 0);
    }

    /**
     * Shared slot table indexed by the top bits of an id. A slot holds an encoded String until
     * resolution replaces it with the Class, Field or Method it names.
     */
    private static final Object[] lookupCache = new Object[5];
    /**
     * Decoded text for each slot, filled once by resolveName; slot 1 is filled in advance.
     */
    private static final String[] nameCache = new String[5];

    // Decodes the name stored in the slot given by the id's top bits on first use and returns that slot.
    private static int resolveName(long id) {
        // Bits 46 and up select the slot; a slot index above 4 throws
        // ArrayIndexOutOfBoundsException on these five-slot arrays.
        int cache = (int) (id >>> 46);
        if (nameCache[cache] != null) return cache;
        Object candidate = lookupCache[cache];
        // A slot already resolved to a Class, Field or Method has nothing left to decode.
        if (!(candidate instanceof String)) return cache;
        String encrypted = (String) candidate;
        int delta = 0;
        // Bits 42 to 47 pick a per-id offset from this fixed table of 64 entries.
        switch ((int) (id >>> 42 & 63)) {
            case 0:
                delta = 40;
                break;
            case 1:
                delta = 61;
                break;
            case 2:
                delta = 7;
                break;
            case 3:
                delta = 56;
                break;
            case 4:
                delta = 28;
                break;
            case 5:
                delta = 25;
                break;
            case 6:
                delta = 12;
                break;
            case 7:
                delta = 22;
                break;
            case 8:
                delta = 11;
                break;
            case 9:
                delta = 21;
                break;
            case 10:
                delta = 53;
                break;
            case 11:
                delta = 58;
                break;
            case 12:
                delta = 36;
                break;
            case 13:
                delta = 6;
                break;
            case 14:
                delta = 3;
                break;
            case 15:
                delta = 46;
                break;
            case 16:
                delta = 62;
                break;
            case 17:
                delta = 16;
                break;
            case 18:
                delta = 15;
                break;
            case 19:
                delta = 30;
                break;
            case 20:
                delta = 39;
                break;
            case 21:
                delta = 29;
                break;
            case 22:
                delta = 48;
                break;
            case 23:
                delta = 19;
                break;
            case 24:
                delta = 38;
                break;
            case 25:
                delta = 31;
                break;
            case 26:
                delta = 33;
                break;
            case 27:
                delta = 49;
                break;
            case 28:
                delta = 18;
                break;
            case 29:
                delta = 37;
                break;
            case 30:
                delta = 1;
                break;
            case 31:
                delta = 8;
                break;
            case 32:
                delta = 13;
                break;
            case 33:
                delta = 55;
                break;
            case 34:
                delta = 54;
                break;
            case 35:
                delta = 14;
                break;
            case 36:
                delta = 47;
                break;
            case 37:
                delta = 9;
                break;
            case 38:
                delta = 23;
                break;
            case 39:
                delta = 20;
                break;
            case 40:
                delta = 26;
                break;
            case 41:
                delta = 4;
                break;
            case 42:
                delta = 60;
                break;
            case 43:
                delta = 0;
                break;
            case 44:
                delta = 59;
                break;
            case 45:
                delta = 24;
                break;
            case 46:
                delta = 34;
                break;
            case 47:
                delta = 45;
                break;
            case 48:
                delta = 42;
                break;
            case 49:
                delta = 32;
                break;
            case 50:
                delta = 10;
                break;
            case 51:
                delta = 63;
                break;
            case 52:
                delta = 2;
                break;
            case 53:
                delta = 52;
                break;
            case 54:
                delta = 17;
                break;
            case 55:
                delta = 44;
                break;
            case 56:
                delta = 27;
                break;
            case 57:
                delta = 41;
                break;
            case 58:
                delta = 35;
                break;
            case 59:
                delta = 57;
                break;
            case 60:
                delta = 43;
                break;
            case 61:
                delta = 51;
                break;
            case 62:
                delta = 5;
                break;
            default:
                delta = 50;
                break;
        }
        // The key is six 7-bit fields of the id, highest first (bits 35-41 down to bits 0-6). Each
        // field has the offset subtracted and is wrapped into 0..127; for example, a field of 5
        // with offset 40 gives 5 - 40 + 128 = 93.
        int[] keys = new int[6];
        for (int index = 0; index < 6; index++) {
            int value = (int) (id >>> 7 * (5 - index) & 127) - delta;
            if (value < 0) value += 128;
            keys[index] = value;
        }
        char[] data = encrypted.toCharArray();
        for (int index = 0; index < data.length; index++) {
            int key = keys[index % keys.length];
            // A zero key ends decoding, leaving the remaining characters as stored.
            if (key == 0) break;
            // Each character is XORed with the key at its position modulo 6.
            data[index] ^= key;
        }
        nameCache[cache] = new String(data);
        return cache;
    }

    /**
     * Slot 1 starts as a Class with its name already set, so resolveName and resolveClass return
     * it without decoding.
     */
    private static void initCache() {
        lookupCache[0] = "";
        lookupCache[1] = Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    static {
        initCache();
    }

    /**
     * Returns the slot's Class. On first use it loads the Class by its decoded name and stores it
     * in the slot, so later calls skip Class.forName; a load failure becomes a RuntimeException
     * carrying only the original exception's toString.
     */
    private static Class resolveClass(long id) {
        Object result = null;
        Object cached = lookupCache[resolveName(id)];
        try {
            if (cached instanceof String) {
                result = Class.forName(nameCache[resolveName(id)]);
                lookupCache[resolveName(id)] = result;
            } else result = cached;
        } catch (Exception error) {
            throw new RuntimeException(error.toString());
        }
        return (Class) result;
    }

    /**
     * Matches both the name and the exact field type among the fields declared directly on owner,
     * and returns null when none match.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    /**
     * Searches owner first, then each superinterface recursively, depth first in getInterfaces
     * order.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field candidate = findDeclaredField(owner, name, type);
        if (candidate != null) return candidate;
        Class[] interfaces = owner.getInterfaces();
        for (int index = 0; interfaces != null && index < interfaces.length; index++) {
            candidate = findField(interfaces[index], name, type);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * The decoded text has three parts separated by char 8: a base-36 id of the owning class, the
     * field name and a base-36 id of the field type. A found Field replaces the text in the slot.
     */
    private static Field resolveField(long id) {
        String spec;
        int split;
        Field result;
        Object cached = lookupCache[resolveName(id)];
        if (cached instanceof String) {
            spec = nameCache[resolveName(id)];
            split = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
            int start = split + 1;
            split = spec.indexOf(8, start);
            String name = spec.substring(start, split);
            Class fieldType = resolveClass(Long.parseLong(spec.substring(split + 1), 36));
            Class current = owner;
            // Walks from the owner up the superclass chain, checking each class's own fields and
            // then its interfaces, and stops after java.lang.Object.
            do {
                result = findDeclaredField(current, name, fieldType);
                if (result != null) {
                    lookupCache[resolveName(id)] = result;
                    return result;
                }
                Class[] interfaces = current.getInterfaces();
                int index = 0;
                while (interfaces != null && index < interfaces.length) {
                    result = findField(interfaces[index], name, fieldType);
                    if (result != null) {
                        lookupCache[resolveName(id)] = result;
                        return result;
                    }
                    index++;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // A null superclass, as for an interface, continues the walk at the class resolved
                // from this fixed id.
                if (current == null) current = resolveClass(216262579551644L);
            } while (true);
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(fieldType.getName())
                  .append(' ')
                  .append(name);
            throw new RuntimeException(buffer.toString());
        } else result = (Field) cached;
        return result;
    }

    /**
     * Requires the same name, the exact return type and identical parameter types in order;
     * argTypes must hold at least argCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int argCount, Class[] argTypes) {
        Method[] methods = owner.getDeclaredMethods();
        loop:
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == argCount) {
                    for (int index = 0; index < argCount; index++) {
                        if (types[index] != argTypes[index]) continue loop;
                    }
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int argCount, Class[] argTypes) {
        Method candidate = findDeclaredMethod(owner, name, returnType, argCount, argTypes);
        if (candidate != null) return candidate;
        Class[] interfaces = owner.getInterfaces();
        for (int index = 0; interfaces != null && index < interfaces.length; index++) {
            candidate = findMethod(interfaces[index], name, returnType, argCount, argTypes);
            if (candidate != null) return candidate;
        }
        return null;
    }

    /**
     * The decoded text holds a base-36 owner id and the method name, then base-36 type ids for
     * each parameter and finally the return type, each part ended by char 8.
     */
    private static Method resolveMethod(long id) {
        String spec;
        int split;
        Method result;
        Object cached = lookupCache[resolveName(id)];
        if (cached instanceof String) {
            spec = nameCache[resolveName(id)];
            split = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
            int start = split + 1;
            split = spec.indexOf(8, start);
            String name = spec.substring(start, split);
            // Counts the separators after the name, which gives the number of type entries. For
            // owner, name, A and R, each followed by a separator, the loop finds the separators
            // after A and after R, so count is 2.
            int count = -1;
            int scan = split;
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            Class returnType = null;
            // Every entry but the last is a parameter type; the last is the return type, which is
            // left in returnType when the loop ends.
            Class[] types = new Class[count - 1];
            start = split + 1;
            for (int index = 0; index < count; index++) {
                scan = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, scan), 36));
                if (index < count - 1) types[index] = returnType;
                start = scan + 1;
            }
            Class current = owner;
            // First pass: declared methods only, up the superclass chain to java.lang.Object.
            do {
                result = findDeclaredMethod(current, name, returnType, count - 1, types);
                if (result != null) {
                    lookupCache[resolveName(id)] = result;
                    return result;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216262579551644L);
                    continue;
                }
            } while (true);
            // Second pass: the interfaces of every class on the same chain, so a class's own
            // method is found before an interface's.
            current = owner;
            do {
                Class[] interfaces = current.getInterfaces();
                int index = 0;
                while (interfaces != null && index < interfaces.length) {
                    result = findMethod(interfaces[index], name, returnType, count - 1, types);
                    if (result != null) {
                        lookupCache[resolveName(id)] = result;
                        return result;
                    }
                    index++;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = resolveClass(216262579551644L);
            } while (true);
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(returnType.getName())
                  .append(' ')
                  .append(name)
                  .append('(');
            int index = 0;
            while (index < count - 1) {
                buffer.append(types[index].getName());
                if (++index < count - 1) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else result = (Method) cached;
        return result;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long id) {
        MethodHandle handle = null;
        char opcode = name.charAt(0);
        Field field = null;
        Method method = null;
        Class owner = null;
        String memberName = null;
        MethodType methodType = null;
        Class fieldType = null;
        try {
            if (opcode == 219 || opcode == 218 || opcode == 'V' || opcode == 253) {
                field = resolveField(id);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                fieldType = field.getType();
                if (opcode == 219) handle = lookup.findGetter(owner, memberName, fieldType);
                else if (opcode == 218) handle = lookup.findSetter(owner, memberName, fieldType);
                else if (opcode == 'V') handle = lookup.findStaticGetter(owner, memberName, fieldType);
                else handle = lookup.findStaticSetter(owner, memberName, fieldType);
            } else {
                method = resolveMethod(id);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == 248) handle = lookup.findVirtual(owner, memberName, methodType);
                else if (opcode == '\u00d5') handle = lookup.findStatic(owner, memberName, methodType);
                else handle = lookup.findSpecial(owner, memberName, methodType, lookup.lookupClass());
            }
            // The call site's last parameter is the long id; dropping it lets the resolved member
            // take exactly the remaining arguments.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception failure) {
            StringBuilder message = new StringBuilder();
            message.append(failure.getClass().getName())
                   .append(" : ")
                   .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                   .append(" : ")
                   .append(failure.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site. It resolves the target from the trailing id argument
     * and installs it on the call site, so later calls go straight to the member. It then
     * completes this first call by spreading the collected arguments into the target.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        Object result = null;
        try {
            MethodHandle target = resolveHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the resolved handle's types to the site's declared
            // type.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            MethodHandle spread = target.asSpreader(Object[].class, args.length);
            result = spread.invoke(args);
            return result;
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, propagate unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a site whose first target collects all call arguments into an Object[]. It passes
     * them, with the lookup, site, name and type put in front, to the handle from invokeHandle,
     * which has invokeType's shape.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle invokeHandle = invokeHandle().asCollector(Object[].class, type.parameterCount());
            invokeHandle = MethodHandles.insertArguments(invokeHandle, 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(invokeHandle, type));
        } catch (Exception failure) {
            StringBuilder message = new StringBuilder();
            message.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(), failure);
        }
        return callSite;
    }

    /**
     * The cast to T is erased, so the original throwable leaves without being wrapped or declared;
     * callers write throw rethrow(...) so the compiler sees a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Lazily linked values, one per cell; a failed link is kept and rethrown on every use.
    private static final class LinkageCell {
        /**
         * Slot 0 holds linkedString's call site, slot 1 the bootstrap handle and slot 2 the invoke
         * handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first cell stored, so threads that race all use the
         * same winner, whether it holds a value or a failure.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * A stored failure is thrown again on every access instead of retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals args[2], the
         * requested type. Errors pass through; anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as it is. IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their own error types, and any other exception becomes
         * IncompatibleClassChangeError; the cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow, for use inside LinkageCell's callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * On first use, links a call site of type (int, long)String through the Strings bootstrap and
     * keeps it in cell 0, then calls the site's target with the two arguments. invokeExact needs
     * exactly these primitive types and the String cast.
     */
    private static String linkedString(int delta, long id) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) try {
            cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
        } catch (LinkageError failure) {
            // A link failure is kept, so every later call rethrows it.
            cell = LinkageCell.keep(0, null, failure);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(delta, id);
        } catch (Throwable failure) {
            throw LinkageCell.pass(failure);
        }
    }

    /**
     * Looks up the static bootstrap method on Strings with bootstrapType once, keeping the handle,
     * or the failure converted to a LinkageError, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) try {
            cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException failure) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(1, null, failure);
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the shape a call-site bootstrap takes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * An int and a long in, a String out; this must match the arguments and cast used in
     * linkedString.
     */
    private static MethodType linkedStringType() {
        Class<?>[] parameters = {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Looks up a static method of this class with invokeType once, keeping the handle or the
     * failure in cell 2.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) try {
            cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ComparisonBar.class, "", invokeType()), null);
        } catch (ReflectiveOperationException failure) {
            cell = LinkageCell.keep(2, null, LinkageCell.failure(failure));
        } catch (LinkageError failure) {
            cell = LinkageCell.keep(2, null, failure);
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The parameter list matches invokeBootstrap's, with an Object result.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }
}
