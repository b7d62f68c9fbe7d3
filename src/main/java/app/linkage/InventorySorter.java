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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InventorySorter extends Module2 {

    private ItemListSetting hotbarSlots;
    private DoubleSetting delaySetting = DoubleSetting.create(this, resolveDelayName(2099, 340707243977181L), resolveDelayDescription(2100, 340707243977181L), "", 0.0, 110.0, 300.0);
    private boolean waiting = true;
    private Queue<PendingClick> pendingClicks = new ConcurrentLinkedQueue<PendingClick>();
    private Timer delayTimer = new Timer();
    private boolean finished;
    private HashMap<Class, Comparator> comparators = new HashMap<>();
    private List<Integer> lockedSlots = new ArrayList<>();

    public InventorySorter() {
        super(Strings.get(2097), Strings.get(2098));
        this.hotbarSlots = ItemListSetting.create(this, resolveHotbarSlotsName(2101, 340707243977181L));
        addSettings(new ConfigEntry[]{this.delaySetting, this.hotbarSlots});

        registerComparators();
    }

    private void registerComparators() {
        final ItemComparator itemComparator = new ItemComparator(this);
        final UseableComparator useableComparator = new UseableComparator(this);
        final FoodComparator foodComparator = new FoodComparator(this);
        final PickaxeComparator pickaxeComparator = new PickaxeComparator(this);
        final LootComparator lootComparator = new LootComparator(this);

        comparators.put(Items.ITEM, itemComparator);
        comparators.put(Items.ITEM_VARIANT, itemComparator);

        comparators.put(Items.USEABLE, useableComparator);
        comparators.put(Items.USEABLE_VARIANT, useableComparator);

        comparators.put(Items.FOOD, foodComparator);

        comparators.put(Items.PICKAXE, pickaxeComparator);
        comparators.put(Items.LOOT, lootComparator);
    }

    @Override
    public void onEnable() {
        this.waiting = true;
        this.finished = false;
        this.pendingClicks.clear();
        this.delayTimer.reset();
        this.lockedSlots.clear();
    }

    @Override
    public void onDisable() {
        super.onDisable();
    }

    private InventorySlot findSlotToMove(InventorySlot slot, Item item) {
        final Inventory inventory = new Viewport(GameClient.getCurrentScreen()).getInventory();
        final List<InventorySlot> allSlots = new ArrayList<>();
        //Check if the stack to move is the same item and add it as candidate
        if (item.matches(slot.getStack())) {
            allSlots.add(slot);
        }
        //Add all unlocked slots in current inventory with the same Item
        for (final InventorySlot s : inventory.getSlots()) {
            if (item.matches(s.getStack()) && !this.lockedSlots.contains(s.getIndex()) && !allSlots.contains(s)) {
                allSlots.add(s);
            }
        }
        if (!allSlots.isEmpty()) {
            if (item.hasTemplate()) {
                //Search a comparator for this item
                final Class itemClass = item.getTemplate().getHandle().getClass();
                if (this.comparators.containsKey(itemClass)) {
                    final Comparator itemComp = this.comparators.get(itemClass);
                    allSlots.sort(itemComp);
                    //Reverse the sorted list
                    Collections.reverse(allSlots);
                    //Check if the slot to move is already the best candidate
                    if (item.matches(slot.getStack()) && itemComp.compare(allSlots.get(0), slot) == 0) {
                        return null;
                    }
                    //Return the best fitting itemstack
                    return allSlots.get(0);
                }
            }
            return allSlots.get(0);
        }
        return null;
    }

    // True if the first empty hotbar slot is the given one
    private boolean hotbarSlotHasItem(int hotbarIndex) {
        final Inventory currentInv = new Viewport(GameClient.getCurrentScreen()).getInventory();
        for (int i = 0; i < 9; i++) {
            final ItemStack s = currentInv.getSlot(36 + i).getStack();
            if (s.isEmpty()) {
                return i == hotbarIndex;
            }
        }
        return false;
    }

    private boolean hasUnmovableItem(InventorySlot slot) {
        final ItemStack itemStack = slot.getStack();
        if (itemStack.isPresent()) {
            if (itemStack.getItem().isUnmovable()) {
                return true;
            }
        }
        return false;
    }

    private List<InventorySlot> collectCandidates(Inventory inventory, InventorySlot slot, Item item) {
        final List<InventorySlot> allSlots = inventory.getSlots();
        final List<InventorySlot> candidates = new ArrayList<>();
        if (slot.getStack().isPresent()) {
            for (int i = 9; i < allSlots.size(); i++) {
                final InventorySlot s = inventory.getSlot(i);
                final ItemStack stack = s.getStack();
                if (stack.isPresent() && item.matches(stack) && !this.lockedSlots.contains(i)) {
                    candidates.add(s);
                }
            }
        }
        return candidates;
    }

    public void tick(UpdateEvent event) {
        if (this.finished) {
            setEnabled(false);
            if (!GameClient.getCurrentScreen().isNull()) {
                GameClient.getPlayer().closeScreen();
            }
        }
        if (!GameClient.getCurrentScreen().isInstance(Items.INVENTORY_SCREEN)) {
            if (this.waiting) {
                final int slot = GameClient.getSettings().getInventoryKey().getKeyCode();
                KeyBinding.setPressed(slot, true);
                KeyBinding.press(slot);
                KeyBinding.setPressed(slot, false);
            } else {
                setEnabled(false);
            }
            return;
        }
        this.waiting = false;
        if (this.pendingClicks.size() > 0) {
            if (this.delayTimer.hasElapsed(this.delaySetting.getValue().intValue())) {
                final PendingClick action = this.pendingClicks.poll();
                action.execute();
                this.delayTimer.reset();
            }
            return;
        }
        final Viewport vp = new Viewport(GameClient.getCurrentScreen());
        final Inventory inventory = vp.getInventory();
        final List<Item> requestedItems = this.hotbarSlots.getValue();
        boolean shouldRun = false;
        if (requestedItems.size() == 9) {
            for (int i = 0; i < 9; i++) {
                final Item item = requestedItems.get(i);
                final int index = 36 + i;
                final InventorySlot slot = inventory.getSlot(index);
                InventorySlot moveTo = this.findSlotToMove(slot, item);
                if (moveTo != null) {
                    final ItemStack slotToMove = slot.getStack();
                    final ItemStack s = moveTo.getStack();
                    if (moveTo.equals(slot)) {
                        //lock the current slot
                        this.lockedSlots.add(index);
                        if (slotToMove.isPresent() && slotToMove.getCount() < slotToMove.getMaxCount()) {
                            //Collect candidates
                            final List<InventorySlot> candidates = this.collectCandidates(inventory, slot, item);
                            if (!candidates.isEmpty()) {
                                moveTo = candidates.get(0);
                            }
                        }
                    }
                    if (!moveTo.equals(slot)) {
                        //Mark the move-to slot and the destination as busy
                        this.lockedSlots.add(index);
                        this.lockedSlots.add(moveTo.getIndex());
                        //Mark stackCount if the target slot had an item
                        int stackCount = 0;
                        if (slotToMove.isPresent()) {
                            stackCount += slotToMove.getMaxCount();
                        }
                        boolean swap = !hasUnmovableItem(slot);
                        //Shift-click only from outside the hotbar
                        boolean shiftclick = hotbarSlotHasItem(i) && moveTo.getIndex() < 36;
                        final ClickAction firstAction = new ClickAction(shiftclick ? ClickType.SHIFTCLICK : (swap ? ClickType.SWAP : ClickType.MOVE), moveTo.getIndex(), index, null);
                        firstAction.enqueue(vp.getInventory().getWindowId(), this.pendingClicks);
                        if (stackCount + s.getCount() > s.getMaxCount()) {
                            final ClickAction secondAction = new ClickAction(ClickType.CLICK, moveTo.getIndex(), index, null);
                            secondAction.enqueue(vp.getInventory().getWindowId(), this.pendingClicks);
                        }
                        shouldRun = true;
                        break;
                    }
                }
            }
        }
        if (!shouldRun) {
            this.finished = true;
            this.delayTimer.reset();
        }
    }

    // Encoded link names and their resolved classes, fields and methods
    private static final Object[] linkCells = new Object[5];
    private static final String[] linkNames = new String[5];

    private static void initStrings() {
        Object forge = (Object) "";
        linkCells[0] = forge;
        forge = (Object) int.class;
        linkCells[1] = forge;
        linkNames[1] = "java/lang/Integer";
        forge = (Object) "";
        linkCells[2] = forge;
        forge = (Object) "";
        linkCells[3] = forge;
        forge = (Object) "";
        linkCells[4] = forge;
    }

    static {
        initStrings();
    }

    // XOR-decodes the link name at the index held in the top bits of id
    private static int decodeString(long id) {
        int index = (int) (id >>> 46);
        if (linkNames[index] != null)
            return index;
        Object forge = (Object) linkCells[index];
        if (!(forge instanceof String)) {
            return index;
        }
        int key = 0;
        switch ((int) (id >>> 42 & 0x3f)) {
            case 0:
                key = 29;
                break;
            case 1:
                key = 25;
                break;
            case 2:
                key = 49;
                break;
            case 3:
                key = 33;
                break;
            case 4:
                key = 61;
                break;
            case 5:
                key = 23;
                break;
            case 6:
                key = 20;
                break;
            case 7:
                key = 1;
                break;
            case 8:
                key = 54;
                break;
            case 9:
                key = 11;
                break;
            case 10:
                key = 42;
                break;
            case 11:
                key = 55;
                break;
            case 12:
                key = 30;
                break;
            case 13:
                key = 46;
                break;
            case 14:
                key = 17;
                break;
            case 15:
                key = 37;
                break;
            case 16:
                key = 39;
                break;
            case 17:
                key = 16;
                break;
            case 18:
                key = 19;
                break;
            case 19:
                key = 27;
                break;
            case 20:
                key = 4;
                break;
            case 21:
                key = 48;
                break;
            case 22:
                key = 22;
                break;
            case 23:
                key = 60;
                break;
            case 24:
                key = 13;
                break;
            case 25:
                key = 8;
                break;
            case 26:
                key = 21;
                break;
            case 27:
                key = 51;
                break;
            case 28:
                key = 7;
                break;
            case 29:
                key = 34;
                break;
            case 30:
                key = 57;
                break;
            case 31:
                key = 2;
                break;
            case 32:
                key = 10;
                break;
            case 33:
                key = 15;
                break;
            case 34:
                key = 31;
                break;
            case 35:
                key = 38;
                break;
            case 36:
                key = 36;
                break;
            case 37:
                key = 28;
                break;
            case 38:
                key = 9;
                break;
            case 39:
                key = 44;
                break;
            case 40:
                key = 52;
                break;
            case 41:
                key = 12;
                break;
            case 42:
                key = 50;
                break;
            case 43:
                key = 0;
                break;
            case 44:
                key = 40;
                break;
            case 45:
                key = 53;
                break;
            case 46:
                key = 41;
                break;
            case 47:
                key = 6;
                break;
            case 48:
                key = 24;
                break;
            case 49:
                key = 35;
                break;
            case 50:
                key = 56;
                break;
            case 51:
                key = 18;
                break;
            case 52:
                key = 62;
                break;
            case 53:
                key = 3;
                break;
            case 54:
                key = 45;
                break;
            case 55:
                key = 14;
                break;
            case 56:
                key = 59;
                break;
            case 57:
                key = 63;
                break;
            case 58:
                key = 58;
                break;
            case 59:
                key = 32;
                break;
            case 60:
                key = 43;
                break;
            case 61:
                key = 47;
                break;
            case 62:
                key = 26;
                break;
            default:
                key = 5;
                break;
        }
        int[] diffs = new int[6];
        for (int i = 0; i < 6; i++) {
            int diff = (int) (id >>> 7 * (6 - 1 - i) & 0x7f) - key;
            if (diff < 0)
                diff += 128;
            diffs[i] = diff;
        }
        String str = (String) forge;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int diff = diffs[i % diffs.length];
            if (diff == 0)
                break;
            chars[i] = (char) (chars[i] ^ diff);
        }
        linkNames[index] = new String(chars);
        return index;
    }

    private static Class loadClass(long id) {
        int index = decodeString(id);
        Object forge = linkCells[index];
        try {
            if (forge instanceof String) {
                Class cls = Class.forName(linkNames[index]);
                linkCells[index] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) forge;
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type)
                return f;
        }
        return null;
    }

    private static Field findField(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null)
            return f;
        Class[] ifcs = cls.getInterfaces();
        if (ifcs != null) {
            for (int i = 0; i < ifcs.length; i++) {
                f = findField(ifcs[i], name, type);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    private static Field resolveField(long id) {
        int index = decodeString(id);
        Class cls = null;
        Object forge = linkCells[index];
        if (forge instanceof String) {
            String natureId = linkNames[index];
            int key = 8;
            int off = natureId.indexOf(key);
            cls = loadClass(Long.parseLong(natureId.substring(0, off), 36));
            int off1 = off + 1;
            int off2 = natureId.indexOf(key, off1);
            String name = natureId.substring(off1, off2);
            off1 = off2 + 1;
            Class type = loadClass(Long.parseLong(natureId.substring(off1), 36));
            Class cc = cls;
            while (true) {
                Field f = findDeclaredField(cc, name, type);
                if (f != null) {
                    linkCells[index] = f;
                    return f;
                }
                Class[] ifcs = cc.getInterfaces();
                if (ifcs != null) {
                    for (int i = 0; i < ifcs.length; i++) {
                        f = findField(ifcs[i], name, type);
                        if (f != null) {
                            linkCells[index] = f;
                            return f;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = loadClass(224032804248841L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        } else {
            return (Field) forge;
        }
    }

    private static Method findDeclaredMethod(Class cls, String name, Class ret, int pcnt, Class[] pcls) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getReturnType() != ret)
                continue;
            Class[] pcls1 = m.getParameterTypes();
            if (pcls1.length != pcnt)
                continue;
            boolean f = true;
            for (int i = 0; i < pcnt; i++) {
                if (pcls1[i] != pcls[i]) {
                    f = false;
                    break;
                }
            }
            if (f)
                return m;
        }
        return null;
    }

    private static Method findMethod(Class cls, String name, Class ret, int pcnt,
                                     Class[] pcls) {
        Method m = findDeclaredMethod(cls, name, ret, pcnt, pcls);
        if (m != null)
            return m;
        Class[] ifcs = cls.getInterfaces();
        if (ifcs != null) {
            for (int i = 0; i < ifcs.length; i++) {
                m = findMethod(ifcs[i], name, ret, pcnt, pcls);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long id) {
        int index = decodeString(id);
        Class cls = null;
        Object forge = linkCells[index];
        if (forge instanceof String) {
            String natureId = linkNames[index];
            int key = 8;
            int off = natureId.indexOf(key);
            cls = loadClass(Long.parseLong(natureId.substring(0, off), 36));
            int off1 = off + 1;
            int off2 = natureId.indexOf(key, off1);
            String name = natureId.substring(off1, off2);
            off1 = off2;
            int pcnt = -1;
            do {
                ++pcnt;
                ++off1;
            } while ((off1 = natureId.indexOf(key, off1)) > -1);
            --pcnt;
            Class[] pcls = new Class[pcnt];
            Class ret = null;
            off1 = off2 + 1;
            for (int i = 0; i < pcnt + 1; i++) {
                off2 = natureId.indexOf(key, off1);
                ret = loadClass(Long.parseLong(natureId.substring(off1, off2), 36));
                if (i < pcnt)
                    pcls[i] = ret;
                off1 = off2 + 1;
            }
            Class cc = cls;
            Method m = null;
            while (true) {
                m = findDeclaredMethod(cc, name, ret, pcnt, pcls);
                if (m != null) {
                    linkCells[index] = m;
                    return m;
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = loadClass(224032804248841L);
                    continue;
                }
            }
            cc = cls;
            while (true) {
                Class[] ifcs = cc.getInterfaces();
                if (ifcs != null) {
                    for (int i = 0; i < ifcs.length; i++) {
                        m = findMethod(ifcs[i], name, ret, pcnt, pcls);
                        if (m != null) {
                            linkCells[index] = m;
                            return m;
                        }
                    }
                }
                if (cc.getName().equals("java.lang.Object")) {
                    break;
                }
                cc = cc.getSuperclass();
                if (cc == null) {
                    cc = loadClass(224032804248841L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(ret.getName()).append(' ').append(name);
            buf.append('(');
            for (int i = 0; i < pcnt; i++) {
                buf.append(pcls[i].getName());
                if (i + 1 < pcnt)
                    buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        } else {
            return (Method) forge;
        }
    }

    private static MethodHandle findHandle(MethodHandles.Lookup lookup, MutableCallSite callsite,
                                           String naturelid, MethodType mtype, long id) {
        char type = naturelid.charAt(0);
        MethodHandle mh = null;
        Field field = null;
        Method method = null;
        try {
            if (type == (char) 0xcc || type == (char) 0x76 ||
                    type == (char) 0xf1 || type == (char) 0x73) {
                field = resolveField(id);
                Class declCls = field.getDeclaringClass();
                String name = field.getName();
                Class returnType = field.getType();
                if (type == (char) 0xcc)
                    mh = lookup.findGetter(declCls, name, returnType);
                else if (type == (char) 0x76)
                    mh = lookup.findSetter(declCls, name, returnType);
                else if (type == (char) 0xf1)
                    mh = lookup.findStaticGetter(declCls, name, returnType);
                else
                    mh = lookup.findStaticSetter(declCls, name, returnType);
            } else {
                method = resolveMethod(id);
                Class declCls = method.getDeclaringClass();
                String name = method.getName();
                MethodType ftype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (type == (char) 0xde)
                    mh = lookup.findVirtual(declCls, name, ftype);
                else if (type == (char) 0x5a)
                    mh = lookup.findStatic(declCls, name, ftype);
                else
                    mh = lookup.findSpecial(declCls, name, ftype, lookup.lookupClass());
            }
            //long key argument is dropped
            return MethodHandles.dropArguments(mh, mtype.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder()
                    .append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString()
                            : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callsite,
                                          String naturelid, MethodType mtype, Object[] args) {
        try {
            Long key = (Long) args[args.length - 1];
            MethodHandle mh = findHandle(lookup, callsite, naturelid, mtype, key);
            callsite.setTarget(MethodHandles.explicitCastArguments(mh, mtype));
            MethodHandle spreader = mh.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle invokerHandle() {
        Linkage c = Linkage.cells.get(4);
        if (c == null) {
            try {
                c = Linkage.keep(4, MethodHandles.lookup().findStatic(InventorySorter.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                c = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                c = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType invokerType() {
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = MutableCallSite.class;
        params[2] = String.class;
        params[3] = MethodType.class;
        params[4] = Object[].class;
        return MethodType.methodType(Object.class, params);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String naturelid, MethodType mtype) {
        MutableCallSite callsite = new MutableCallSite(mtype);
        try {
            MethodHandle mh = invokerHandle();
            MethodHandle invoker = (MethodHandle) MethodHandles.insertArguments(mh, 0, lookup, callsite, naturelid, mtype);
            invoker = invoker.asCollector(Object[].class, mtype.parameterCount());
            invoker = MethodHandles.explicitCastArguments(invoker, mtype);
            callsite.setTarget(invoker);
            return callsite;
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder()
                    .append("")
                    .append(" : ")
                    .append(naturelid)
                    .append(" : ")
                    .append(mtype.toString());
            throw new RuntimeException(stringBuilder.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage c = Linkage.cells.get(1);
        if (c == null) {
            try {
                c = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                c = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                c = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static String resolveDelayName(int z, long _natureId) {
        Linkage c = Linkage.cells.get(0);
        if (c == null) {
            try {
                c = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                c = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) c.get();
            return (String) site.getTarget().invokeExact(z, _natureId);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    private static final class Linkage {
        final Object value;
        final java.lang.LinkageError error;
        static final AtomicReferenceArray<Linkage> cells;

        static {
            cells = new AtomicReferenceArray<>(5);
        }

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        static Object site(MethodHandle bootstrap, Object... vals) {
            try {
                Object o = bootstrap.invokeWithArguments(vals);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(vals[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... vals) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) vals[2]).invoke(bootstrap.invokeWithArguments(vals));
            } catch (java.lang.Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError x = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                x = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                x = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                x = new NoSuchFieldError(ex.getMessage());
            x.initCause(ex.getCause() == null ? ex : ex.getCause());
            return x;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    private static String resolveDelayDescription(int z, long _natureId) {
        Linkage c = Linkage.cells.get(2);
        if (c == null) {
            try {
                c = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                c = Linkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) c.get();
            return (String) site.getTarget().invokeExact(z, _natureId);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static String resolveHotbarSlotsName(int z, long _natureId) {
        Linkage c = Linkage.cells.get(3);
        if (c == null) {
            try {
                c = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                c = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) c.get();
            return (String) site.getTarget().invokeExact(z, _natureId);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

}
