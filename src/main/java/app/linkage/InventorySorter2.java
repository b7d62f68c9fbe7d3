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
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InventorySorter2 extends Module2 {
   private ModeOption firstMode;
   private ModeOption secondMode;
   private ModeOption thirdMode;
   private ValueSetting modeSelector;
   private SettingGroup itemFilter;
   private Viewport openContainer;
   private BooleanSetting filterItems;
   private BooleanSetting columnOrder;
   private BooleanSetting shuffle;
   private RangeOption delay;
   private Queue<PendingClick> pendingClicks;
   private boolean finished;
   private Random random;
   private static final Object[] resolvedObjects = new Object[5];
   private static final String[] resolvedNames = new String[5];

   static {
      initPool();
   }

   public InventorySorter2() {
      super(Strings.get(497), Strings.get(498));
      this.firstMode = new ModeOption(decodeString0(499, 316795266238591L));
      this.secondMode = new ModeOption(decodeString1(500, 316795266238591L));
      this.thirdMode = new ModeOption(decodeString2(501, 316795266238591L));
      this.modeSelector = ValueSetting.create(this, decodeString3(502, 316795266238591L), this.firstMode, this.firstMode, this.secondMode, this.thirdMode);
      this.itemFilter = SettingGroup.create(this, decodeString4(503, 316795266238591L), decodeString5(504, 316795266238591L), SettingGroup.GREEN, Collections.emptyList());
      this.pendingClicks = new ConcurrentLinkedQueue<>();
      this.random = new Random();
      this.columnOrder = BooleanSetting.createSimple(this, decodeString6(505, 316795266238591L), false);
      this.shuffle = BooleanSetting.createSimple(this, decodeString7(506, 316795266238591L), false);
      this.filterItems = BooleanSetting.createWithNote(this, decodeString8(507, 316795266238591L), false, decodeString9(508, 316795266238591L));
      this.filterItems.addChildren(new ConfigEntry[]{this.itemFilter});
      this.delay = RangeOption.create(this, decodeString10(509, 316795266238591L), decodeString11(510, 316795266238591L), decodeString12(511, 316795266238591L), 0.0D, 75.0D, 125.0D, 200.0D, 5.0D);
      this.addSettings(new ConfigEntry[]{this.columnOrder, this.shuffle, this.filterItems, this.itemFilter, this.delay, this.modeSelector});
   }

   @Override
   public void onEnable() {
      List<Integer> hotbar = this.findHotbarSlots();
      if(hotbar.size() == 0) {
         this.setEnabled(false);
      } else if(!this.hasMovableItems()) {
         this.setEnabled(false);
      } else {
         int windowID = GameClient.getSettings().getInventoryKey().getKeyCode();
         KeyBinding.setPressed(windowID, true);
         KeyBinding.press(windowID);
         KeyBinding.setPressed(windowID, false);
         this.schedule(0L, false);
      }
   }

   private void queueClick(int windowId, int slot, int button, int mode) {
      this.pendingClicks.add(new PendingClick(windowId, slot, button, mode));
   }

   public void execute() {
      try {
         int attempts = 0;

         while(true) {
            Thread.sleep(10L);
            if(++attempts > 5) {
               break;
            }

            if(GameClient.getCurrentScreen().isInstance(TypeConstants.INVENTORY)) {
               this.openContainer = new Viewport(GameClient.getCurrentScreen().getHandle());
               break;
            }
         }

         if(!GameClient.getCurrentScreen().isInstance(TypeConstants.INVENTORY)) {
            this.finished = true;
            return;
         }

         ArrayList<Integer> itemIndices = new ArrayList<>();
         ArrayList<Integer> freeSlots = new ArrayList<>();
         int rowIndex = 0;
         List<Integer> hotbarSlots = this.findHotbarSlots();

         // Walks the main inventory row by row, or column by column when column order is on
         int finalSlots = 9;
         while(finalSlots < 36) {
            ItemStack totalSorted = this.openContainer.getInventory().getSlots().get(finalSlots).getStack();
            if(!totalSorted.isEmpty() && !totalSorted.getItem().isNull() && ItemChecks.matches(totalSorted, this.modeSelector.getValue().equals(this.thirdMode) || this.modeSelector.getValue().equals(this.firstMode))) {
               itemIndices.add(Integer.valueOf(finalSlots));
            }

            if(this.columnOrder.getValue()) {
               finalSlots += 9;
               if(++rowIndex == 3) {
                  ++finalSlots;
                  finalSlots -= 27;
                  rowIndex = 0;
                  if(finalSlots == 18) {
                     break;
                  }
               }
               continue;
            }

            ++finalSlots;
         }

         if(itemIndices.isEmpty()) {
            this.finished = true;
            return;
         }

         if(this.shuffle.getValue()) {
            Collections.shuffle(itemIndices);
         }

         for(finalSlots = 0; finalSlots < hotbarSlots.size() && finalSlots < itemIndices.size(); ++finalSlots) {
            freeSlots.add(itemIndices.get(finalSlots));
         }

         finalSlots = 0;

         for(Integer slotIndex : freeSlots) {
            if(this.openContainer.isNull() || !GameClient.getCurrentScreen().equals(this.openContainer)) {
               this.finished = true;
               return;
            }

            boolean swap = false;
            int hotbarSlot = 0;
            if(this.filterItems.getValue()) {
               hotbarSlot = hotbarSlots.get(finalSlots).intValue();
               ItemStack hotbarStack = GameClient.getPlayer().getInventory().getStack(hotbarSlot);
               if(hotbarStack.isPresent() && hotbarStack.getItem().isPresent()) {
                  swap = true;
               }
            }

            if(swap) {
               this.queueClick(this.openContainer.getInventory().getWindowId(), slotIndex.intValue(), 0, 0);
               Thread.sleep((long)this.delay.randomValue());
               this.queueClick(this.openContainer.getInventory().getWindowId(), 36 + hotbarSlot, 0, 0);
               Thread.sleep((long)this.delay.randomValue());
               this.queueClick(this.openContainer.getInventory().getWindowId(), slotIndex.intValue(), 0, 0);
               Thread.sleep((long)this.delay.randomValue());
            } else {
               Thread.sleep((long)this.delay.randomValue() + (long)this.random.nextInt(10));
               this.queueClick(this.openContainer.getInventory().getWindowId(), slotIndex.intValue(), 0, 1);
            }

            ++finalSlots;
         }

         while(!this.pendingClicks.isEmpty()) {
            Thread.sleep(5L);
         }

         this.finished = true;
         return;
      } catch (Exception e) {
         // a failed sort ends like a finished one; one stopped by switching the module off ends there
         this.finished = this.isEnabled();
      }
   }

   public void handleEvent(UpdateEvent event) {
      if(this.finished) {
         if(!GameClient.getCurrentScreen().isNull()) {
            GameClient.getPlayer().closeScreen();
         }

         this.finished = false;
         this.setEnabled(false);
      } else {
         while(!this.pendingClicks.isEmpty()) {
            this.pendingClicks.poll().execute();
         }
      }

   }

   private boolean hasMovableItems() {
      boolean found = false;

      for(int slot = 9; slot < 36; ++slot) {
         ItemStack stack = GameClient.getPlayer().getInventory().getStack(slot);
         if(!stack.isEmpty() && !stack.getItem().isNull() && ItemChecks.matches(stack, this.modeSelector.getValue().equals(this.thirdMode) || this.modeSelector.getValue().equals(this.firstMode))) {
            found = true;
         }
      }

      return found;
   }

   private List<Integer> findHotbarSlots() {
      ArrayList<ItemStack> foundStacks = new ArrayList<>();
      List<Integer> freeSlots = new ArrayList<>();
      Object[] hotbarItems = GameClient.getPlayer().getInventory().getItems();

      for(int i = 0; i < 9; ++i) {
         ItemStack stack = new ItemStack(hotbarItems[i]);
         if(stack.isEmpty()) {
            freeSlots.add(Integer.valueOf(i));
         } else if(this.filterItems.getValue()) {
            if(this.isReplaceable(stack.getItem(), stack, foundStacks)) {
               freeSlots.add(Integer.valueOf(i));
            }
         } else if(stack.toString().contains(decodeString13(512, 316795266238591L))) {
            freeSlots.add(Integer.valueOf(i));
         }
      }

      return freeSlots;
   }

   private boolean containsSimilar(ItemStack stack, List<ItemStack> stacks) {
      for(ItemStack other : stacks) {
         if(!stack.equals(other) && stack.getItem().getHandle().getClass().isInstance(other.getItem().getHandle())) {
            return true;
         }
      }

      return false;
   }

   private boolean isReplaceable(BaseHandle item, ItemStack stack, List<ItemStack> seen) {
      if(ItemChecks.matches(stack, this.modeSelector.getValue().equals(this.thirdMode) || this.modeSelector.getValue().equals(this.firstMode))) {
         return false;
      } else if(!this.itemFilter.handleKey(stack)) {
         return true;
      } else if(!this.containsSimilar(stack, seen)) {
         seen.add(stack);
         return false;
      } else {
         return true;
      }
   }

   // XOR-decodes the pooled entry selected by the key and caches the result
   private static int decodeString(long code) {
      int ref = (int)(code >>> 46);
      if(resolvedNames[ref] != null) {
         return ref;
      }
      Object cache = resolvedObjects[ref];
      if(!(cache instanceof String)) {
         return ref;
      }
      int shift = 31;
      switch((int)(code >>> 42 & 63L)) {
      case 0:
         shift = 27;
         break;
      case 1:
         shift = 37;
         break;
      case 2:
         shift = 49;
         break;
      case 3:
         shift = 52;
         break;
      case 4:
         shift = 59;
         break;
      case 5:
         shift = 44;
         break;
      case 6:
         shift = 30;
         break;
      case 7:
         shift = 22;
         break;
      case 8:
         shift = 18;
         break;
      case 9:
         shift = 35;
         break;
      case 10:
         shift = 51;
         break;
      case 11:
         shift = 9;
         break;
      case 12:
         shift = 21;
         break;
      case 13:
         shift = 32;
         break;
      case 14:
         shift = 25;
         break;
      case 15:
         shift = 13;
         break;
      case 16:
         shift = 10;
         break;
      case 17:
         shift = 26;
         break;
      case 18:
         shift = 58;
         break;
      case 19:
         shift = 60;
         break;
      case 20:
         shift = 24;
         break;
      case 21:
         shift = 15;
         break;
      case 22:
         shift = 57;
         break;
      case 23:
         shift = 55;
         break;
      case 24:
         shift = 47;
         break;
      case 25:
         shift = 34;
         break;
      case 26:
         shift = 56;
         break;
      case 27:
         shift = 20;
         break;
      case 28:
         shift = 11;
         break;
      case 29:
         shift = 5;
         break;
      case 30:
         shift = 38;
         break;
      case 31:
         shift = 45;
         break;
      case 32:
         shift = 23;
         break;
      case 33:
         shift = 8;
         break;
      case 34:
         shift = 48;
         break;
      case 35:
         shift = 36;
         break;
      case 36:
         shift = 28;
         break;
      case 37:
         shift = 63;
         break;
      case 38:
         shift = 12;
         break;
      case 39:
         shift = 3;
         break;
      case 40:
         shift = 42;
         break;
      case 41:
         shift = 53;
         break;
      case 42:
         shift = 29;
         break;
      case 43:
         shift = 54;
         break;
      case 44:
         shift = 40;
         break;
      case 45:
         shift = 6;
         break;
      case 46:
         shift = 14;
         break;
      case 47:
         shift = 46;
         break;
      case 48:
         shift = 0;
         break;
      case 49:
         shift = 16;
         break;
      case 50:
         shift = 50;
         break;
      case 51:
         shift = 1;
         break;
      case 52:
         shift = 4;
         break;
      case 53:
         shift = 62;
         break;
      case 54:
         shift = 33;
         break;
      case 55:
         shift = 2;
         break;
      case 56:
         shift = 61;
         break;
      case 57:
         shift = 19;
         break;
      case 58:
         shift = 41;
         break;
      case 59:
         shift = 7;
         break;
      case 60:
         shift = 17;
         break;
      case 61:
         shift = 43;
         break;
      case 62:
         shift = 39;
      }

      int bits = shift;
      int[] keys = new int[6];

      for(int i = 0; i < 6; ++i) {
         int value = (int)(code >>> 7 * (5 - i) & 127L) - bits;
         if(value < 0) {
            value += 128;
         }

         keys[i] = value;
      }

      char[] chars = ((String)cache).toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key = keys[index % keys.length];
         if(key == 0) {
            break;
         }

         chars[index] = (char)(chars[index] ^ key);
      }

      resolvedNames[ref] = new String(chars);
      return ref;
   }

   private static void initPool() {
      resolvedObjects[0] = "";
      resolvedObjects[1] = Integer.TYPE;
      resolvedNames[1] = "java/lang/Integer";
      resolvedObjects[2] = "";
      resolvedObjects[3] = "";
      resolvedObjects[4] = "";
   }

   private static Class resolveClass(long code) {
      Object resolved = null;
      int ref = decodeString(code);
      Object cache = resolvedObjects[ref];
      Class clazz;

      try {
         if(cache instanceof String) {
            clazz = Class.forName(resolvedNames[ref]);
            resolvedObjects[ref] = clazz;
            return clazz;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      clazz = (Class)cache;
      return clazz;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findField(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long code) {
      int ref = decodeString(code);
      Object ret = resolvedObjects[ref];
      if(ret instanceof String) {
         String fieldName = resolvedNames[ref];
         int idx = 0;
         int end = fieldName.indexOf(8, idx);
         Class clazz = resolveClass(Long.parseLong(fieldName.substring(idx, end), 36));
         ++end;
         idx = fieldName.indexOf(8, end);
         String name = fieldName.substring(end, idx);
         ++idx;
         Class type = resolveClass(Long.parseLong(fieldName.substring(idx), 36));
         Class current = clazz;

         while(true) {
            Field declaredField = findDeclaredField(current, name, type);
            if(declaredField != null) {
               resolvedObjects[ref] = declaredField;
               return declaredField;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field field = findField(interfaces[i], name, type);
                  if(field != null) {
                     resolvedObjects[ref] = field;
                     return field;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(277650307343120L);
            }
         }
      } else {
         return (Field)ret;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method[] methods;
      int count = (methods = owner.getDeclaredMethods()).length;

      for(int m = 0; m < count; ++m) {
         Method method = methods[m];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] cls = method.getParameterTypes();
            if(cls.length == paramCount) {
               boolean fail = false;

               for(int i = 0; i < paramCount; ++i) {
                  if(cls[i] != params[i]) {
                     fail = true;
                     break;
                  }
               }

               if(!fail) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethod(interfaces[i], name, returnType, paramCount, params);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long code) {
      int ref = decodeString(code);
      Object cached = resolvedObjects[ref];
      if(cached instanceof String) {
         String descriptor = resolvedNames[ref];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         ++start;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         int paramCount = -1;
         int cursor = end;

         do {
            ++paramCount;
            ++cursor;
         } while((cursor = descriptor.indexOf(8, cursor)) > -1);

         Class[] params = new Class[paramCount - 1];
         Class returnType = null;
         int pos = end + 1;

         // The last type in the descriptor is the return type
         for(int t = 0; t < paramCount; ++t) {
            int next = descriptor.indexOf(8, pos);
            returnType = resolveClass(Long.parseLong(descriptor.substring(pos, next), 36));
            if(t < paramCount - 1) {
               params[t] = returnType;
            }

            pos = next + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount - 1, params);
            if(method != null) {
               resolvedObjects[ref] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(277650307343120L);
               continue;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethod(interfaces[i], name, returnType, paramCount - 1, params);
                  if(method != null) {
                     resolvedObjects[ref] = method;
                     return method;
                  }
               }
            }

            if(searched.getName().equals("java.lang.Object")) {
               break;
            }

            if((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(277650307343120L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < paramCount - 1) {
            message.append(params[i].getName());
            if(++i < paramCount - 1) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long code) {
      char kind = name.charAt(0);
      Object resolved = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if(kind != 241 && kind != 162 && kind != 110 && kind != 86) {
            method = resolveMethod(code);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 222) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if(kind == 117) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, lookup.lookupClass());
            }
         } else {
            field = resolveField(code);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if(kind == 241) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if(kind == 162) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if(kind == 110) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder exMsg = new StringBuilder();
         exMsg.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(exMsg.toString());
      }
   }

   private static Object linkCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      Object result;
      try {
         long code = ((Long)args[args.length - 1]).longValue();
         MethodHandle handle = createMethodHandle(lookup, site, name, type, code);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
         Object ret = spreader.invoke(args);
         result = ret;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

      return result;
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = resolverHandle().asCollector(Object[].class, type.parameterCount());
         MethodHandle target = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name, type});
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown; // rely on vacuous cast
   }

   // Each decodeStringN call goes through its own lazily linked call site
   private static String decodeString0(int id, long key) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeString1(int id, long key) {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString2(int id, long key) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString3(int id, long key) {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString4(int id, long key) {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString5(int id, long key) {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString6(int id, long key) {
      Linkage linked = Linkage.cells.get(7);
      if(linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString7(int id, long key) {
      Linkage linked = Linkage.cells.get(8);
      if(linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString8(int id, long key) {
      Linkage linked = Linkage.cells.get(9);
      if(linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString9(int id, long key) {
      Linkage linked = Linkage.cells.get(10);
      if(linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString10(int id, long key) {
      Linkage linked = Linkage.cells.get(11);
      if(linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString11(int id, long key) {
      Linkage linked = Linkage.cells.get(12);
      if(linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString12(int id, long key) {
      Linkage linked = Linkage.cells.get(13);
      if(linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeString13(int id, long key) {
      Linkage linked = Linkage.cells.get(14);
      if(linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle resolverHandle() {
      Linkage linked = Linkage.cells.get(15);
      if(linked == null) {
         try {
            linked = Linkage.keep(15, MethodHandles.lookup().findStatic(InventorySorter2.class, "", resolverType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(15, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType resolverType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(16);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;  // rely on vacuous cast
      }

   }
}
