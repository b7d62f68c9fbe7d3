/*
 * A colour configuration entry whose main value is a hue-scale double held in a Scheduler context,
 * backed by three child number settings (hue, brightness, saturation) and a rainbow flag that are
 * built in the constructor and written to and read from JSON. Text for tooltips, child names and
 * JSON keys comes from linkText helpers. Each helper links a call site once per slot and then
 * calls it with an id and a long key. Linking goes through LinkageCell, which keeps the first
 * result or error of every slot in a shared atomic array. The call-site machinery unmasks cached
 * entries (decodeString), resolves classes, fields and methods by reflection up the type
 * hierarchy, builds method handles from a one-character tag, and rebinds a MutableCallSite on its
 * first call so later calls go straight to the resolved member.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The entry's own value lives in the Scheduler context; getValue and setValue read and write it
 * there. The child settings are separate objects with their own values, so changing one does not
 * move the other.
 */
public class ColorSetting extends ConfigEntry<Double, Scheduler> {
    /**
     * Scale between a java.awt hue fraction in [0, 1) and the context value; for example a hue
     * fraction of 0.5 becomes 48.0.
     */
    private static final int MAX_HUE = 96;
    private DoubleSetting hueSetting;
    private DoubleSetting brightnessSetting;
    private DoubleSetting saturationSetting;
    private BooleanSetting rainbowSetting;
    /**
     * Per-instance generator used only by randomize.
     */
    private Random random = new Random();

    /**
     * Needs a non-null context, because getContext() is used before any child exists. Each child
     * name is this entry's name plus a suffix from a linkText slot. Each child also gets the
     * context's step, minimum and maximum, with a different literal (255, 87, 255) passed between
     * minimum and maximum.
     */
    public ColorSetting(Object parent, String name,Scheduler context) {
        super(parent, name, context);
        getContext().setTooltipText(linkText0(2621, 331802658168922L));
        this.hueSetting = DoubleSetting.create(parent, name + linkText1(2622, 331802658168922L), name + linkText2(2623, 331802658168922L), context.getStep(), context.getMinValue(), 255.0, context.getMaxValue());
        this.brightnessSetting = DoubleSetting.create(parent, name + linkText3(2624, 331802658168922L), name + linkText4(2625, 331802658168922L), context.getStep(), context.getMinValue(), 87.0, context.getMaxValue());
        this.saturationSetting = DoubleSetting.create(parent, name + linkText5(2626, 331802658168922L), name + linkText6(2627, 331802658168922L), context.getStep(), context.getMinValue(), 255.0, context.getMaxValue());
        this.rainbowSetting = BooleanSetting.createWithNote(parent, name + linkText7(2628, 331802658168922L), false, name + linkText8(2629, 331802658168922L));
    }

    /**
     * The call order matters: the default is recorded before the context is tied to the entry, and
     * only then is the live value set. The hue child's default is then derived from what the
     * context actually holds after setValue.
     */
    public static ColorSetting ofHue(Object parent, String name, double hue) {
    	Scheduler context = new Scheduler((double) MAX_HUE, 0, "", "", name);
        context.setWidth(Double.valueOf(92));
        context.setHeight(Double.valueOf(7));
        ColorSetting setting = new ColorSetting(parent, name, context);
        setting.setDefaultValue(hue);
        context.setConfigEntry(setting);
        context.setValue(hue);
        // Fraction of the hue scale; for hue 48 this is 48 / 96 = 0.5, which gives the hue child a
        // default of 50.0.
        double difference = context.getValue() / MAX_HUE;
        setting.getHueSetting().setDefaultValue(Double.valueOf(difference * 100));
        return setting;
    }

