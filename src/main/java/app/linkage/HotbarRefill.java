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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HotbarRefill extends Module2 {
    private CopyOnWriteArrayList<Candidate> candidates;
    private ModeOption allMode;
    private ModeOption uniqueMode;
    private ModeOption singleMode;
    private ValueSetting mode;

    private BooleanSetting[] slotFilters;
    private RangeOption delay;
    private BooleanSetting enabled;
    private boolean running;
    private DoubleSetting interval;

    public HotbarRefill() {
        super(Strings.get(372));
        this.candidates = new CopyOnWriteArrayList<>();
        this.allMode = new ModeOption(decodeString0(373, 291973969400175L));
        this.uniqueMode = new ModeOption(decodeString1(374, 291973969400175L));
        this.singleMode = new ModeOption(decodeString2(375, 291973969400175L));
        this.mode = ValueSetting.create(this, decodeString3(376, 291973969400175L), decodeString4(377, 291973969400175L), this.uniqueMode,
                this.allMode, this.uniqueMode, this.singleMode);
        this.slotFilters = new BooleanSetting[] {
                BooleanSetting.createSimple(this, decodeString5(378, 291973969400175L), true),
                BooleanSetting.createSimple(this, decodeString6(379, 291973969400175L), true),
                BooleanSetting.createSimple(this, decodeString7(380, 291973969400175L), true),
                BooleanSetting.createSimple(this, decodeString8(381, 291973969400175L), true) };
        this.delay = RangeOption.create(this, decodeString9(382, 291973969400175L), decodeString10(383, 291973969400175L), "", 0.0, 70.0, 120.0, 200.0);
        this.enabled = BooleanSetting.createSimple(this, decodeString11(384, 291973969400175L), false);
        this.interval = DoubleSetting.create(this, decodeString12(385, 291973969400175L), decodeString13(386, 291973969400175L),
                decodeString14(387, 291973969400175L), 0.0, 100.0, 200.0);
        addSettings(this.mode);
        for (BooleanSetting slotFilter : this.slotFilters) {
            addSettings(slotFilter);
        }
        addSettings(this.delay);
        this.enabled.addChildren(this.interval);
        addSettings(this.enabled);
        addSettings(this.interval);
    }

    private void switchToSlot(final int n) {
        if (!this.enabled.getValue()) {
            GameClient.getPlayer().getInventory().setSelectedSlot(n);
        } else {
            // Walk one slot at a time towards the target, pausing after each step
            int i = GameClient.getPlayer().getInventory().getSelectedSlot();
            while (true) {
                GameClient.getPlayer().getInventory().setSelectedSlot(i);
                try {
                    Thread.sleep(this.interval.getValue().longValue());
                }
                catch (InterruptedException ex) {}
                if (n == i) {
                    break;
                }
                i = (n > i) ? (i + 1) : (i - 1);
            }
        }
    }

    private boolean collectCandidates() {
        List<Integer> slots = new ArrayList<Integer>();
        for (int i = 0; i < 9; ++i) {
            slots.add(i);
        }
        Object[] items = GameClient.getPlayer().getInventory().getItems();
        List<BooleanSetting> filters = new ArrayList<>();
        for (Integer integer : slots) {
            ItemStack stack = new ItemStack(items[integer]);
            if (!stack.isEmpty()) {
                BaseHandle item = stack.getItem();
                if (item.isNull()) {
                    continue;
                }
                if (!TypeConstants.targetItemClass.isInstance(item.getHandle())) {
                    continue;
                }
                final ParticleHandle particleHandle = new ParticleHandle(item.getHandle());
                for (BooleanSetting booleanSetting : this.slotFilters) {
                    // In unique mode every filter may match only one slot
                    if (!this.mode.getValue().equals(this.uniqueMode) || !filters.contains(booleanSetting)) {
                        String itemName = particleHandle.getNameOf(stack).toLowerCase();
                        String filterName = booleanSetting.getName().toLowerCase();
                        if (booleanSetting.getValue() && itemName.contains(filterName)) {
                            this.candidates.add(new Candidate(integer, stack));
                            filters.add(booleanSetting);
                            if (this.mode.getValue().equals(this.singleMode)) {
                                return !this.candidates.isEmpty();
                            }
                            break;
                        }
                    }
                }
            }
        }
        return !this.candidates.isEmpty();
    }

    public void execute() {
        final int n = GameClient.getPlayer().getInventory().getSelectedSlot();
        for (Candidate candidate : this.candidates) {
            try {
                this.switchToSlot(candidate.getSlot());
                final int i = GameClient.getSettings().getKeyBinding().getKeyCode();
                KeyBinding.setPressed(i, true);
                KeyBinding.press(i);
                Thread.sleep(51L);
                KeyBinding.setPressed(i, false);
                Thread.sleep((long) this.delay.randomValue());
            }
            catch (Exception ex) {}
        }
        this.switchToSlot(n);
        this.running = false;
    }

    @Override
    public void onEvent(final Event event) {
        if (!this.running && this.isEnabled()) {
            this.setEnabled(false);
        }
    }

    @Override
    public void onEnable() {
        if (this.collectCandidates()) {
            this.running = true;
            this.schedule(0L, false);
        } else {
            this.setEnabled(false);
        }
    }

    @Override
    public void onDisable() {
        this.candidates.clear();
    }

    // Decodes the cached name at the packed index once and returns that index
    private static int decodeStringIndex(long packed) {
        int index = (int) (packed >>> 46);
        if (cachedNames[index] != null) {
            return index;
        }
        Object value = cachedValues[index];
        if (value instanceof String) {
            int base;
            switch ((int) (packed >>> 42 & 0x3FL)) {
                case 0 -> base = 41;
                case 1 -> base = 0;
                case 2 -> base = 13;
                case 3 -> base = 61;
                case 4 -> base = 40;
                case 5 -> base = 24;
                case 6 -> base = 1;
                case 7 -> base = 22;
                case 8 -> base = 23;
                case 9 -> base = 36;
                case 10 -> base = 62;
                case 11 -> base = 12;
                case 12 -> base = 58;
                case 13 -> base = 27;
                case 14 -> base = 43;
                case 15 -> base = 4;
                case 16 -> base = 45;
                case 17 -> base = 21;
                case 18 -> base = 6;
                case 19 -> base = 16;
                case 20 -> base = 8;
                case 21 -> base = 44;
                case 22 -> base = 59;
                case 23 -> base = 3;
                case 24 -> base = 5;
                case 25 -> base = 7;
                case 26 -> base = 48;
                case 27 -> base = 55;
                case 28 -> base = 30;
                case 29 -> base = 37;
                case 30 -> base = 14;
                case 31 -> base = 20;
                case 32 -> base = 19;
                case 33 -> base = 50;
                case 34 -> base = 25;
                case 35 -> base = 26;
                case 36 -> base = 18;
                case 37 -> base = 34;
                case 38 -> base = 9;
                case 39 -> base = 35;
                case 40 -> base = 15;
                case 41 -> base = 54;
                case 42 -> base = 51;
                case 43 -> base = 10;
                case 44 -> base = 31;
                case 45 -> base = 49;
                case 46 -> base = 2;
                case 47 -> base = 63;
                case 48 -> base = 17;
                case 49 -> base = 38;
                case 50 -> base = 57;
                case 51 -> base = 46;
                case 52 -> base = 56;
                case 53 -> base = 47;
                case 54 -> base = 39;
                case 55 -> base = 32;
                case 56 -> base = 53;
                case 57 -> base = 29;
                case 58 -> base = 11;
                case 59 -> base = 33;
                case 60 -> base = 60;
                case 61 -> base = 52;
                case 62 -> base = 42;
                default -> base = 28;
            }
            int[] keys = new int[6];
            for (int i = 0; i < keys.length; ++i) {
                int key = (int) (packed >>> 7 * (keys.length - 1 - i) & 0x7FL) - base;
                if (key < 0) {
                    key += 128;
                }
                keys[i] = key;
            }
            char[] chars = ((String) value).toCharArray();
            for (int j = 0; j < chars.length; ++j) {
                int k = keys[j % keys.length];
                if (k == 0) {
                    break;
                }
                chars[j] ^= (char) k;
            }
            cachedNames[index] = new String(chars);
        }
        return index;
    }

    private static void initConstants() {
        cachedValues[0] = "";
        cachedNames[1] = "java/lang/Integer";
        cachedValues[1] = Integer.TYPE;
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    private static Class resolveClass(long packed) {
        int index = decodeStringIndex(packed);
        Object value = cachedValues[index];
        try {
            if (value instanceof String) {
                Class klass = Class.forName(cachedNames[index]);
                cachedValues[index] = klass;
                return klass;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) value;
    }

    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    private static Field findFieldRecursive(final Class clazz, final String name, final Class type) {
        Field field = findDeclaredField(clazz, name, type);
        if (null != field) {
            return field;
        } else {
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findFieldRecursive(interfaces[i], name, type);
                    if (null != field) {
                        return field;
                    }
                }
            }
        }
        return null;
    }

    private static Field resolveField(long packed) {
        int index = decodeStringIndex(packed);
        Object value = cachedValues[index];
        Field field;
        if (value instanceof String) {
            final String fieldStr = cachedNames[index];
            // -- Retrieve index of 1st delimiter --
            int delim1 = fieldStr.indexOf((char) 8);
            final Class ownerClass = resolveClass(Long.parseLong(fieldStr.substring(0, delim1), 36));
            // -- Retrieve index of 2nd delimiter --
            int delim2 = fieldStr.indexOf((char) 8, ++delim1);
            final String fieldName = fieldStr.substring(delim1, delim2);
            // -- Copy remainder of string to extract field type --
            final Class fieldType = resolveClass(Long.parseLong(fieldStr.substring(++delim2), 36));
            // -- Resolve field from class --
            Class current = ownerClass;
            while ((field = findDeclaredField(current, fieldName, fieldType)) == null) {
                final Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldRecursive(interfaces[i], fieldName, fieldType);
                        if (null != field) {
                            cachedValues[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer fieldError = new StringBuffer();
                    fieldError.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(fieldError.toString());
                } else if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(261470400072558L);
                }
            }
            cachedValues[index] = field;
        } else {
            field = (Field) value;
        }
        return field;
    }

    private static Method findDeclaredMethod(final Class clazz, final String name, final Class retType, final int paramLength,
            final Class[] paramTypes) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != retType) {
                continue;
            }
            final Class[] params = method.getParameterTypes();
            if (params.length != paramLength) {
                continue;
            }

            boolean found = true;
            for (int j = 0; j < paramLength; ++j) {
                if (params[j] != paramTypes[j]) {
                    found = false;
                    break;
                }
            }

            if (!found) {
                continue;
            }

            return method;
        }
        return null;
    }

    private static Method findMethodRecursive(final Class clazz, final String name, final Class retType, final int paramLength,
            final Class[] paramTypes) {
        Method method = findDeclaredMethod(clazz, name, retType, paramLength, paramTypes);
        if (null != method) {
            return method;
        } else {
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    method = findMethodRecursive(interfaces[i], name, retType, paramLength, paramTypes);
                    if (null != method) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long packed) {
        int index = decodeStringIndex(packed);
        Object value = cachedValues[index];
        Method method;
        if (value instanceof String) {
            final String methodStr = cachedNames[index];
            // -- Retrieve owner class --
            int delim = methodStr.indexOf((char) 8);
            final Class ownerClass = resolveClass(Long.parseLong(methodStr.substring(0, delim), 36));
            // -- Retrieve method name --
            int nextDelim = methodStr.indexOf((char) 8, ++delim);
            final String methodName = methodStr.substring(delim, nextDelim);
            // -- Calculate number of parameters --
            int paramCount = -1;
            do {
                ++paramCount;
                ++nextDelim;
            } while ((nextDelim = methodStr.indexOf((char) 8, nextDelim)) > -1);
            // -- Retrieve method descriptor --
            final Class[] paramTypes = new Class[--paramCount];
            Class returnType = null;
            delim = methodName.length() + delim + 1;
            for (int j = 0; j <= paramCount; ++j) {
                nextDelim = methodStr.indexOf((char) 8, delim);
                returnType = resolveClass(Long.parseLong(methodStr.substring(delim, nextDelim), 36));
                if (j < paramCount) {
                    paramTypes[j] = returnType;
                }
                delim = nextDelim + 1;
            }
            // -- Resolve method --
            Class current = ownerClass;
            while (true) {
                method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    cachedValues[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    if ((current = current.getSuperclass()) == null) {
                        current = resolveClass(261470400072558L);
                        continue;
                    }
                }
            }
            // -- Search the interfaces, starting again from the owner class --
            current = ownerClass;
            Class[] interfaces;
            while (true) {
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        method = findMethodRecursive(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (null != method) {
                            cachedValues[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    final StringBuffer methodError = new StringBuffer();
                    methodError.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ')
                            .append(returnType.getName()).append(' ').append(methodName).append('(');
                    int j = 0;
                    while (j < paramCount) {
                        methodError.append(paramTypes[j].getName());
                        if (++j < paramCount) {
                            methodError.append(", ");
                        }
                    }
                    methodError.append(')');
                    throw new RuntimeException(methodError.toString());
                } else if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(261470400072558L);
                }
            }
        } else {
            method = (Method) value;
        }
        return method;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
            MethodType type, long hash) {
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            final int args = type.parameterCount() - 1;
            if (kind == 196 || kind == 162 || kind == 238 || kind == 105) {
                field = resolveField(hash);
                final Class fclass = field.getDeclaringClass();
                final String fname = field.getName();
                final Class ftype = field.getType();
                if (kind == 196) {
                    handle = caller.findGetter(fclass, fname, ftype);
                } else if (kind == 162) {
                    handle = caller.findSetter(fclass, fname, ftype);
                } else if (kind == 238) {
                    handle = caller.findStaticGetter(fclass, fname, ftype);
                } else {
                    handle = caller.findStaticSetter(fclass, fname, ftype);
                }
            } else {
                method = resolveMethod(hash);
                final Class mclass = method.getDeclaringClass();
                final String mname = method.getName();
                final MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 122) {
                    handle = caller.findVirtual(mclass, mname, mtype);
                } else if (kind == 220) {
                    handle = caller.findStatic(mclass, mname, mtype);
                } else {
                    handle = caller.findSpecial(mclass, mname, mtype, caller.lookupClass());
                }
            }
            return MethodHandles.dropArguments(handle, args, long.class);
        } catch (Exception e) {
            final StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(e.toString());
            throw new RuntimeException(errorMsg.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String name,
            MethodType type, Object[] args) {
        try {
            final MethodHandle handle = createHandle(caller, callSite, name, type, (long) args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (final Throwable t) {
            throw rethrow(t);
        }
    }

    private static CallSite bootstrap(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            final MethodHandle target = MethodHandles.insertArguments(
                    invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return callSite;
        } catch (Exception e) {
            final StringBuilder errorMsg = new StringBuilder();
            errorMsg.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(errorMsg.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static final Object[] cachedValues;
    private static final String[] cachedNames;

    static {
        cachedValues = new Object[5];
        cachedNames = new String[5];
        initConstants();
    }

    private static String decodeString0(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 0;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrapHandle() {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 1;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapSiteType()), null);
            } catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(cell, null, CallLinkage.failure(ex));
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapSiteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
    }

    private static String decodeString1(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 2;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString2(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 3;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString3(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 4;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString4(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 5;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString5(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 6;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString6(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 7;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString7(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 8;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString8(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 9;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString9(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 10;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString10(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 11;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString11(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 12;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString12(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 13;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString13(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 14;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decodeString14(final int id, final long packed) {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 15;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (final LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(id, packed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        final AtomicReferenceArray<CallLinkage> callLinkages = CallLinkage.cells;
        final int cell = 16;
        CallLinkage callLinkage;
        if ((callLinkage = callLinkages.get(cell)) == null) {
            try {
                callLinkage = CallLinkage.keep(cell, MethodHandles.lookup().findStatic(HotbarRefill.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException ex) {
                callLinkage = CallLinkage.keep(cell, null, CallLinkage.failure(ex));
            } catch (LinkageError error) {
                callLinkage = CallLinkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class });
    }

    private static final class CallLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallLinkage> cells;

        static {
            cells = new AtomicReferenceArray<CallLinkage>(17);
        }

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            CallLinkage.cells.compareAndSet(cell, null, new CallLinkage(value, linkageError));
            return CallLinkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object made = methodHandle.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) ex.getCause();
            } else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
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
            }
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

}
