package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SlotCycler extends Module2 {
    private DoubleSetting delaySetting;
    private HashMap<ModeOption, ConstantRef> keyActions;
    private ValueSetting firstSetting;
    private boolean engaged;
    private Map<Integer, Integer> slotIndexMap;
    private boolean armed;
    private ValueSetting secondSetting;
    private ConstantRef targetAction;
    private Timer timer;
    private boolean finished;
    private int tick;
    private int stage;

    private static final Object[] linkCache = new Object[5];
    private static final String[] linkNames = new String[5];

    static {
        initStrings();
    }

    public SlotCycler() {
        super(Strings.get(480), Strings.get(481));
        this.timer = new Timer();
        this.delaySetting = DoubleSetting.create(this, stringSite0(482, 305802159941080L), stringSite6(483, 305802159941080L), "", 0.0, 100.0, 200.0);
        this.slotIndexMap = new HashMap<Integer, Integer>();
        this.keyActions = new HashMap<ModeOption, ConstantRef>();

        final ModeOption option1 = new ModeOption(stringSite1(484, 305802159941080L));
        final ModeOption option2 = new ModeOption(stringSite2(485, 305802159941080L));
        final ModeOption option3 = new ModeOption(stringSite3(486, 305802159941080L));
        final ModeOption option4 = new ModeOption(stringSite4(487, 305802159941080L));
        final ModeOption option5 = new ModeOption(stringSite5(488, 305802159941080L));
        
        this.keyActions.put(option1, ConstantRef.first());
        this.keyActions.put(option2, ConstantRef.second());
        this.keyActions.put(option3, ConstantRef.third());
        this.keyActions.put(option4, ConstantRef.fourth());
        this.keyActions.put(option5, ConstantRef.fifth());

        this.firstSetting = ValueSetting.create(this, stringSite7(489, 305802159941080L), option1, keyActions.keySet().toArray(new ModeOption[keyActions.size()]));
        this.secondSetting = ValueSetting.create(this, stringSite8(490, 305802159941080L), option2, keyActions.keySet().toArray(new ModeOption[keyActions.size()]));

        addSettings(new ConfigEntry[] {firstSetting, secondSetting, delaySetting});
    }

    public void tickUpdate(final UpdateEvent updateEvent) {
        final EntityPhysicsHandle entityPlayerSP = GameClient.getPlayer();

        if (entityPlayerSP.isPresent() && entityPlayerSP.isCreative()) {
            setEnabled(false);
            return;
        }

        if (this.finished) {
            setEnabled(false);
            return;
        }
        
        if (!GameClient.getCurrentScreen().isInstance(TypeConstants.inventoryScreen)) {
            final int keyCode = GameClient.getSettings().getInventoryKey().getKeyCode();
            KeyBinding.setPressed(keyCode, true);
            KeyBinding.press(keyCode);
            KeyBinding.setPressed(keyCode, false);
            this.armed = true;
            return;
        }

        if (this.engaged && this.timer.hasElapsed(this.delaySetting.getValue().longValue())) {
            this.timer.reset();
            final int intValue = this.slotIndexMap.get(this.stage);
            swapSlot(this.stage, intValue);
            if (this.stage > 8) {
                this.finished = true;
            }
            return;
        }
        
        final boolean needsSwap = locateRecipeSlot();

        if (this.armed && needsSwap && !this.engaged) {
            if (this.mapRecipeSlots(this.targetAction.equals(this.keyActions.get(this.firstSetting.getValue()))
                    ? this.keyActions.get(this.secondSetting.getValue())
                    : this.keyActions.get(this.firstSetting.getValue()))) {
                this.engaged = true;
            } else {
                setEnabled(false);
            }
        }
        if (!needsSwap) {
            setEnabled(false);
        }
    }

    // Each stage takes three clicks: target slot, stage slot, target slot again.
    private void swapSlot(int stageSlot, int targetSlot) {
        int counter = targetSlot;
        if (this.tick == 1) {
            counter = stageSlot;
        }
        GameClient.getInteractionManager().windowClick(GameClient.getPlayer().getInventoryContainer().getWindowId(), counter, 1, 0, GameClient.getPlayer());
        ++this.tick;
        if (this.tick >= 3) {
            this.tick = 0;
            ++this.stage;
        }
    }

    private boolean locateRecipeSlot() {
        final List slots = GameClient.getPlayer().getInventoryContainer().getSlots();
        for (int index = 5; index < 9; ++index) {
            final InventorySlot slot = (InventorySlot) slots.get(index);
            if (slot.hasStack() && slot.getStack().getItem().isInstance(TypeConstants.recipeItem)) {
                this.targetAction = new RecipeReader(slot.getStack().getItem()).getKind();
                return true;
            }
        }
        return false;
    }

    private boolean mapRecipeSlots(final ConstantRef kind) {
        int index0 = 0;
        int index1 = 0;
        int index2 = 0;
        int index3 = 0;
        final List slots = GameClient.getPlayer().getInventoryContainer().getSlots();
        for (int index = 9; index < 45; ++index) {
            final InventorySlot slot = (InventorySlot) slots.get(index);
            if (slot.hasStack()) {
                final BaseHandle item = slot.getStack().getItem();
                if (item.isInstance(TypeConstants.recipeItem)) {
                    final RecipeReader reader = new RecipeReader(item);
                    if (reader.getKind().equals(kind)) {
                        switch (reader.getIndex()) {
                            case 0: {
                                index0 = index;
                                break;
                            }
                            case 1: {
                                index1 = index;
                                break;
                            }
                            case 2: {
                                index2 = index;
                                break;
                            }
                            case 3: {
                                index3 = index;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
        this.slotIndexMap.put(5, index0);
        this.slotIndexMap.put(6, index1);
        this.slotIndexMap.put(7, index2);
        this.slotIndexMap.put(8, index3);
        return index0 != 0 && index1 != 0 && index2 != 0 && index3 != 0;
    }

    @Override
    public void onEnable() {
        final EntityPhysicsHandle entityPlayerSP = GameClient.getPlayer();

        if (entityPlayerSP.isPresent() && entityPlayerSP.isCreative()) {
            setEnabled(false);
            return;
        }

        this.stage = 5;
        this.tick = 0;
        this.engaged = false;
        this.finished = false;
        this.armed = false;
    }

    @Override
    public void onDisable() {
        if (GameClient.getCurrentScreen().isInstance(TypeConstants.inventoryScreen)) {
            GameClient.getPlayer().closeScreen();
        }
    }

    // Obfuscated string and member resolution

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells;

        static {
            cells = new AtomicReferenceArray<LinkageCell>(11);
        }

        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object obj = methodHandle.invokeWithArguments(objectArray);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) obj).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <X extends Throwable> RuntimeException pass(Throwable x) throws X {
            throw (X) x;
        }
    }

    private static String stringSite6(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(2)) == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle stringBootstrap() {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(1)) == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", stringBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType stringSiteType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String stringSite8(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(9)) == null) {
            try {
                linkageCell = LinkageCell.keep(9, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite7(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(8)) == null) {
            try {
                linkageCell = LinkageCell.keep(8, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite5(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(7)) == null) {
            try {
                linkageCell = LinkageCell.keep(7, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite4(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(6)) == null) {
            try {
                linkageCell = LinkageCell.keep(6, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite3(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(5)) == null) {
            try {
                linkageCell = LinkageCell.keep(5, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite2(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(4)) == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite1(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(3)) == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSite0(int n, long l) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(0)) == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static void initStrings() {
        linkCache[0] = "";
        linkCache[1] = Integer.TYPE;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    private static Class resolveClass(long l) {
        Class clazz = null;
        int n = SlotCycler.decodeString(l);
        Object cached = SlotCycler.linkCache[n];
        try {
            if (cached instanceof String) {
                clazz = Class.forName(SlotCycler.linkNames[n]);
                linkCache[n] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class) cached;
        return clazz;
    }

    // Descriptor layout: owner, name, then parameter types followed by the return type, separated by '\b'
    private static Method resolveMethod(long l) {
        Method method;
        int n = SlotCycler.decodeString(l);
        Object cached = SlotCycler.linkCache[n];
        if (cached instanceof String) {
            String stringList = linkNames[n];
            int n2 = stringList.indexOf(8);
            Class clazz = SlotCycler.resolveClass(Long.parseLong(stringList.substring(0, n2), 36));
            int n3 = n2 + 1;
            n2 = stringList.indexOf(8, n3);
            String methodName = stringList.substring(n3, n2);
            n3 = -1;
            int n4 = n2;
            do {
                ++n3;
                ++n4;
            } while ((n4 = stringList.indexOf(8, n4)) > -1);
            Class[] clazzArray = new Class[n3 - 1];
            Class returnType = null;
            n4 = n2 + 1;
            int n5 = 0;
            while (n5 < n3) {
                n2 = stringList.indexOf(8, n4);
                returnType = SlotCycler.resolveClass(Long.parseLong(stringList.substring(n4, n2), 36));
                if (n5 < n3 - 1) {
                    clazzArray[n5] = returnType;
                }
                n4 = n2 + 1;
                ++n5;
            }
            Class resolvedowner = clazz;
            do {
                if ((method = SlotCycler.findDeclaredMethod(resolvedowner, methodName, returnType, n3 - 1, clazzArray)) != null) {
                    linkCache[n] = method;
                    return method;
                }
                if (resolvedowner.getName().equals("java.lang.Object")) break;
                if ((resolvedowner = resolvedowner.getSuperclass()) != null) continue;
                resolvedowner = SlotCycler.resolveClass(266435363553948L);
                continue;
            } while (true);
            resolvedowner = clazz;
            do {
                Class[] classArray;
                if ((classArray = resolvedowner.getInterfaces()) != null) {
                    for (int n6 = 0; n6 < classArray.length; ++n6) {
                        if ((method = SlotCycler.findMethod(classArray[n6], methodName, returnType, n3 - 1, clazzArray)) == null) continue;
                        linkCache[n] = method;
                        return method;
                    }
                }
                if (resolvedowner.getName().equals("java.lang.Object")) break;
                if ((resolvedowner = resolvedowner.getSuperclass()) != null) continue;
                resolvedowner = SlotCycler.resolveClass(266435363553948L);
            } while (true);
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int n6 = 0; n6 < n3 - 1; ++n6) {
                b.append(clazzArray[n6].getName());
                if (n6 + 1 >= n3 - 1) continue;
                b.append(", ");
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        method = (Method) cached;
        return method;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int n, Class[] clazzArray) {
        Method method = SlotCycler.findDeclaredMethod(owner, name, returnType, n, clazzArray);
        if (method != null) {
            return method;
        }
        Class[] classArray = owner.getInterfaces();
        if (classArray != null) {
            for (int n2 = 0; n2 < classArray.length; ++n2) {
                Method method2 = SlotCycler.findMethod(classArray[n2], name, returnType, n, clazzArray);
                if (method2 == null) continue;
                return method2;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int n, Class[] clazzArray) {
        Method[] methodArray = owner.getDeclaredMethods();
        for (Method method : methodArray) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != n) continue;
            int n2 = 0;
            while (n2 < n && parameterTypes[n2] == clazzArray[n2]) {
                ++n2;
            }
            if (n2 < n) continue;
            return method;
        }
        return null;
    }

    // Descriptor layout: owner, name and field type, separated by '\b'
    private static Field resolveField(long l) {
        int n = SlotCycler.decodeString(l);
        Object cached = SlotCycler.linkCache[n];
        if (cached instanceof String) {
            String s = SlotCycler.linkNames[n];
            int n2 = s.indexOf(8);
            Class clazz = SlotCycler.resolveClass(Long.parseLong(s.substring(0, n2), 36));
            int n3 = n2 + 1;
            n2 = s.indexOf(8, n3);
            String fieldName = s.substring(n3, n2);
            Class fieldType = SlotCycler.resolveClass(Long.parseLong(s.substring(n2 + 1), 36));
            Class resolvedowner = clazz;
            do {
                Field field;
                if ((field = SlotCycler.findDeclaredField(resolvedowner, fieldName, fieldType)) != null) {
                    linkCache[n] = field;
                    return field;
                }
                Class[] classArray;
                if ((classArray = resolvedowner.getInterfaces()) != null) {
                    for (int n4 = 0; n4 < classArray.length; ++n4) {
                        if ((field = SlotCycler.findField(classArray[n4], fieldName, fieldType)) == null) continue;
                        linkCache[n] = field;
                        return field;
                    }
                }
                if (resolvedowner.getName().equals("java.lang.Object")) break;
                if ((resolvedowner = resolvedowner.getSuperclass()) != null) continue;
                resolvedowner = SlotCycler.resolveClass(266435363553948L);
            } while (true);
            StringBuffer b = new StringBuffer();
            b.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(b.toString());
        }
        Field field = (Field) cached;
        return field;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field field = SlotCycler.findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] classArray = owner.getInterfaces();
        if (classArray != null) {
            for (int n = 0; n < classArray.length; ++n) {
                Field field2 = SlotCycler.findField(classArray[n], name, type);
                if (field2 == null) continue;
                return field2;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fieldArray = owner.getDeclaredFields();
        for (int n = 0; n < fieldArray.length; ++n) {
            if (!fieldArray[n].getName().equals(name) || fieldArray[n].getType() != type) continue;
            return fieldArray[n];
        }
        return null;
    }

    // The key's top bits select the table slot; its low bits hold the XOR pattern for that slot's string.
    private static int decodeString(long l) {
        int index = (int)(l >>> 46);
        if (linkNames[index] != null) {
            return index;
        }
        Object cached = linkCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int shift = 0;
        switch ((int)(l >>> 42 & 0x3FL)) {
            case 0: {
                shift = 31;
                break;
            }
            case 1: {
                shift = 47;
                break;
            }
            case 2: {
                shift = 59;
                break;
            }
            case 3: {
                shift = 56;
                break;
            }
            case 4: {
                shift = 27;
                break;
            }
            case 5: {
                shift = 28;
                break;
            }
            case 6: {
                shift = 12;
                break;
            }
            case 7: {
                shift = 9;
                break;
            }
            case 8: {
                shift = 18;
                break;
            }
            case 9: {
                shift = 63;
                break;
            }
            case 10: {
                shift = 16;
                break;
            }
            case 11: {
                shift = 4;
                break;
            }
            case 12: {
                shift = 50;
                break;
            }
            case 13: {
                shift = 6;
                break;
            }
            case 14: {
                shift = 11;
                break;
            }
            case 15: {
                shift = 15;
                break;
            }
            case 16: {
                shift = 61;
                break;
            }
            case 17: {
                shift = 44;
                break;
            }
            case 18: {
                shift = 55;
                break;
            }
            case 19: {
                shift = 38;
                break;
            }
            case 20: {
                shift = 25;
                break;
            }
            case 21: {
                shift = 35;
                break;
            }
            case 22: {
                shift = 49;
                break;
            }
            case 23: {
                shift = 48;
                break;
            }
            case 24: {
                shift = 57;
                break;
            }
            case 25: {
                shift = 54;
                break;
            }
            case 26: {
                shift = 37;
                break;
            }
            case 27: {
                shift = 62;
                break;
            }
            case 28: {
                shift = 1;
                break;
            }
            case 29: {
                shift = 39;
                break;
            }
            case 30: {
                shift = 8;
                break;
            }
            case 31: {
                shift = 29;
                break;
            }
            case 32: {
                shift = 26;
                break;
            }
            case 33: {
                shift = 60;
                break;
            }
            case 34: {
                shift = 34;
                break;
            }
            case 35: {
                shift = 30;
                break;
            }
            case 36: {
                shift = 24;
                break;
            }
            case 37: {
                shift = 41;
                break;
            }
            case 38: {
                shift = 40;
                break;
            }
            case 39: {
                shift = 0;
                break;
            }
            case 40: {
                shift = 42;
                break;
            }
            case 41: {
                shift = 7;
                break;
            }
            case 42: {
                shift = 2;
                break;
            }
            case 43: {
                shift = 36;
                break;
            }
            case 44: {
                shift = 20;
                break;
            }
            case 45: {
                shift = 52;
                break;
            }
            case 46: {
                shift = 23;
                break;
            }
            case 47: {
                shift = 22;
                break;
            }
            case 48: {
                shift = 45;
                break;
            }
            case 49: {
                shift = 32;
                break;
            }
            case 50: {
                shift = 13;
                break;
            }
            case 51: {
                shift = 51;
                break;
            }
            case 52: {
                shift = 43;
                break;
            }
            case 53: {
                shift = 53;
                break;
            }
            case 54: {
                shift = 17;
                break;
            }
            case 55: {
                shift = 46;
                break;
            }
            case 56: {
                shift = 5;
                break;
            }
            case 57: {
                shift = 3;
                break;
            }
            case 58: {
                shift = 33;
                break;
            }
            case 59: {
                shift = 14;
                break;
            }
            case 60: {
                shift = 10;
                break;
            }
            case 61: {
                shift = 58;
                break;
            }
            case 62: {
                shift = 19;
                break;
            }
            default: {
                shift = 21;
            }
        }
        int n = shift;
        int[] nArray = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n2 = (int)(l >>> 7 * (5 - i) & 0x7FL) - n;
            if (n2 < 0) {
                n2 += 128;
            }
            nArray[i] = n2;
        }
        char[] cArray = ((String)cached).toCharArray();
        for (int j = 0; j < cArray.length; ++j) {
            int n3 = nArray[j % nArray.length];
            if (n3 == 0) {
                break;
            }
            char[] cArray2 = cArray;
            int n4 = j;
            cArray2[n4] = (char)(cArray2[n4] ^ n3);
        }
        SlotCycler.linkNames[index] = new String(cArray);
        return index;
    }

    private static MethodHandle invokeHandle() {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(10)) == null) {
            try {
                linkageCell = LinkageCell.keep(10, MethodHandles.lookup().findStatic(SlotCycler.class, "", SlotCycler.invokeSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkageCell = LinkageCell.keep(10, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(10, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType invokeSiteType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle = SlotCycler.makeHandle(lookup, mutableCallSite, descriptor, methodType, (Long)objectArray[objectArray.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            return (Object) methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            throw SlotCycler.rethrow(throwable);
        }
    }

    // The first character of the descriptor selects the kind of member access.
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor, MethodType methodType, long l) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != '\u00a2' && kind != 'V' && kind != 'f' && kind != '\u00ec') {
                method = SlotCycler.resolveMethod(l);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e8') {
                    methodHandle = lookup.findVirtual(owner, name, methodType2);
                } else if (kind == 'S') {
                    methodHandle = lookup.findStatic(owner, name, methodType2);
                } else {
                    methodHandle = lookup.findSpecial(owner, name, methodType2, lookup.lookupClass());
                }
            } else {
                field = SlotCycler.resolveField(l);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00a2') {
                    methodHandle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'V') {
                    methodHandle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'f') {
                    methodHandle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.getClass().getName() + " : "
                    + (field != null ? field.toString() : method != null ? method.toString() : " null ")
                    + " : " + exception.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(SlotCycler.invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, descriptor, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + descriptor + " : " + methodType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
