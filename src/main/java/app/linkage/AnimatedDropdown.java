/*
 * Draws a switch-style control on top of OutlinedPanel: a background icon coloured by the checked
 * state and a knob icon whose horizontal offset eases toward one of two targets in fixed steps.
 * When the parent is a ScaledPanel bound to a BooleanSetting with children, draw first shades a
 * quad from the parent's top down to the bottom of the last child's element. The icon strings come
 * from decodeText and decodeLabel, which lazily build call sites from a bootstrap handle and cache
 * them in CallLinkage cells. The other static methods turn packed long ids into classes, fields,
 * methods and method handles, caching decoded strings in decodedStrings and resolved objects back
 * into constants.
 */
package app.linkage;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_QUADS;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;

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

public class AnimatedDropdown extends OutlinedPanel {

    /**
     * Padding of one unit added on both sides of the shaded quad and subtracted from the
     * background icon's x.
     */
    private static final double unitOffset = 1.0;
    /**
     * Knob offset target in tenths of a unit while unchecked. It starts at 15, but draw sets it to
     * 20 on every visible frame, so only the first frame uses 15.
     */
    private int idleValue = 20 - 5;
    /**
     * Knob offset target while checked. It starts at 55, and draw sets it to 48 after the first
     * visible frame.
     */
    private int activeValue = 48 + 7;
    /**
     * Knob offset currently drawn, stepped toward the target by draw. It is divided by 10 when
     * placing the knob, so 48 puts the knob 4.8 units right before the 0.5 nudge.
     */
    private int displayValue = idleValue;

    /**
     * Paces the knob easing, so each step waits for hasElapsed(50) instead of happening on every
     * frame.
     */
    private Timer timer = new Timer();

    // The switch's colour when on
    private static final Color baseColor = new Color(ColorUtil.getAccentColor());

    // Constant tables and call-site linkage used to resolve the icon strings.
    private static final Object[] constants = new Object[5];
    /**
     * Parallel to constants: slot i holds the decoded text of constants[i] once lookupString has
     * run. A non-null slot makes later lookups return at once. Slot 1 is filled up front by
     * initTables.
     */
    private static final String[] decodedStrings = new String[5];

    /**
     * Builds the control with an empty label and no border, scale 0.4, the accent colour as fill
     * and a translucent grey border.
     */
    public AnimatedDropdown() {
        super("", false);

        setScale(0.4);

        setColor(baseColor);
        setBorderColor(new Color(55, 55, 55, 70));
    }

    static {
        // Fills the constant tables before any id can be resolved against them.
        initTables();
    }

