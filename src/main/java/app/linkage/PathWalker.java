package app.linkage;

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
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PathWalker extends Module2 {
    private BlockInfo target;
    private float facing;
    private int targetX, targetY, targetZ;
    private Timer timer = new Timer();

    // 0 = idle, 1 = rotate towards the target, 2 = hold the key until the timer elapses
    private int state = 0;

    // Encrypted descriptors (or resolved classes, fields and methods) and their decrypted text, by table index
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

    static {
        initTables();
    }

    public PathWalker() {
        super(Strings.get(2481));
    }

    @Override
    public void onEnable() {
        try {
            List<Integer> valid = findMatchingSlots();

            if (valid.isEmpty()) {
                disable();
                return;
            }

            int slot = valid.get(0);
            GameClient.getPlayer().getInventory().setSelectedSlot(slot);

            BlockInfo target = findTarget();

            if (target == null) {
                disable();
                return;
            }

            this.target = target;
            state = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        target = null;
        targetX = -1;
        targetY = -1;
        targetZ = -1;
        state = 0;
        facing = 0;
    }

    public void onTick(UpdateEvent e) {
        if (state == 1) {
            float x = ThreadLocalRandom.current().nextFloat() * 1.5f;

            if (ThreadLocalRandom.current().nextFloat() > 0.5f)
                x = -x;

            float y = ThreadLocalRandom.current().nextFloat() * 1.5f;
            MouseMover.moveTo(facing + x, 80f + y);

            state = 2;
            timer.reset();
        } else if (state == 2) {
            KeyBinding kb = GameClient.getSettings().getKeyBinding();
            KeyBinding.setPressed(kb.getKeyCode(), true);
            KeyBinding.press(kb.getKeyCode());

            if (timer.hasElapsed(50L)) {
                KeyBinding.setPressed(kb.getKeyCode(), false);
                disable();
            }
        }
    }

    private BlockInfo findTarget() {
        EntityPhysicsHandle p = GameClient.getPlayer();
        World world = p.getWorld();

        int posX = (int) p.getX();
        int posY = (int) p.getY();
        int posZ = (int) p.getZ();

        if (!RuleCheck.enabled) {
            posY--;
            posZ--;
        }

        targetY = posY;
        BlockInfo target;

        targetX = posX + 1;
        targetZ = posZ;

        target = tryTarget(world, targetX, targetY, targetZ);

        if (target != null) {
            facing = -90f;
            return target;
        }

        targetX = posX - 1;
        targetZ = posZ;

        target = tryTarget(world, targetX, targetY, targetZ);

        if (target != null) {
            facing = 90f;
            return target;
        }

        targetX = posX;
        targetZ = posZ + 1;

        target = tryTarget(world, targetX, targetY, targetZ);

        if (target != null) {
            facing = 0f;
            return target;
        }

        targetX = posX;
        targetZ = posZ - 1;

        target = tryTarget(world, targetX, targetY, targetZ);

        if (target != null) {
            facing = 180f;
            return target;
        }

        return null;
    }

    private BlockInfo tryTarget(World world, int x, int y, int z) {
        BlockInfo target = world.getBlockAt(x, y, z);
        if (target.isSolid() || target.getBlock().isInstance(Blocks.getRegistry().getAir().getClass())) return null;
        return target;
    }

    private List<Integer> findMatchingSlots() {
        List<Integer> res = new ArrayList<>();

        EntityPhysicsHandle p = GameClient.getPlayer();
        for (int i = 0; i <= 8; i++) {
            ItemStack stack = p.getInventory().getStack(i);

            if (stack.isEmpty() || stack.getItem().isNull() || !stack.getItem().isInstance(TypeConstants.BLOCK_TYPE))
                continue;

            String key = stack.getItem().getKey().toString();

            if (key.contains(decodeSiteA(2482, 321753285631401L)) || key.contains(decodeSiteB(2483, 321753285631401L)))
                continue;

            res.add(i);
        }

        return res;
    }

    // Decrypts the descriptor selected by the key into names and returns its table index
    private static int decodeString(long key) {
        int index = (int) (key >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object raw = cache[index];
        if (!(raw instanceof String)) {
            return index;
        }
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 55;
                break;
            case 1:
                shift = 41;
                break;
            case 2:
                shift = 59;
                break;
            case 3:
                shift = 28;
                break;
            case 4:
                shift = 15;
                break;
            case 5:
                shift = 47;
                break;
            case 6:
                shift = 48;
                break;
            case 7:
                shift = 6;
                break;
            case 8:
                shift = 62;
                break;
            case 9:
                shift = 17;
                break;
            case 10:
                shift = 0;
                break;
            case 11:
                shift = 37;
                break;
            case 12:
                shift = 36;
                break;
            case 13:
                shift = 60;
                break;
            case 14:
                shift = 32;
                break;
            case 15:
                shift = 30;
                break;
            case 16:
                shift = 35;
                break;
            case 17:
                shift = 24;
                break;
            case 18:
                shift = 29;
                break;
            case 19:
                shift = 34;
                break;
            case 20:
                shift = 2;
                break;
            case 21:
                shift = 33;
                break;
            case 22:
                shift = 58;
                break;
            case 23:
                shift = 26;
                break;
            case 24:
                shift = 20;
                break;
            case 25:
                shift = 57;
                break;
            case 26:
                shift = 45;
                break;
            case 27:
                shift = 56;
                break;
            case 28:
                shift = 50;
                break;
            case 29:
                shift = 19;
                break;
            case 30:
                shift = 16;
                break;
            case 31:
                shift = 7;
                break;
            case 32:
                shift = 52;
                break;
            case 33:
                shift = 14;
                break;
            case 34:
                shift = 49;
                break;
            case 35:
                shift = 44;
                break;
            case 36:
                shift = 22;
                break;
            case 37:
                shift = 11;
                break;
            case 38:
                shift = 46;
                break;
            case 39:
                shift = 8;
                break;
            case 40:
                shift = 54;
                break;
            case 41:
                shift = 10;
                break;
            case 42:
                shift = 63;
                break;
            case 43:
                shift = 21;
                break;
            case 44:
                shift = 42;
                break;
            case 45:
                shift = 23;
                break;
            case 46:
                shift = 25;
                break;
            case 47:
                shift = 5;
                break;
            case 48:
                shift = 9;
                break;
            case 49:
                shift = 38;
                break;
            case 50:
                shift = 18;
                break;
            case 51:
                shift = 61;
                break;
            case 52:
                shift = 4;
                break;
            case 53:
                shift = 53;
                break;
            case 54:
                shift = 31;
                break;
            case 55:
                shift = 43;
                break;
            case 56:
                shift = 39;
                break;
            case 57:
                shift = 13;
                break;
            case 58:
                shift = 12;
                break;
            case 59:
                shift = 51;
                break;
            case 60:
                shift = 3;
                break;
            case 61:
                shift = 27;
                break;
            case 62:
                shift = 1;
                break;
            default:
                shift = 40;
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) raw).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        names[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Class resolveClass(long key) {
        int index = decodeString(key);
        if (cache[index] instanceof String) {
            try {
                cache[index] = Class.forName(names[index]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }

        return (Class) cache[index];
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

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

    private static Field resolveField(long key) {
        int index = decodeString(key);
        if (!(cache[index] instanceof String)) {
            return (Field) cache[index];
        }
        String descriptor = names[index];
        int start = descriptor.indexOf(8);
        Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
        start++;
        int end = descriptor.indexOf(8, start);
        String fieldName = descriptor.substring(start, end);
        end++;
        Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
        Class current = owner;
        while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                cache[index] = field;
                return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field found = findField(interfaces[i], fieldName, fieldType);
                    if (found != null) {
                        cache[index] = found;
                        return found;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(228937790175818L);
            }
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int position = 0;

                    while (true) {
                        if (position >= parameterCount) {
                            return method;
                        }

                        if (declaredTypes[position] != parameterTypes[position]) {
                            break;
                        }

                        ++position;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long key) {
        int index = decodeString(key);
        if (!(cache[index] instanceof String)) {
            return (Method) cache[index];
        }
        String descriptor = names[index];
        int start = descriptor.indexOf(8);
        Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
        start++;
        int end = descriptor.indexOf(8, start);
        String methodName = descriptor.substring(start, end);
        int typeCount = -1;
        int position = end;
        do {
            typeCount++;
            position++;
        } while ((position = descriptor.indexOf(8, position)) > -1);
        int parameterCount;
        Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
        // after the loop this holds the last type of the descriptor, the return type
        Class type = null;
        int next = end + 1;
        for (int i = 0; i < typeCount; i++) {
            int separator = descriptor.indexOf(8, next);
            type = resolveClass(Long.parseLong(descriptor.substring(next, separator), 36));
            if (i < parameterCount) {
                parameterTypes[i] = type;
            }
            next = separator + 1;
        }

        Class current = owner;
        while (true) {
            Method method = findDeclaredMethod(current, methodName, type, parameterCount, parameterTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(228937790175818L);
                continue;
            }
        }

        Class searched = owner;
        while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method = findMethod(interfaces[i], methodName, type, parameterCount, parameterTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }

            if (searched.getName().equals("java.lang.Object")) {
                break;
            }

            if ((searched = searched.getSuperclass()) == null) {
                searched = resolveClass(228937790175818L);
            }
        }

        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(methodName).append('(');

        int i = 0;
        while (i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
                message.append(", ");
            }
        }

        message.append(')');
        throw new RuntimeException(message.toString());
    }

    // The first character of kind selects field getter/setter or virtual/static/special method access
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op != '\u00f6' && op != 'f' && op != '\u00f0' && op != 'i') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'j') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (op == '\u00a5') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == '\u00f6') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (op == 'f') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (op == '\u00f0') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = MethodHandles.insertArguments(invokerHandle(), 0, lookup, site, kind, type);
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSiteA(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(decoderHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowAsRuntime(thrown);
        }
    }

    private static MethodType lookupBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodHandle decoderHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", lookupBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String decodeSiteB(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(decoderHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowAsRuntime(thrown);
        }
    }

    // Caches each lazily linked call site or handle, or the error that linking it raised
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object linked, LinkageError failure) {
            this.value = linked;
            this.error = failure;
        }

        static CallSiteLinkage keep(int slot, Object linked, LinkageError failure) {
            CallSiteLinkage replacement = new CallSiteLinkage(linked, failure);
            cells.compareAndSet(slot, (CallSiteLinkage) null, replacement);
            return (CallSiteLinkage) cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createSite(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            try {
                Object linked = bootstrapMethod.invokeWithArguments(bootstrapArguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) linked).getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return linked;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrapMethod.invokeWithArguments(bootstrapArguments);
                    return MethodHandles.identity((Class) bootstrapArguments[2]).invoke(value);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                Object visibleError = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    visibleError = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    visibleError = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    visibleError = new NoSuchFieldError(failure.getMessage());
                }

                ((LinkageError) visibleError).initCause(failure.getCause() == null ? failure : failure.getCause());
                return (LinkageError) visibleError;
            }
        }

        static <T extends Throwable> RuntimeException rethrowAsRuntime(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle invokerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(PathWalker.class, "", invokerSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokerSiteType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

}
