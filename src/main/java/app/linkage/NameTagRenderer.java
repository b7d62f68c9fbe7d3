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

public class NameTagRenderer extends Module3 {
    
    private Camera camera;
    
    private Color backgroundColor = new Color(20, 20, 20, 128);
    
    private DoubleSetting scale = DoubleSetting.create(this, decodeText0(533, 334035582943697L), decodeText1(534, 334035582943697L), "", 0.1, 1.0, 1.5, 0.1);
    private BooleanSetting showHealth = BooleanSetting.createSimple(this, decodeText2(535, 334035582943697L), true);
    
    private FeatureGroup playerFilter = FeatureGroup.create(this, decodeText3(536, 334035582943697L), decodeText4(537, 334035582943697L), SettingGroup.GREEN,
            decodeText5(538, 334035582943697L), decodeText6(539, 334035582943697L), decodeText7(540, 334035582943697L), decodeText8(541, 334035582943697L));
    
    public NameTagRenderer() {
        super(Strings.get(532), 9976573, Category.RENDER);
        camera = GameClient.getCamera();
        addSettings(new ConfigEntry[] { scale, showHealth, playerFilter});
    }
    
    public void onRender(final RenderEvent event) {
        boolean glIsEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        GameClient.getRenderer().disableLightmap(1.0);
        GL11.glPushMatrix();
        if (!glIsEnabled) {
            GL11.glEnable(GL11.GL_BLEND);
        }
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glLineWidth(1.5f);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        final double viewerX = camera.getX();
        final double viewerY = camera.getY();
        final double viewerZ = camera.getZ();
        final EntityPhysicsHandle player = GameClient.getPlayer();
        for (final Object next : GameClient.getWorld().getLoadedEntities()) {
            if (!Items.playerClass.isInstance(next)) {
                continue;
            }
            final PropertyHandle wrapper = new PropertyHandle(next);
            final String name = wrapper.getName();
            if (!playerFilter.hasItem(name)) {
                continue;
            }
            String text = "";
            if (showHealth.getValue()) {
                final String format = ConditionChecker.FORMAT_CODE + decodeText9(542, 334035582943697L) + ConditionChecker.FORMAT_CODE + decodeText10(543, 334035582943697L) + (int)player.distanceTo(wrapper.getX(), wrapper.getY(), wrapper.getZ())+ ConditionChecker.FORMAT_CODE + decodeText11(544, 334035582943697L)+ ConditionChecker.FORMAT_CODE + decodeText12(545, 334035582943697L);
                
                 text += format + decodeText13(546, 334035582943697L);
            }
            BoxRenderer.drawNameTag(text + name + decodeText14(547, 334035582943697L), wrapper.getX() - viewerX + 0.5, wrapper.getY() - viewerY - 1.0, wrapper
                    .getZ() - viewerZ + 0.5, scale.getValue().doubleValue(), DistanceUtil.distance(player, wrapper.getX(), wrapper.getY(), wrapper.getZ()), -1, backgroundColor, 1.4);
        }
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LINE_SMOOTH);
        if (!glIsEnabled) {
            GL11.glDisable(GL11.GL_BLEND);
        }
        GL11.glPopMatrix();
        GameClient.getRenderer().enableLightmap(1.0);
    }
    
    private static final Object[] cachedValues = new Object[5];
    private static final String[] decodedStrings = new String[5];
    
    private static void initStrings() {
        cachedValues[0] = "";
        cachedValues[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }
    
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(NameTagRenderer.invokeBootstrap()
                                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType),
                            methodType));
            return mutableCallSite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " +
                    s + " : " +
                    methodType.toString(), ex);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    // Decodes the cached string selected by the key once and returns its table index.
    private static int decryptString(long key) {
        final int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        }
        final Object o = cachedValues[index];
        if (!(o instanceof String)) {
            return index;
        }
        int shift = 0;
        switch ((int) (key >>> 42 & 0x3FL)) {
            
            case 0: {
                shift = 8;
                break;
            }
            case 1: {
                shift = 60;
                break;
            }
            case 2: {
                shift = 15;
                break;
            }
            case 3: {
                shift = 32;
                break;
            }
            case 4: {
                shift = 13;
                break;
            }
            case 5: {
                shift = 16;
                break;
            }
            case 6: {
                shift = 12;
                break;
            }
            case 7: {
                shift = 61;
                break;
            }
            case 8: {
                shift = 34;
                break;
            }
            case 9: {
                shift = 40;
                break;
            }
            case 10: {
                shift = 3;
                break;
            }
            case 11: {
                shift = 36;
                break;
            }
            case 12: {
                shift = 56;
                break;
            }
            case 13: {
                shift = 48;
                break;
            }
            case 14: {
                shift = 38;
                break;
            }
            case 15: {
                shift = 29;
                break;
            }
            case 16: {
                shift = 54;
                break;
            }
            case 17: {
                shift = 55;
                break;
            }
            case 18: {
                shift = 51;
                break;
            }
            case 19: {
                shift = 47;
                break;
            }
            case 20: {
                shift = 14;
                break;
            }
            case 21: {
                shift = 9;
                break;
            }
            case 22: {
                shift = 25;
                break;
            }
            case 23: {
                shift = 52;
                break;
            }
            case 24: {
                shift = 4;
                break;
            }
            case 25: {
                shift = 5;
                break;
            }
            case 26: {
                shift = 19;
                break;
            }
            case 27: {
                shift = 43;
                break;
            }
            case 28: {
                shift = 22;
                break;
            }
            case 29: {
                shift = 59;
                break;
            }
            case 30: {
                shift = 35;
                break;
            }
            case 31: {
                shift = 42;
                break;
            }
            case 32: {
                shift = 58;
                break;
            }
            case 33: {
                shift = 62;
                break;
            }
            case 34: {
                shift = 20;
                break;
            }
            case 35: {
                shift = 49;
                break;
            }
            case 36: {
                shift = 0;
                break;
            }
            case 37: {
                shift = 1;
                break;
            }
            case 38: {
                shift = 45;
                break;
            }
            case 39: {
                shift = 28;
                break;
            }
            case 40: {
                shift = 44;
                break;
            }
            case 41: {
                shift = 24;
                break;
            }
            case 42: {
                shift = 18;
                break;
            }
            case 43: {
                shift = 46;
                break;
            }
            case 44: {
                shift = 37;
                break;
            }
            case 45: {
                shift = 6;
                break;
            }
            case 46: {
                shift = 39;
                break;
            }
            case 47: {
                shift = 33;
                break;
            }
            case 48: {
                shift = 23;
                break;
            }
            case 49: {
                shift = 27;
                break;
            }
            case 50: {
                shift = 21;
                break;
            }
            case 51: {
                shift = 2;
                break;
            }
            case 52: {
                shift = 41;
                break;
            }
            case 53: {
                shift = 30;
                break;
            }
            case 54: {
                shift = 53;
                break;
            }
            case 55: {
                shift = 11;
                break;
            }
            case 56: {
                shift = 10;
                break;
            }
            case 57: {
                shift = 57;
                break;
            }
            case 58: {
                shift = 26;
                break;
            }
            case 59: {
                shift = 31;
                break;
            }
            case 60: {
                shift = 50;
                break;
            }
            case 61: {
                shift = 17;
                break;
            }
            case 62: {
                shift = 63;
                break;
            }
            case 63: {
                shift = 7;
                break;
            }
        }
        final int offset = shift;
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int value = (int) (key >>> 7 * (5 - i) & 0x7FL) - offset;
            keys[i] = ((value < 0) ? (value + 128) : value);
        }
        final char[] charArray = ((String) o).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = keys[j % keys.length];
            if (mask == 0) {
                break;
            }
            charArray[j] ^= mask;
        }
        decodedStrings[index] = new String(charArray);
        return index;
    }
    
    private static Class resolveClass(long key) {
        final int index = decryptString(key);
        final Object o = cachedValues[index];
        try {
            if (o instanceof String) {
                return (Class) (cachedValues[index] = Class.forName(decodedStrings[index]));
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) o;
    }
    
    private static Field findField(final Class clazz, final String name, final Class type) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    private static Field findFieldDeep(final Class clazz, final String name, final Class type) {
        final Field field = findField(clazz, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field inherited = findFieldDeep(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }
    
    private static Field resolveField(long key) {
        final int index = decryptString(key);
        final Object o = cachedValues[index];
        if (!(o instanceof String)) {
            return (Field) o;
        }
        final String s = decodedStrings[index];
        int separator = s.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(s.substring(0, separator), 36));
        final int nameStart = separator + 1;
        separator = s.indexOf(8, nameStart);
        final String fieldName = s.substring(nameStart, separator);
        final int typeStart = separator + 1;
        final Class fieldType = resolveClass(Long.parseLong(s.substring(typeStart), 36));
        Class clazz = owner;
        while (true) {
            final Field field = findField(clazz, fieldName, fieldType);
            if (field != null) {
                return (Field) (cachedValues[index] = field);
            }
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field inherited = findFieldDeep(interfaces[i], fieldName, fieldType);
                    if (inherited != null) {
                        return (Field) (cachedValues[index] = inherited);
                    }
                }
            }
            if (clazz.getName().equals("java.lang.Object")) {
                throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName).toString());
            }
            if ((clazz = clazz.getSuperclass()) == null) {
                clazz = resolveClass(231748183761168L);
            }
        }
    }
    
    private static Method findMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length != parameterCount) {
                    continue;
                }
                int matches = 1;
                for (int i = 0; i < parameterCount; ++i) {
                    if (declaredTypes[i] != parameterTypes[i]) {
                        matches = 0;
                        break;
                    }
                }
                if (matches != 0) {
                    return method;
                }
            }
        }
        return null;
    }
    
    private static Method findMethodDeep(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method method = findMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method inherited = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }
    
    private static Method resolveMethod(long key) {
        final int index = decryptString(key);
        final Object o = cachedValues[index];
        if (!(o instanceof String)) {
            return (Method) o;
        }
        final String s = decodedStrings[index];
        int separator = s.indexOf(8);
        final Class owner = resolveClass(Long.parseLong(s.substring(0, separator), 36));
        final int nameStart = separator + 1;
        final int nameEnd = s.indexOf(8, nameStart);
        final String methodName = s.substring(nameStart, nameEnd);
        // Count the type entries after the name; the last one is the return type.
        int typeCount = -1;
        separator = nameEnd;
        do {
            ++typeCount;
        } while ((separator = s.indexOf(8, ++separator)) > -1);
        final int parameterCount = typeCount - 1;
        final Class[] parameterTypes = new Class[parameterCount];
        Class returnType = null;
        int start = nameEnd + 1;
        for (int i = 0; i < typeCount; ++i) {
            final int end = s.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
            if (i < parameterCount) {
                parameterTypes[i] = returnType;
            }
            start = end + 1;
        }
        Class clazz = owner;
        while (true) {
            final Method method = findMethod(clazz, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
                return (Method) (cachedValues[index] = method);
            }
            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }
            if ((clazz = clazz.getSuperclass()) == null) {
                clazz = resolveClass(231748183761168L);
                continue;
            }
        }
        Class current = owner;
        while (true) {
            final Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    final Method inherited = findMethodDeep(interfaces[j], methodName, returnType, parameterCount, parameterTypes);
                    if (inherited != null) {
                        return (Method) (cachedValues[index] = inherited);
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(231748183761168L);
            }
        }
        final StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }
    
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
        final char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        
        try {
            MethodHandle methodHandle = null;
            if (kind == 'x' || kind == 'N' || kind == 'g' || kind == 'S') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kind == 'x') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                } else if (kind == 'N') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                } else if (kind == 'g') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00d2') {
                    methodHandle = lookup.findVirtual(declaringClass, name, handleType);
                } else if (kind == '\u00da') {
                    methodHandle = lookup.findStatic(declaringClass, name, handleType);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass, name, handleType, lookup.lookupClass());
                }
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        } catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    
    private static Object invokeSite(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] arguments) {
        try {
            final MethodHandle dynamicInvoker = createHandle(lookup, mutableCallSite, s, methodType, (long)arguments[arguments.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(dynamicInvoker, methodType));
            return dynamicInvoker.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    private static MethodHandle bootstrapMethod() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static String decodeText0(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText1(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText2(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText3(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText4(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText5(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText6(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText7(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText8(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText9(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText10(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText11(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText12(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText13(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static String decodeText14(final int n, final long key) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }
    
    private static MethodHandle invokeBootstrap() {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, MethodHandles.lookup().findStatic(NameTagRenderer.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
    static {
        initStrings();
    }
    
    // Lazily linked call targets, one cell per helper; a failed link is kept and rethrown on use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(arguments);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage>(17);
        }
    }
}