    /**
     * Draws only when visible. It sets blending with textures off, then draws the optional shaded
     * quad, steps the knob animation, draws both icons, and finally restores the blend and texture
     * state it changed.
     */
    @Override
    public void draw(boolean hud) {
        if (isVisible()) {
            GL11.glEnable(GL_BLEND);
            GL11.glDisable(GL_TEXTURE_2D);
            GL11.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

            double x = getX();


            // The instanceof test guards the ScaledPanel cast only. The config entry must also be
            // a BooleanSetting for the cast on the next lines to succeed.
            if (getParent() != null && getParent().getConfigEntry() != null && getParent() instanceof ScaledPanel) {
                ScaledPanel scaledPanel = (ScaledPanel) getParent();
                BooleanSetting booleanSetting = (BooleanSetting) getParent().getConfigEntry();

                // Shading needs at least one child setting and a last leaf whose context element
                // supplies the bottom edge.
                if (booleanSetting != null && !booleanSetting.getChildren().isEmpty() && booleanSetting.getLastLeaf() != null) {
                    Element children = booleanSetting.getLastLeaf().getContext();
                    if (children != null) {

                        // When the setting is off, the quad's bottom edge becomes the parent's own
                        // bottom, so only the parent row is shaded. When it is on, the quad
                        // reaches down past the last child element.
                        if (!booleanSetting.getValue()) {
                            children = scaledPanel;
                        }

                        GL11.glColor4d(0.25, 0.25, 0.25, 0.3);
                        GL11.glBegin(GL_QUADS);
                        // The four vertices run bottom-left, bottom-right, top-right, top-left,
                        // with each side widened by unitOffset.
                        GL11.glVertex2d(scaledPanel.getX() - unitOffset, children.getY() + children.getHeight());
                        GL11.glVertex2d(scaledPanel.getX() + scaledPanel.getWidth() + unitOffset, children.getY() + children.getHeight());
                        GL11.glVertex2d(scaledPanel.getX() + scaledPanel.getWidth() + unitOffset, scaledPanel.getY());
                        GL11.glVertex2d(scaledPanel.getX() - unitOffset, scaledPanel.getY());
                        GL11.glEnd();
                    }
                }
            }

            // On the first frame the target is 15 or 55, because the fields are only overwritten
            // further down.
            int targetValue = isChecked() ? activeValue : idleValue;
            if (timer.hasElapsed(50)) {
                // If more than 1000 has elapsed since the last reset, the knob jumps straight to
                // the target, so a control that went undrawn for a while does not replay its
                // animation.
                if (timer.getElapsed() > 1000)
                    displayValue = targetValue;

                timer.reset();
                // Each step moves 20 toward the target and clamps there. From 20 toward 48 the
                // value goes 40, then 60, which is clamped to 48, so the knob settles in two
                // steps.
                int change = 20;
                if (displayValue < targetValue) {
                    displayValue += change;
                    if (displayValue > targetValue)
                        displayValue = targetValue;
                } else if (displayValue > targetValue) {
                    displayValue -= change;
                    if (displayValue < targetValue)
                        displayValue = targetValue;
                }
            }

            // The background icon is 14 by 15, drawn one unit left of x and 2.1 above y. It uses
            // the panel colour when checked and a darker gray otherwise.
            IconRenderer.drawIcon((isChecked() ? getColor() : Color.gray.darker()), (float) (x - unitOffset), (float) (getY() - 2.1),
                    decodeText(2919, 322989154331422L), 14f, 15f, false);

            // These writes happen every frame and fix the targets at 20 and 48 from the second
            // frame on.
            idleValue = 20;
            activeValue = 48;

            // The knob x is x + displayValue / 10 - 0.5. A value of 20 gives x + 1.5 and a value
            // of 48 gives x + 4.3.
            IconRenderer.drawIcon(ColorUtil.shade(getColor(), 45, 240), (float) (x + displayValue / 10.0f) - 0.5f, (float) (getY() + 2.0),
                    decodeLabel(2920, 322989154331422L), 6.65f, 6.65f, false);

            GL11.glDisable(GL_BLEND);
            GL11.glEnable(GL_TEXTURE_2D);
        }
    }

    /**
     * Returns the table slot for an id and decodes that slot's string on first use. The slot is id
     * >>> 46 and must be below 5, or the array access throws. It returns early, without decoding,
     * when the slot is already decoded or its constant is no longer a String, for example a cached
     * Class.
     */
    private static int lookupString(long id) {
        int lookupId = (int) (id >>> 46);
        if (decodedStrings[lookupId] != null)
            return lookupId;
        Object obj = constants[lookupId];
        if (!(obj instanceof String)) {
            return lookupId;
        }
        int numBase;
        // Bits 42 to 47 pick a base through a fixed permutation of 0 to 63, with value 63 falling
        // to the default. Bits 46 and 47 are also part of the slot index.
        switch ((int) (id >>> 42 & 0x3F)) {
            case 0 -> numBase = 48;
            case 1 -> numBase = 62;
            case 2 -> numBase = 57;
            case 3 -> numBase = 32;
            case 4 -> numBase = 39;
            case 5 -> numBase = 31;
            case 6 -> numBase = 3;
            case 7 -> numBase = 7;
            case 8 -> numBase = 22;
            case 9 -> numBase = 27;
            case 10 -> numBase = 29;
            case 11 -> numBase = 58;
            case 12 -> numBase = 20;
            case 13 -> numBase = 35;
            case 14 -> numBase = 9;
            case 15 -> numBase = 55;
            case 16 -> numBase = 54;
            case 17 -> numBase = 15;
            case 18 -> numBase = 30;
            case 19 -> numBase = 52;
            case 20 -> numBase = 18;
            case 21 -> numBase = 11;
            case 22 -> numBase = 49;
            case 23 -> numBase = 46;
            case 24 -> numBase = 47;
            case 25 -> numBase = 5;
            case 26 -> numBase = 1;
            case 27 -> numBase = 60;
            case 28 -> numBase = 8;
            case 29 -> numBase = 45;
            case 30 -> numBase = 26;
            case 31 -> numBase = 0;
            case 32 -> numBase = 51;
            case 33 -> numBase = 4;
            case 34 -> numBase = 2;
            case 35 -> numBase = 6;
            case 36 -> numBase = 56;
            case 37 -> numBase = 59;
            case 38 -> numBase = 12;
            case 39 -> numBase = 10;
            case 40 -> numBase = 53;
            case 41 -> numBase = 44;
            case 42 -> numBase = 17;
            case 43 -> numBase = 42;
            case 44 -> numBase = 25;
            case 45 -> numBase = 24;
            case 46 -> numBase = 19;
            case 47 -> numBase = 21;
            case 48 -> numBase = 28;
            case 49 -> numBase = 63;
            case 50 -> numBase = 23;
            case 51 -> numBase = 40;
            case 52 -> numBase = 50;
            case 53 -> numBase = 43;
            case 54 -> numBase = 61;
            case 55 -> numBase = 41;
            case 56 -> numBase = 13;
            case 57 -> numBase = 33;
            case 58 -> numBase = 36;
            case 59 -> numBase = 34;
            case 60 -> numBase = 16;
            case 61 -> numBase = 37;
            case 62 -> numBase = 14;
            default -> numBase = 38;
        }
        ;
        int baseVal = numBase;
        int[] b = new int[6];
        // Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, each have the base subtracted
        // modulo 128. For example, a group of 10 with base 48 gives 10 - 48 + 128 = 90.
        for (int i = 0; i < 6; i++) {
            int v = (int) (id >>> 7 * (5 - i) & 0x7F) - baseVal;
            if (v < 0)
                v += 128;
            b[i] = v;
        }
        char[] bc = ((String) obj).toCharArray();
        // Characters are XORed with the six key values in turn, repeating every six characters.
        // The first zero key value ends the loop, so with key {5, 0, ...} only the first character
        // changes.
        for (int i = 0; i < bc.length; i++) {
            int idm = b[i % b.length];
            if (idm == 0)
                break;
            bc[i] ^= idm;
        }
        decodedStrings[lookupId] = new String(bc);
        return lookupId;
    }