    /**
     * RGBtoHSB returns the hue as a fraction, which is scaled by MAX_HUE. For example, pure blue
     * (0, 0, 255) has a hue near 2/3 and gives about 64.0, and pure red gives 0.0. Saturation and
     * brightness of the colour are dropped.
     */
    public static ColorSetting ofColor(Object parent, String name, Color color) {
        return ofHue(parent, name, Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null)[0] * MAX_HUE);
    }

    @Override
    public Double getValue() {
        return getContext().getValue();
    }

    /**
     * Writes the context directly instead of going through setValue, so no default is recorded
     * even if the value was null. Only the hue of the colour is kept.
     */
    public void setColor(Color color) {
        float hue = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null)[0];
        getContext().setValue(hue * MAX_HUE);
    }

    /**
     * Goes through setValue, so a first random value on an empty entry also becomes the default.
     */
    public void randomize() {
        setValue(MathHelper.randomBetween(random, getContext().getMinValue(), getContext().getMaxValue()));
    }

    /**
     * The default is filled only while the current value is null. After that, later calls leave
     * the default alone and only change the context value.
     */
    @Override
    public void setValue(Double value) {
        if (getValue() == null) {
            setDefaultValue(value);
        }
        getContext().setValue(value);
    }

    /**
     * Any label must parse as a double. Double.parseDouble throws NumberFormatException on other
     * text and NullPointerException on null.
     */
    @Override
    public void setLabel(String label) {
        setValue(Double.parseDouble(label));
    }

    /**
     * Comes from the context, not from the hue, saturation and brightness children that getRgb
     * uses.
     */
    public Color getColor() {
        return getContext().getCurrentColor();
    }

    /**
     * HSBtoRGB packs the colour with an opaque alpha byte. For example, hue 0, saturation 1 and
     * brightness 1 give 0xFFFF0000.
     */
    public int getRgb() {
        return Color.HSBtoRGB(getHue(), getSaturation(), getBrightness());
    }

    public boolean isRainbow() {
        return rainbowSetting.getValue();
    }

    public void setRainbow(boolean rainbow) {
        rainbowSetting.setValue(rainbow);
    }

    /**
     * Steps the value by the global rainbow speed and wraps to the minimum once it reaches the
     * maximum. For example, with range 0 to 96, value 95 and speed 2, the new value 97 is at least
     * 96, so the value becomes 0. The check reads getValue() back, so it sees whatever the context
     * stored.
     */
    public void advanceRainbow() {
        setValue(getValue() + Client2.instance.rainbowSpeed.getValue());
        if (getValue() >= getContext().getMaxValue()) {
            setValue(getContext().getMinValue());
        }
    }

    /**
     * Normalises the child value by its own maximum; a value of 50 with a maximum of 100 gives
     * 0.5. A maximum of 0 makes the float division yield Infinity or NaN.
     */
    public float getHue() {
        return hueSetting.getValue().floatValue() / (float) hueSetting.getContext().getMaxValue();
    }

    public float getSaturation() {
        return saturationSetting.getValue().floatValue() / (float) saturationSetting.getContext().getMaxValue();
    }

    public float getBrightness() {
        return brightnessSetting.getValue().floatValue() / (float) brightnessSetting.getContext().getMaxValue();
    }

    public DoubleSetting getHueSetting() {
        return hueSetting;
    }

    public DoubleSetting getBrightnessSetting() {
        return brightnessSetting;
    }

    public DoubleSetting getSaturationSetting() {
        return saturationSetting;
    }

    /**
     * The base object from super.toJson is extended with the three child values, each under a key
     * from its own linkText slot.
     */
    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();
        object.addProperty(linkText9(2630, 331802658168922L), hueSetting.getValue());
        object.addProperty(linkText10(2631, 331802658168922L), saturationSetting.getValue());
        object.addProperty(linkText11(2632, 331802658168922L), brightnessSetting.getValue());
        return object;
    }

    /**
     * Child values are restored only when the base entry accepts the object. A missing key leaves
     * that child unchanged, and a present but non-numeric value makes getAsDouble throw.
     */
    @Override
    public boolean fromJson(JsonObject object) {
        if(super.fromJson(object)) {
            // The presence check and the read call different linkText slots, so both must yield
            // the same key text or the value is never read.
            if (object.has(linkText12(2633, 331802658168922L))) {
                hueSetting.setValue(object.get(linkText13(2634, 331802658168922L)).getAsDouble());
            }
            if (object.has(linkText14(2635, 331802658168922L))) {
                saturationSetting.setValue(object.get(linkText15(2636, 331802658168922L)).getAsDouble());
            }
            if (object.has(linkText16(2637, 331802658168922L))) {
                brightnessSetting.setValue(object.get(linkText17(2638, 331802658168922L)).getAsDouble());
            }
            return true;
        }
        return false;
    }

    // Unmasks the cached entry whose index is carried in the upper bits of the key; the lower bits hold the XOR key.
    private static int decodeString(long data) {
        // The top 18 bits of the key select the cache index, which must be below the cache length
        // of 5.
        int id = (int) (data >>> 46);
        // An entry that is already unmasked is returned at once, so each index is unmasked at most
        // once.
        if (decodedStrings[id] != null) {
            return id;
        }
        // Entries already replaced by a Class, Field or Method object have nothing to unmask.
        if (!(cachedValues[id] instanceof String)) {
            return id;
        }
        // Bits 42 to 47 form a 6-bit selector that picks a base value from this table, with 63
        // falling to the default branch.
        int base = switch ((int) (data >>> 42 & 63)) {
            case 0 -> 2;
            case 1 -> 15;
            case 2 -> 6;
            case 3 -> 57;
            case 4 -> 12;
            case 5 -> 38;
            case 6 -> 13;
            case 7 -> 39;
            case 8 -> 45;
            case 9 -> 31;
            case 10 -> 4;
            case 11 -> 23;
            case 12 -> 60;
            case 13 -> 32;
            case 14 -> 9;
            case 15 -> 52;
            case 16 -> 14;
            case 17 -> 37;
            case 18 -> 25;
            case 19 -> 41;
            case 20 -> 49;
            case 21 -> 59;
            case 22 -> 33;
            case 23 -> 18;
            case 24 -> 17;
            case 25 -> 1;
            case 26 -> 36;
            case 27 -> 47;
            case 28 -> 20;
            case 29 -> 27;
            case 30 -> 55;
            case 31 -> 53;
            case 32 -> 28;
            case 33 -> 0;
            case 34 -> 56;
            case 35 -> 34;
            case 36 -> 24;
            case 37 -> 63;
            case 38 -> 8;
            case 39 -> 21;
            case 40 -> 16;
            case 41 -> 40;
            case 42 -> 5;
            case 43 -> 3;
            case 44 -> 10;
            case 45 -> 48;
            case 46 -> 50;
            case 47 -> 58;
            case 48 -> 22;
            case 49 -> 51;
            case 50 -> 61;
            case 51 -> 46;
            case 52 -> 26;
            case 53 -> 30;
            case 54 -> 42;
            case 55 -> 35;
            case 56 -> 19;
            case 57 -> 43;
            case 58 -> 7;
            case 59 -> 62;
            case 60 -> 29;
            case 61 -> 44;
            case 62 -> 11;
            default -> 54;
        };
        // The low 42 bits give six 7-bit groups. Each group is reduced by the base, modulo 128,
        // and stored in reverse order, so bits 0 to 6 end in the last slot. For example, a group
        // of 10 with base 15 gives 10 - 15 + 128 = 123.
        int[] keyOffsets = new int[6];
        for (int i = 0; i < keyOffsets.length; i++) {
            int temp = ((int) (data >>> (i * 7)) & 127) - base;
            keyOffsets[keyOffsets.length - i - 1] = temp >= 0 ? temp : 128 + temp;
        }
        char[] chars = ((String) cachedValues[id]).toCharArray();
        // Characters are XORed with the six offsets in turn. The first zero offset stops the loop
        // and leaves the remaining characters as they are.
        for (int i = 0; i < chars.length; i++) {
            int offset = keyOffsets[i % keyOffsets.length];
            if (offset == 0) {
                break;
            } else {
                chars[i] ^= offset;
            }
        }
        // The unmasked text is kept alongside, while cachedValues still holds the String until a
        // resolver replaces it with a reflective object.
        decodedStrings[id] = new String(chars);
        return id;
    }

    /**
     * Each slot holds either raw text waiting to be resolved or the Class, Field or Method it
     * resolved to. decodedStrings holds the unmasked text for the same index.
     */
    private static final Object[] cachedValues = new Object[5];
    private static final String[] decodedStrings = new String[5];

    static {
        // Fills the caches before any static helper can read them.
        initCaches();
    }

    /**
     * Entry 1 starts as int.class with its text already set, so decodeString skips it and
     * resolveClass returns it without loading anything.
     */
    private static void initCaches() {
        cachedValues[0] = "";
        cachedValues[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    /**
     * On first use the unmasked name is loaded with Class.forName and the Class replaces the text
     * in the cache. A load failure becomes a RuntimeException that carries only the original
     * exception's text.
     */
    private static Class resolveClass(long data) {
        int id = decodeString(data);
        Object cached = cachedValues[id];
        if (cached instanceof String) {
            try {
                Class loaded = Class.forName(decodedStrings[id]);
                cachedValues[id] = loaded;
                cached = loaded;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) cached;
    }

    /**
     * Matches only fields declared directly on owner, of any access, by exact name and identical
     * type. It returns the first match or null.
     */
    private static java.lang.reflect.Field findDeclaredField(Class owner, String name, Class type) {
        java.lang.reflect.Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Searches the owner and then its superinterfaces depth-first; superclasses are not visited.
     */
    private static java.lang.reflect.Field findFieldRecursive(Class owner, String name, Class type) {
        java.lang.reflect.Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] intfcs = owner.getInterfaces();
        if (intfcs != null) {
            for (int i = 0; i < intfcs.length; i++) {
                field = findFieldRecursive(intfcs[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    // Resolves an entry of the form owner\bname\btype, walking superclasses and their interfaces.
    private static java.lang.reflect.Field resolveField(long data) {
        // The owner and type parts are base-36 numbers (Character.MAX_RADIX), each used as a key
        // for resolveClass. The name part is taken literally.
        int id = decodeString(data);
        Object cached = cachedValues[id];
        if (cached instanceof String) {
            String key = decodedStrings[id];
            int delimiter = key.indexOf((int) 8);
            Class owner = resolveClass(Long.parseLong(key.substring(0, delimiter), Character.MAX_RADIX));
            int start = delimiter + 1;
            delimiter = key.indexOf((int) 8, start);
            String name = key.substring(start, delimiter);
            start = delimiter + 1;
            Class type = resolveClass(Long.parseLong(key.substring(start), Character.MAX_RADIX));
            Class cls = owner;
            Class[] interfaces = null;
            // At each class, the class's own fields are checked before the fields reached through
            // its interfaces, and then the walk moves to the superclass.
            while (true) {
                java.lang.reflect.Field target = findDeclaredField(cls, name, type);
                if (target != null) {
                    cachedValues[id] = target;
                    return target;
                }
                interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        target = findFieldRecursive(interfaces[i], name, type);
                        if (target != null) {
                            cachedValues[id] = target;
                            return target;
                        }
                    }
                }
                // The walk ends after java.lang.Object has been checked.
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                // When getSuperclass gives null, as for an interface, the walk continues from a
                // class resolved from a fixed key.
                if (cls == null) {
                    cls = resolveClass(278116381407329L);
                }
            }
            // Reached only when no class in the walk declares a field with that name and type.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName())
                    .append(' ')
                    .append(type.getName()).append(' ')
                    .append(name);
            throw new RuntimeException(message.toString());
        }
        return (java.lang.reflect.Field) cached;
    }

    /**
     * A method matches on name and identical return type, then on parameter count and identical
     * parameter types in order. j reaches ptlen only if every parameter matched.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class rtype, int ptlen, Class[] ptypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == rtype) {
                // check parameter types
                Class[] ptpeCompare = methods[i].getParameterTypes();
                if (ptpeCompare.length == ptlen) {
                    int j = 0;
                    while (j < ptlen) {
                        if (ptpeCompare[j] != ptypes[j]) {
                            break;
                        }
                        ++j;
                    }
                    if (j == ptlen) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first over superinterfaces only, in the same way as findFieldRecursive.
     */
    private static Method findMethodRecursive(Class owner, String name, Class rtype, int ptlen, Class[] ptypes) {
        Method method = findDeclaredMethod(owner, name, rtype, ptlen, ptypes);
        if (method != null) {
            return method;
        }
        Class[] intfcs = owner.getInterfaces();
        if (intfcs != null) {
            for (int i = 0; i < intfcs.length; i++) {
                method = findMethodRecursive(intfcs[i], name, rtype, ptlen, ptypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    // Resolves an entry of the form owner\bname\bparam...\breturn\b; the last listed type is the return type.
    private static Method resolveMethod(long data) {
        int id = decodeString(data);
        Object cached = cachedValues[id];
        if (cached instanceof String) {
            String key = decodedStrings[id];
            int delimiter = key.indexOf((int) 8);
            Class owner = resolveClass(Long.parseLong(key.substring(0, delimiter), Character.MAX_RADIX));
            int start = delimiter + 1;
            delimiter = key.indexOf((int) 8, start);
            String name = key.substring(start, delimiter);
            // Counts the types after the name, each ended by a delimiter. For owner\bm\bP\bR\b the
            // loop ends with typeCount 2, giving one parameter P and return type R.
            int typeCount = -1, p = delimiter;
            do {
                ++typeCount;
                ++p;
            } while ((p = key.indexOf((int) 8, p)) > -1);
            int ptlen = typeCount - 1;
            Class rtype = null;
            Class[] ptypes = new Class[ptlen];
            start = delimiter + 1;
            // Every type part is resolved in turn. The first ptlen go into ptypes, and the last
            // one stays in rtype.
            for (int i = 0; i < typeCount; ++i) {
                delimiter = key.indexOf((int) 8, start);
                rtype = resolveClass(Long.parseLong(key.substring(start, delimiter), Character.MAX_RADIX));
                if (i < ptlen) {
                    ptypes[i] = rtype;
                }
                start = delimiter + 1;
            }
            Class cls=owner;
            // First pass: methods declared on the superclass chain, so a class method wins over
            // any interface method anywhere in the hierarchy.
            while (true) {
                Method target = findDeclaredMethod(cls, name, rtype, ptlen, ptypes);
                if (target != null) {
                    cachedValues[id] = target;
                    return target;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                // The fallback class for a null superclass lets an interface owner still reach the
                // Object check that ends the loop.
                if ((cls = cls.getSuperclass()) == null) {
                    cls = resolveClass(278116381407329L);
                    continue;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched depth-first.
            cls=owner;
            Class[] interfaces = null;
            while (true) {
                interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        java.lang.reflect.Method method = findMethodRecursive(interfaces[i], name, rtype, ptlen, ptypes);
                        if (method != null) {
                            cachedValues[id] = method;
                            return method;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(278116381407329L);
                }
            }
            // The message lists owner, return type, name and the parameter types separated by
            // commas.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner
                    .getName())
                    .append(' ')
                    .append(rtype.getName()).append(' ')
                    .append(name).append('(');
            for (p = 0; p < ptlen; ) {
                message.append(ptypes[p].getName());
                if (++p < ptlen)
                    message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    // The first character of the name selects field getter/setter (instance or static) or virtual/static/special call.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long data) {
        char tag = name.charAt(0);
        Method method = null;
        java.lang.reflect.Field field = null;
        MethodHandle handle = null;
        try {
            // Four tag characters select field access: instance getter, instance setter, static
            // getter or static setter. All other tags resolve a method.
            if ((tag == '¤') || (tag == 'ñ') || (tag == 'n') || (tag == 'ø')) {
                field = resolveField(data);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (tag == '¤') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (tag == 'ñ') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (tag == 'n') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(data);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'a' gives a virtual call and 'p' a static call. Any other method tag uses
                // findSpecial with the lookup's own class as the caller.
                if (tag == 'a') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (tag == 'p') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
                }
            }
            // Adds an ignored trailing long so the handle accepts the key that every call site
            // passes last. The handle's own parameters must therefore number at least
            // type.parameterCount() - 1.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(builder.toString());
        }
        return handle;
    }

    /**
     * Runs on the first call through a site. The last argument must be the Long key. The site is
     * rebound so later calls skip this path, and this first call is completed by spreading all
     * arguments, key included, into the new handle.
     */
    private static Object invokeTarget(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            long data = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, callSite, name, type, data);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Throwables, checked ones included, leave unchanged instead of being wrapped.
            throw rethrow(e);
        }
    }

    /**
     * The initial target is linkHandle1's handle with lookup, site, name and type bound in front
     * and the call arguments gathered into an Object array, which matches linkType2.
     * explicitCastArguments adapts its Object result to the site's declared type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(linkHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * The unchecked cast disappears at runtime, so t is thrown as it is. The RuntimeException
     * return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site of this slot on first use and invokes its current target.
    private static String linkText0(int id, long data) {
        // Slot 0 is empty until the first call, and then holds either the linked site or the
        // linkage error.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                // The site is linked with this class's lookup and linkType1. LinkageCell.site
                // rejects a result whose target type differs from it.
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError e) {
                // The error is stored, so every later call rethrows the same error instead of
                // linking again.
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // The (String) cast and the int and long arguments make invokeExact's call type
            // exactly (int, long)String, which the target must match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by every linkText slot. Reflective failures are
     * turned into a LinkageError by LinkageCell.failure and cached in the same way.
     */
    private static MethodHandle linkHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodType type = linkType0();
                MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", type);
                cell = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                LinkageError loadError = LinkageCell.failure(e);
                cell = LinkageCell.keep(1, null, loadError);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkType0() {
        // The usual invokedynamic bootstrap shape: lookup, name and type in, CallSite out.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType linkType1() {
        // Call type of every linkText site: an int id and a long key, returning text.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Slot 2; supplies the first name suffix of the hue child. Except for its slot, it works
     * exactly like linkText0.
     */
    private static String linkText1(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(2, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 3; supplies the second name argument of the hue child.
     */
    private static String linkText2(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(3, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 4; supplies the first name suffix of the brightness child.
     */
    private static String linkText3(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(4, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 5; supplies the second name argument of the brightness child.
     */
    private static String linkText4(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(5, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 6; supplies the first name suffix of the saturation child.
     */
    private static String linkText5(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(6, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 7; supplies the second name argument of the saturation child.
     */
    private static String linkText6(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(7, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 8; supplies the name suffix of the rainbow flag.
     */
    private static String linkText7(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(8, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 9; supplies the note suffix passed to createWithNote for the rainbow flag.
     */
    private static String linkText8(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(9, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 10; supplies the hue key written by toJson.
     */
    private static String linkText9(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(10, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 11; supplies the saturation key written by toJson.
     */
    private static String linkText10(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(11, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 12; supplies the brightness key written by toJson.
     */
    private static String linkText11(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(12, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 13; supplies the hue key that fromJson checks for.
     */
    private static String linkText12(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(13, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 14; supplies the hue key that fromJson reads.
     */
    private static String linkText13(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(14, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 15; supplies the saturation key that fromJson checks for.
     */
    private static String linkText14(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(15, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 16; supplies the saturation key that fromJson reads.
     */
    private static String linkText15(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(16, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 17; supplies the brightness key that fromJson checks for.
     */
    private static String linkText16(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(17, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 18; supplies the brightness key that fromJson reads, and is the last of the text slots.
     */
    private static String linkText17(int id, long data) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (cell == null) {
            try {
                MethodHandle bsm = linkHandle0();
                CallSite site = (CallSite) LinkageCell.site(bsm, MethodHandles.lookup(), "", linkType1());
                cell = LinkageCell.keep(18, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, data);
        } catch (Throwable x) {
            throw LinkageCell.pass(x);
        }
    }

    /**
     * Slot 19 caches a static handle on this class with linkType2's signature, which has the same
     * parameter and return types as invokeTarget. bootstrap wraps it as the first target of each
     * site.
     */
    private static MethodHandle linkHandle1() {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (cell == null) {
            try {
                MethodType type = linkType2();
                MethodHandle handle = MethodHandles.lookup().findStatic(ColorSetting.class, "", type);
                cell = LinkageCell.keep(19, handle, null);
            } catch (ReflectiveOperationException e) {
                LinkageError loadError = LinkageCell.failure(e);
                cell = LinkageCell.keep(19, null, loadError);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(19, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType linkType2() {
        // Lookup, site, name and type, followed by the call's arguments gathered into an Object
        // array.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Holds either a value or a LinkageError for one slot. Slots 0 and 2 to 18 hold call sites,
     * and slots 1 and 19 hold method handles.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets racing first callers agree: a loser discards its own cell and returns
         * the winner's, which is read back after the attempt.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            LinkageCell cell = cells.get(index);
            if (cell == null) {
                cell = new LinkageCell(value, error);
                cells.compareAndSet(index, null, cell);
                cell = cells.get(index);
            }
            return cell;
        }

        /**
         * A cached failure is rethrown on every access, so a slot never yields a value after an
         * error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the expected call type. The result must be a CallSite with exactly that
         * target type. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. The result is passed through an identity handle of the class in args[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            if (bsm.type().parameterCount() < 2
                    || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            try {
                Object constant = bsm.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type is mapped to the
         * matching error, with IncompatibleClassChangeError for any other kind. The cause is set
         * to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept here for the slot helpers.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
