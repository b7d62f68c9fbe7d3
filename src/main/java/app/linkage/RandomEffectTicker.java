package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RandomEffectTicker extends Module3
{

    private Timer onTimer = new Timer();
    private Timer offTimer = new Timer();
    private KeyBinding[] effects;
    private KeyBinding active;
    private Random random = new Random();

    private DoubleSetting period = DoubleSetting.create(this, decodeText(597, 318448686981346L), decodeDescription(598, 318448686981346L), "", 1.0, 30.0, 200.0, decodeSuffix(599, 318448686981346L));

    public RandomEffectTicker()
    {
        super(Strings.get(596), 9782004, Category.PLAYER);

        final EffectRegistry effectRegistry = GameClient.getSettings();

        this.effects = new KeyBinding[] {
            effectRegistry.getForwardKey(),
            effectRegistry.getBackKey(),
            effectRegistry.getLeftKey(),
            effectRegistry.getRightKey()
        };

        this.addSettings(new ConfigEntry[] {period});
    }

    public void update(final UpdateEvent event)
    {
        if (GameClient.getCurrentScreen().isInstance(TypeConstants.SUSPEND))
        {
            return;
        }

        if (this.active == null)
        {
            if (GameClient.getPlayer().getMoveForward() != 0.0F || GameClient.getPlayer().getMoveStrafe() != 0.0F)
            {
                return;
            }

            // reminder that onTimer WILL always be at least the output of period
            if (this.onTimer.hasElapsed(period.getValue().longValue() * 1000L + this.random.nextInt(4000)))
            {
                this.active = effects[this.random.nextInt(effects.length)];
                KeyBinding.setPressed(this.active.getKeyCode(), true);
                KeyBinding.press(this.active.getKeyCode());

                this.offTimer.reset();
            }
        }
        else
        {
            if (this.offTimer.hasElapsed(this.random.nextInt(50)))
            {
                KeyBinding.setPressed(this.active.getKeyCode(), false);
                this.active = null;

                this.onTimer.reset();
            }
        }
    }

    // Decodes the XOR-masked name at the index packed into the key and caches it.
    private static int decodeName(long key)
    {
        int index = (int)(key >>> 46);
        if (names[index] != null)
        {
            return index;
        }
        Object cached = resolved[index];
        if (!(cached instanceof String))
        {
            return index;
        }
        int shift;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0:
                shift = 19; // 0x00000013
                break;
            case 1:
                shift = 62; // 0x0000003e
                break;
            case 2:
                shift = 15; // 0x0000000f
                break;
            case 3:
                shift = 56; // 0x00000038
                break;
            case 4:
                shift = 45; // 0x0000002d
                break;
            case 5:
                shift = 25; // 0x00000019
                break;
            case 6:
                shift = 30; // 0x0000001e
                break;
            case 7:
                shift = 43; // 0x0000002b
                break;
            case 8:
                shift = 4; // 0x00000004
                break;
            case 9:
                shift = 61; // 0x0000003d
                break;
            case 10:
                shift = 1; // 0x00000001
                break;
            case 11:
                shift = 29; // 0x0000001d
                break;
            case 12:
                shift = 51; // 0x00000033
                break;
            case 13:
                shift = 49; // 0x00000031
                break;
            case 14:
                shift = 34; // 0x00000022
                break;
            case 15:
                shift = 35; // 0x00000023
                break;
            case 16:
                shift = 33; // 0x00000021
                break;
            case 17:
                shift = 41; // 0x00000029
                break;
            case 18:
                shift = 39; // 0x00000027
                break;
            case 19:
                shift = 8; // 0x00000008
                break;
            case 20:
                shift = 37; // 0x00000025
                break;
            case 21:
                shift = 13; // 0x0000000d
                break;
            case 22:
                shift = 40; // 0x00000028
                break;
            case 23:
                shift = 20; // 0x00000014
                break;
            case 24:
                shift = 31; // 0x0000001f
                break;
            case 25:
                shift = 32; // 0x00000020
                break;
            case 26:
                shift = 10; // 0x0000000a
                break;
            case 27:
                shift = 42; // 0x0000002a
                break;
            case 28:
                shift = 58; // 0x0000003a
                break;
            case 29:
                shift = 46; // 0x0000002e
                break;
            case 30:
                shift = 59; // 0x0000003b
                break;
            case 31:
                shift = 3; // 0x00000003
                break;
            case 32:
                shift = 16; // 0x00000010
                break;
            case 33:
                shift = 44; // 0x0000002c
                break;
            case 34:
                shift = 52; // 0x00000034
                break;
            case 35:
                shift = 63; // 0x0000003f
                break;
            case 36:
                shift = 17; // 0x00000011
                break;
            case 37:
                shift = 12; // 0x0000000c
                break;
            case 38:
                shift = 2; // 0x00000002
                break;
            case 39:
                shift = 54; // 0x00000036
                break;
            case 40:
                shift = 23; // 0x00000017
                break;
            case 41:
                shift = 50; // 0x00000032
                break;
            case 42:
                shift = 57; // 0x00000039
                break;
            case 43:
                shift = 5; // 0x00000005
                break;
            case 44:
                shift = 26; // 0x0000001a
                break;
            case 45:
                shift = 38; // 0x00000026
                break;
            case 46:
                shift = 28; // 0x0000001c
                break;
            case 47:
                shift = 48; // 0x00000030
                break;
            case 48:
                shift = 14; // 0x0000000e
                break;
            case 49:
                shift = 55; // 0x00000037
                break;
            case 50:
                shift = 7; // 0x00000007
                break;
            case 51:
                shift = 24; // 0x00000018
                break;
            case 52:
                shift = 60; // 0x0000003c
                break;
            case 53:
                shift = 21; // 0x00000015
                break;
            case 54:
                shift = 36; // 0x00000024
                break;
            case 55:
                shift = 6; // 0x00000006
                break;
            case 56:
                shift = 47; // 0x0000002f
                break;
            case 57:
                shift = 11; // 0x0000000b
                break;
            case 58:
                shift = 22; // 0x00000016
                break;
            case 59:
                shift = 27; // 0x0000001b
                break;
            case 60:
                shift = 53; // 0x00000035
                break;
            case 61:
                shift = 18; // 0x00000012
                break;
            case 62:
                shift = 0; // 0x00000000
                break;
            case 63:
            default:
                shift = 9; // 0x00000009
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++)
        {
            int mix = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (mix < 0)
            {
                mix += 128;
            }
            mask[i] = mix;
        }
        char[] chars = ((String)cached).toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key2 = mask[i % mask.length];
            if (key2 == 0)
            {
                break;
            }
            chars[i] ^= key2;
        }

        names[index] = new String(chars);
        return index;
    }

    private static void initTables()
    {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    private static Class resolveClass(long key)
    {
        Class type = null;
        int index = decodeName(key);

        Object slot = resolved[index];
        try
        {
            String name;
            if (slot instanceof String)
            {
                name = names[index];
                type = Class.forName(name);
                resolved[index] = type;
                return type;
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }
        type = (Class)slot;
        return type;
    }

    private static Field findDeclaredField(Class owner, String name, Class type)
    {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields)
        {
            if (!field.getName().equals(name) || field.getType() != type)
            {
                continue;
            }
            return field;
        }

        return null;
    }

    private static Field findField(Class owner, String name, Class type)
    {
        Field field = findDeclaredField(owner, name, type);
        if (field != null)
        {
            return field;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; ++i)
            {
                Field field2 = findField(interfaces[i], name, type);
                if (field2 != null)
                {
                    return field2;
                }
            }
        }

        return null;
    }

    private static Field resolveField(long key)
    {
        int index = decodeName(key);
        Object slot = resolved[index];

        if (!(slot instanceof String))
        {
            return (Field)slot;
        }

        String spec = names[index];
        int pos = spec.indexOf(8);
        Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
        int pos2 = pos + 1;

        pos = spec.indexOf(8, pos2);
        String name = spec.substring(pos2, pos);
        pos2 = pos + 1;

        Class type = resolveClass(Long.parseLong(spec.substring(pos2), 36));

        Class clazz = owner;
        while (true) {
            Field field = findDeclaredField(clazz, name, type);
            if (field != null)
            {
                resolved[index] = field;
                return field;
            }

            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; ++i)
                {
                    Field field2 = findField(interfaces[i], name, type);
                    if (field2 != null)
                    {
                        resolved[index] = field2;
                        return field2;
                    }
                }
            }

            if (clazz.getName().equals("java.lang.Object"))
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);

                throw new RuntimeException(buffer.toString());
            }

            clazz = clazz.getSuperclass();
            if (clazz == null)
            {
                clazz = resolveClass(220323451007042L);
            }

        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params)
    {
        Method[] methods = owner.getDeclaredMethods();
        Class[] paramTypes;
        search:
        for (Method method : methods)
        {
            if (!method.getName().equals(name) || method.getReturnType() != returnType)
            {
                continue;
            }

            paramTypes = method.getParameterTypes();
            if (paramTypes.length != paramCount)
            {
                continue;
            }

            for (int i = 0; i < paramCount; ++i)
            {
                if (paramTypes[i] != params[i])
                {
                    continue search;
                }
            }

            return method;
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params)
    {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (method != null)
        {
            return method;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; ++i)
            {
                Method method2 = findMethod(interfaces[i], name, returnType, paramCount, params);
                if (method2 != null)
                {
                    return method2;
                }
            }
        }

        return null;
    }

    private static Method resolveMethod(long key)
    {
        int index = decodeName(key);

        Object slot = resolved[index];

        if (!(slot instanceof String))
        {
            return (Method)slot;
        }

        String spec = names[index];
        int pos = spec.indexOf(8);
        Class owner = resolveClass(Long.parseLong(spec.substring(0, pos), 36));
        int pos2 = pos + 1;

        pos = spec.indexOf(8, pos2);
        String name = spec.substring(pos2, pos);

        int count = -1;
        int p = pos;
        do {
            ++count;
            ++p;
        } while ((p = spec.indexOf(8, p)) > -1);

        Class[] params = new Class[count - 1];
        pos2 = pos + 1;
        Class returnType = null;

        // The last listed type is the return type, the ones before it are the parameters.
        for (int j = 0; j < count; j++)
        {
            pos = spec.indexOf(8, pos2);
            returnType = resolveClass(Long.parseLong(spec.substring(pos2, pos), 36));
            if (j < count - 1)
            {
                params[j] = returnType;
            }
            pos2 = pos + 1;
        }

        int paramCount = count - 1;
        Class clazz = owner;
        while (true) {
            Method method = findDeclaredMethod(clazz, name, returnType, paramCount, params);
            if (method != null)
            {
                resolved[index] = method;
                return method;
            }

            if (clazz.getName().equals("java.lang.Object"))
            {
                break;
            }

            clazz = clazz.getSuperclass();
            if (clazz == null)
            {
                clazz = resolveClass(220323451007042L);
                continue;
            }
        }

        clazz = owner;
        while (true) {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null)
            {
                for (int i = 0; i < interfaces.length; ++i)
                {
                    Method method2 = findMethod(interfaces[i], name, returnType, paramCount, params);
                    if (method2 != null)
                    {
                        resolved[index] = method2;
                        return method2;
                    }
                }
            }

            if (clazz.getName().equals("java.lang.Object"))
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

                for (int k = 0; k < paramCount; ++k)
                {
                    buffer.append(params[k].getName());

                    if (k + 1 < paramCount)
                    {
                        buffer.append(", ");
                    }
                }

                buffer.append(')');

                throw new RuntimeException(buffer.toString());
            }

            clazz = clazz.getSuperclass();
            if (clazz == null)
            {
                clazz = resolveClass(220323451007042L);
            }

        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String opName, MethodType methodType, long nameObf)
    {
        MethodHandle mh = null;
        char op = opName.charAt(0);
        Field field = null;
        Method method = null;
        try
        {
            Class declaringClass;
            String name;
            MethodType methodType2;
            if (op == 'q' || op == 'A' || op == '\u00da' || op == '\u00e4')
            {
                field = resolveField(nameObf);
                declaringClass = field.getDeclaringClass();
                name = field.getName();
                Class fieldType = field.getType();
                if (op == 'q')
                {
                    mh = lookup.findGetter(declaringClass, name, fieldType);
                }
                else if (op == 'A')
                {
                    mh = lookup.findSetter(declaringClass, name, fieldType);
                }
                else if (op == '\u00da')
                {
                    mh = lookup.findStaticGetter(declaringClass, name, fieldType);
                }
                else
                {
                    mh = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            else
            {
                method = resolveMethod(nameObf);
                declaringClass = method.getDeclaringClass();
                name = method.getName();
                methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (op == '\u00c3')
                {
                    mh = lookup.findVirtual(declaringClass, name, methodType2);
                }
                else if (op == '\u00c5')
                {
                    mh = lookup.findStatic(declaringClass, name, methodType2);
                }
                else
                {
                    mh = lookup.findSpecial(declaringClass, name, methodType2, lookup.lookupClass());
                }
            }

            mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, Long.TYPE);
            return mh;
        }
        catch (Exception ex)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ");

            if (field != null)
            {
                builder.append(field.toString());
            }
            else if (method != null)
            {
                builder.append(method.toString());
            }
            else
            {
                builder.append(" null ");
            }

            builder.append(" : ").append(ex.toString());

            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String opName, MethodType methodType, Object[] args)
    {
        try
        {
            long nameObf = ((Long)args[args.length - 1]).longValue();
            MethodHandle handle = createHandle(lookup, callSite, opName, methodType, nameObf);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType callType)
    {
        MutableCallSite callSite = new MutableCallSite(callType);
        try
        {
            MethodHandle handle = invokeBootstrapHandle();
            handle = handle.asCollector(Object[].class, callType.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, callType);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, callType));
            return callSite;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(callType.toString()).toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T 
    {
        throw (T)throwable;
    }

    private static String decodeText(int index, long key)
    {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null)
        {
            try
            {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = siteType();
                CallSite site = (CallSite)LinkCell.bootstrapSite(handle, lookup, name, type);
                cell = LinkCell.keep(0, site, null);
            }
            catch (LinkageError ex)
            {
                cell = LinkCell.keep(0, null, ex);
            }
        }
        try
        {
            MethodHandle handle = ((CallSite)cell.get()).getTarget();
            return (String)handle.invokeExact(index, key);
        }
        catch (Throwable throwable)
        {
            throw LinkCell.passThrough(throwable);
        }
    }

    private static MethodHandle siteBootstrap()
    {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null)
        {
            try
            {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(Strings.class, "bootstrap", bootstrapType());
                cell = LinkCell.keep(1, handle, null);
            }
            catch (ReflectiveOperationException ex)
            {
                cell = LinkCell.keep(1, null, LinkCell.toLinkageError(ex));
            }
            catch (LinkageError ex)
            {
                cell = LinkCell.keep(1, null, ex);
            }

        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType()
    {
        Class[] params = new Class[]
        {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };

        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType siteType()
    {
        Class[] params = new Class[]
        {
            Integer.TYPE,
            Long.TYPE
        };

        return MethodType.methodType(String.class, params);
    }

    private static String decodeDescription(int index, long key)
    {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null)
        {
            try
            {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = siteType();
                CallSite site = (CallSite)LinkCell.bootstrapSite(handle, lookup, name, type);
                cell = LinkCell.keep(2, site, null);
            }
            catch (LinkageError ex)
            {
                cell = LinkCell.keep(2, null, ex);
            }
        }
        try
        {
            MethodHandle handle = ((CallSite)cell.get()).getTarget();
            return (String)handle.invokeExact(index, key);
        }
        catch (Throwable throwable)
        {
            throw LinkCell.passThrough(throwable);
        }
    }

    private static String decodeSuffix(int index, long key)
    {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null)
        {
            try
            {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = siteType();
                CallSite site = (CallSite)LinkCell.bootstrapSite(handle, lookup, name, type);
                cell = LinkCell.keep(3, site, null);
            }
            catch (LinkageError ex)
            {
                cell = LinkCell.keep(3, null, ex);
            }
        }
        try
        {
            MethodHandle handle = ((CallSite)cell.get()).getTarget();
            return (String)handle.invokeExact(index, key);
        }
        catch (Throwable throwable)
        {
            throw LinkCell.passThrough(throwable);
        }
    }

    private static MethodHandle invokeBootstrapHandle()
    {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null)
        {
            try
            {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(RandomEffectTicker.class, "", invokeBootstrapType());
                cell = LinkCell.keep(4, handle, null);
            }
            catch (ReflectiveOperationException ex)
            {
                cell = LinkCell.keep(4, null, LinkCell.toLinkageError(ex));
            }
            catch (LinkageError ex)
            {
                cell = LinkCell.keep(4, null, ex);
            }

        }
        return (MethodHandle)cell.get();
    }

    private static MethodType invokeBootstrapType()
    {
        Class[] params = new Class[]
        {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };

        return MethodType.methodType(Object.class, params);
    }

    private static final class LinkCell
    {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error)
        {
            LinkCell next = new LinkCell(value, error);
            cells.compareAndSet(slot, null, next);
            return cells.get(slot);
        }

        Object get()
        {
            if (this.error != null)
            {
                throw this.error;
            }
            return this.value;
        }

        static Object bootstrapSite(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)result;
                if (!callSite.getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
              return result;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object bootstrapConstant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex)
        {
            if (ex.getCause() instanceof LinkageError)
            {
                return (LinkageError)ex.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());

            if (ex instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(ex.getMessage());
            }

            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T 
        {
            throw (T)throwable;
        }
    }

    private static final String[] names;
    private static final Object[] resolved;

    static
    {
        resolved = new Object[5];
        names = new String[5];
        initTables();
    }
}