    /**
     * Fills the five slots. The string slots are decoded lazily by lookupString. Slot 1 holds
     * int.class and a preset name, so lookupString returns at once for it and loadClass returns
     * the stored Class.
     */
    private static void initTables() {
        /* 0 */
        constants[0] = "";
        /* 1 */
        constants[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";

        /* 2 */
        constants[2] = "";

        /* 3 */
        constants[3] = "";
        /* 4 */
        constants[4] = "";
    }

    /**
     * Resolves an id to a Class. The first time, it loads the class by the slot's decoded name and
     * replaces the constant with the Class, so later calls skip Class.forName. A load failure
     * becomes a RuntimeException carrying only the exception's text.
     */
    private static Class loadClass(long id) {
        Class cls = null;
        int lookupId = lookupString(id);
        Object obj = constants[lookupId];
        try {
            if (obj instanceof String) {
                cls = Class.forName((String) decodedStrings[lookupId]);
                constants[lookupId] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A slot that already holds a Field or Method would fail this cast.
        cls = (Class) obj;
        return cls;
    }

    /**
     * Searches only the fields cls declares itself, requiring the exact name and the identical
     * type. It returns null when none match.
     */
    private static Field findField8(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        }
        return null;
    }

    /**
     * Checks cls, then each interface depth-first in declaration order, and returns the first
     * match or null.
     */
    private static Field findFieldInSupertypes(Class cls, String name, Class type) {
        Field field = findField8(cls, name, type);
        if (field != null)
            return field;

        Class[] subCls = cls.getInterfaces();
        if (subCls != null) {
            for (int i = 0; i < subCls.length; i++) {

                field = findFieldInSupertypes(subCls[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * Resolves an id to a Field and caches it in constants. The decoded key has three parts
     * separated by char 8: a base-36 class id, the field name, and a base-36 type id. Both ids go
     * back through loadClass.
     */
    private static Field resolveField8(long id) {
        int lookupId = lookupString(id);
        Object obj = constants[lookupId];
        if (obj instanceof String) {
            String key = decodedStrings[lookupId];

            int k = key.indexOf(8);
            Class fieldClass = loadClass(Long.parseLong(key.substring(0, k), 36));
            String fieldName = key.substring(k + 1, k = key.indexOf(8, k + 1));
            Class typeClass = loadClass(Long.parseLong(key.substring(k + 1), 36));

            Class declClass = fieldClass;
            Field field = null;

            // Walks up the superclass chain. At each level it checks the class's own fields and
            // then its interfaces, and it stops at java.lang.Object. A null superclass, as for an
            // interface, is replaced by the class resolved from a fixed id.
            while (true) {
                field = findField8(declClass, fieldName, typeClass);
                if (field != null)
                    break;

                Class[] subCls = declClass.getInterfaces();
                if (subCls != null) {
                    for (int i = 0; i < subCls.length; i++) {

                        field = findFieldInSupertypes(subCls[i], fieldName, typeClass);
                        if (field != null)
                            break;
                    }
                }
                if (field != null)
                    break;

                if (declClass.getName().equals("java.lang.Object"))
                    break;

                declClass = declClass.getSuperclass();
                if (declClass == null)
                    declClass = loadClass(250602561324849L);
            }
            if (field != null) {
                constants[lookupId] = field;
            } else {
                // When no field is found, throws a RuntimeException whose message names the
                // declaring class, the type and the field name.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(fieldClass.getName()).append(' ')
                        .append(typeClass.getName()).append(' ').append(fieldName);

                throw new RuntimeException(sb.toString());
            }
            return field;
        }

        return (Field) obj;
    }

    /**
     * Returns the first declared method of cls with this name, the identical return type, and
     * identical parameter types in order, or null.
     */
    private static Method findMethod8(Class cls, String name, Class retClass, int nParam, Class[] params) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != retClass)
                continue;
            Class[] paramClasses = method.getParameterTypes();
            if (paramClasses.length != nParam)
                continue;
            int j = 0;
            for (; j < nParam; j++) {
                if (paramClasses[j] != params[j])
                    break;
            }
            if (j == nParam)
                return method;
        }
        return null;
    }

    /**
     * Depth-first interface search for a method, with the same matching rules as findMethod8.
     */
    private static Method findMethodInSupertypes(Class cls, String name, Class retClass, int nParam,
                                                 Class[] params) {
        Method method = findMethod8(cls, name, retClass, nParam, params);
        if (method != null)
            return method;

        Class[] subCls = cls.getInterfaces();
        if (subCls != null) {
            for (int i = 0; i < subCls.length; i++) {

                method = findMethodInSupertypes(subCls[i], name, retClass, nParam, params);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    /**
     * Resolves an id to a Method and caches it in constants. The key is a class id, then the name,
     * then every parameter type id and finally the return type id, each followed by char 8, with
     * all ids in base 36.
     */
    private static Method resolveMethod8(long id) {
        int lookupId = lookupString(id);
        Object obj = constants[lookupId];
        if (obj instanceof String) {
            String key = decodedStrings[lookupId];
            int k = key.indexOf(8);
            Class methodClass = loadClass(Long.parseLong(key.substring(0, k), 36));
            String methodName = key.substring(k + 1, k = key.indexOf(8, k + 1));

            int nParam = -1;
            int j = k;
            // Counts the separators after the name. With two parameters there are three (after P1,
            // P2 and the return type), so nParam ends at 3 and is then decremented to 2.
            do {
                nParam++;
                j = key.indexOf(8, j + 1);
            } while (j > -1);

            Class[] params = new Class[--nParam];
            Class declClass = null;
            k++;
            // Reads nParam + 1 segments. The last one is the return type, left in declClass, so
            // the key must end with a separator or substring fails.
            for (int i = 0; i < nParam + 1; i++) {
                j = key.indexOf(8, k);
                declClass = loadClass(Long.parseLong(key.substring(k, j), 36));
                if (i < nParam)
                    params[i] = declClass;
                k = j + 1;
            }
            Class cls = methodClass;
            Method method = null;
            // The first pass checks only the declared methods along the superclass chain, with the
            // same Object stop and null-superclass substitute as resolveField8.
            while (true) {
                method = findMethod8(cls, methodName, declClass, nParam, params);
                if (method != null) {
                    constants[lookupId] = method;
                    return method;
                }
                if (cls.getName().equals("java.lang.Object"))
                    break;

                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = loadClass(250602561324849L);
                    continue;
                }
            }

            // The second pass searches each class's interfaces, so a class or superclass
            // declaration found in the first pass wins over an interface declaration.
            cls = methodClass;
            while (true) {

                Class[] subCls = cls.getInterfaces();
                if (subCls != null) {
                    for (int i = 0; i < subCls.length; i++) {

                        method = findMethodInSupertypes(subCls[i], methodName, declClass, nParam, params);
                        if (method != null)
                            break;
                    }
                }
                if (method != null)
                    break;
                if (cls.getName().equals("java.lang.Object"))
                    break;
                cls = cls.getSuperclass();
                if (cls == null)
                    cls = loadClass(250602561324849L);
            }
            if (method != null) {
                constants[lookupId] = method;
            } else {
                // When no method is found, the message lists the class, the return type, the name
                // and the parameter type names.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(methodClass.getName()).append(' ')
                        .append(declClass.getName()).append(' ').append(methodName).append('(');

                for (int i = 0; i < nParam; i += 1) {
                    sb.append(params[i].getName());

                    if (i + 1 < nParam)
                        sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            return method;
        }

        return (Method) obj;
    }

    /**
     * The first character of the call-site name chooses the handle kind. Four characters select a
     * field getter, field setter, static getter or static setter. For methods, one selects
     * findVirtual, one selects findStatic, and any other selects findSpecial against the caller's
     * lookup class.
     */
    private static MethodHandle getMethodHandle(MethodHandles.Lookup caller, MutableCallSite site, String name,
                                                MethodType type, long id) {
        char op = name.charAt(0);
        MethodHandle target = null;

        Field field = null;
        Method method = null;
        try {
            if (op == '\u00d9' || op == '\u0061' || op == '\u0073' || op == '\u0078') {
                field = resolveField8(id);
                Class c = (Class) field.getDeclaringClass();
                String n = field.getName();
                Class r = field.getType();
                if (op == '\u00d9')
                    target = caller.findGetter(c, n, r);
                else if (op == '\u0061') {
                    target = caller.findSetter(c, n, r);
                } else if (op == '\u0073')
                    target = caller.findStaticGetter(c, n, r);
                else
                    target = caller.findStaticSetter(c, n, r);
            } else {
                method = resolveMethod8(id);
                Class c = (Class) method.getDeclaringClass();
                String n = method.getName();
                MethodType t = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == '\u00e2') {
                    target = caller.findVirtual(c, n, t);
                } else if (op == '\u0062') {
                    target = caller.findStatic(c, n, t);
                } else {
                    target = caller.findSpecial(c, n, t, caller.lookupClass());
                }
            }
            // The site type carries the id as a trailing long, so that argument is dropped,
            // leaving the member handle callable with the site's arguments.
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            return target;
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException naming the exception class, the member
            // if one was resolved, and the message.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site. The last argument must be the boxed Long id. It
     * relinks the site to the resolved handle, cast to the site type, so later calls go straight
     * to the member. It then completes this first call by spreading the arguments into the handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name,
                                          MethodType type, Object[] args) {
        try {
            MethodHandle target = getMethodHandle(caller, site, name, type, (Long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns a MutableCallSite whose initial target packs all arguments into an Object[] and
     * prepends caller, site, name and type. The first call therefore reaches the handle from
     * invokeHandle in the shape given by invokeType.
     */
    private static CallSite bootstrap5(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle target = invokeHandle()
                    .asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it. The RuntimeException return type only lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once. It builds a call site from the bootstrap handle, a fresh lookup, an empty
     * name and the type (int, long)String. A LinkageError is stored, so every later call rethrows
     * the same error from get().
     */
    private static String decodeText(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(0, null, err);
            }
        }
        MethodHandle target = ((CallSite) linkage.get()).getTarget();
        try {
            // invokeExact needs the exact (int, long)String type, which matches stringType and the
            // String cast.
            return (String) target.invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 1 a handle to Strings.bootstrap with bootstrapType's shape. Reflective
     * failures are converted by failure into LinkageErrors and cached as well.
     */
    private static MethodHandle bootstrapHandle() {

        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodHandle handle = caller.findStatic(Strings.class,
                        "bootstrap", bootstrapType());

                linkage = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType stringType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Works like decodeText but uses cell 2, so it gets its own call site, linked separately.
     */
    private static String decodeLabel(int id, long key) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(2, null, err);
            }
        }
        MethodHandle target = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) target.invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Caches in cell 3 a handle to a static method of this class with invokeType's shape, which is
     * the parameter list invokeBootstrap has.
     */
    private static MethodHandle invokeHandle() {

        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodHandle handle = caller.findStatic(AnimatedDropdown.class,
                        "", invokeType());

                linkage = CallLinkage.keep(3, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(3, null, CallLinkage.failure(e));
            } catch (LinkageError err) {
                linkage = CallLinkage.keep(3, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType() {
        Class<?>[] types = new Class<?>[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = MutableCallSite.class;
        types[2] = String.class;
        types[3] = MethodType.class;
        types[4] = Object[].class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Holds either a linked value or the LinkageError raised while producing it. cells slots 0 to
     * 3 belong to decodeText, bootstrapHandle, decodeLabel and invokeHandle.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. Callers that race get back whichever entry
         * was stored first, so every thread sees the same site, handle or error.
         */
        static CallLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), so args[2] must be the MethodType. It
         * insists on a CallSite whose target type equals that type. Errors propagate unchanged and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup. The result
         * is passed through an identity handle for the class in args[2], which converts it to that
         * type. A mismatch is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching Error. A cause that is already a
         * LinkageError is returned as is. Access, missing-method and missing-field cases get their
         * own Error types, any other case becomes IncompatibleClassChangeError, and the cause is
         * set to the original cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {

            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
