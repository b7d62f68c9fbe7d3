package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoPlayer extends Module2 {

   private ModeOption allOption = new ModeOption(stringSite0(2923, 303906002333653L));
   private ModeOption firstOption = new ModeOption(stringSite1(2924, 303906002333653L));
   private ModeOption lastOption = new ModeOption(stringSite2(2925, 303906002333653L));
   private ValueSetting targetMode;
   private ModeOption enabledOption;
   private ModeOption disabledOption;
   private ValueSetting singleSlotMode;
   private DoubleSetting delayMs;
   private RangeOption pauseDelay;
   private BooleanSetting animate;
   private BooleanSetting shuffle;
   private BooleanSetting doubleTap;
   private int anchorSlot;
   private CopyOnWriteArrayList<Candidate> candidates = new CopyOnWriteArrayList<>();
   private boolean running;
   private static final Object[] resolvedCache = new Object[5];
   private static final String[] namesCache = new String[5];

   public AutoPlayer() {
      super(Strings.get(2921), Strings.get(2922));

       this.targetMode = ValueSetting.create(
              this,
              stringSite3(2926, 303906002333653L),
              this.allOption,
              this.allOption,
              this.firstOption,
              this.lastOption
      );

       this.enabledOption = new ModeOption(stringSite4(2927, 303906002333653L));
       this.disabledOption = new ModeOption(stringSite5(2928, 303906002333653L));

       this.singleSlotMode = ValueSetting.create(
              this,
              stringSite6(2929, 303906002333653L),
               stringSite7(2930, 303906002333653L),
              this.enabledOption,
              this.enabledOption,
              this.disabledOption
      );

       this.delayMs = DoubleSetting.create(
              this,
              stringSite8(2931, 303906002333653L),
               stringSite9(2932, 303906002333653L),
               stringSite10(2933, 303906002333653L),
              0.0, 100.0, 200.0
      );

       this.pauseDelay = RangeOption.create(
              this,
              stringSite11(2934, 303906002333653L),
               stringSite12(2935, 303906002333653L),
               stringSite13(2936, 303906002333653L),
              0.0, 80.0, 115.0, 200.0, 1.0
      );

       this.animate = BooleanSetting.createSimple(
              this,
              stringSite14(2937, 303906002333653L),
              false
      );

       this.shuffle = BooleanSetting.createSimple(
              this,
              stringSite15(2938, 303906002333653L),
              false
      );

       this.doubleTap = BooleanSetting.createWithNote(
              this,
              stringSite16(2939, 303906002333653L),
              true,
               stringSite17(2940, 303906002333653L)
      );

      this.animate.addChildren(this.delayMs);
      this.addSettings(
         this.targetMode,
         this.singleSlotMode,
         this.pauseDelay,
         this.animate,
         this.delayMs,
         this.shuffle,
         this.doubleTap
      );
   }

   @Override
   public void onEnable() {
      if (this.running) {
         this.setEnabled(false);
      } else {
         this.anchorSlot = GameClient.getPlayer().getInventory().getSelectedSlot();
         if (!this.buildQueue()) {
            this.setEnabled(false);
         } else {
            this.running = true;
            this.schedule(0L, false);
         }
      }
   }

   @Override
   public void onDisable() {
      this.candidates.clear();
   }

   private void selectSlot(int slot) {
      if (!this.animate.getValue()) {
         GameClient.getPlayer().getInventory().setSelectedSlot(slot);
      } else {
         int current = GameClient.getPlayer().getInventory().getSelectedSlot();

         // step through the hotbar one slot at a time towards the target
         while (true) {
            GameClient.getPlayer().getInventory().setSelectedSlot(current);

            try {
               Thread.sleep(this.delayMs.getValue().longValue());
            } catch (InterruptedException e) {
            }

            if (slot > current) {
               current++;
            } else {
               if (slot >= current) {
                  break;
               }

               current--;
            }
         }
      }
   }

   public void execute() {
      if (this.running) {
         try {
            int panelKey = GameClient.getSettings().getKeyBinding().getKeyCode();
            int hotbarKey = GameClient.getSettings().getHotbar().getKeyCode();
            this.candidates.sort(new SlotComparator(this.anchorSlot));

            for (Candidate candidate : this.candidates) {
               this.selectSlot(candidate.getSlot());
               KeyBinding.setPressed(panelKey, true);
               KeyBinding.press(panelKey);
               Thread.sleep(51L);
               KeyBinding.setPressed(panelKey, false);
               if (this.doubleTap.getValue() && candidate.getStack().getItem().isInstance(TypeConstants.mainItemType)) {
                  KeyBinding.setPressed(hotbarKey, true);
                  KeyBinding.press(hotbarKey);
                  Thread.sleep(51L);
                  KeyBinding.setPressed(hotbarKey, false);
               }

               Thread.sleep((long) this.pauseDelay.randomValue());
            }

            this.selectSlot(this.anchorSlot);
         } catch (Exception e) {
            this.running = false;
            e.printStackTrace();
         }

         this.running = false;
      }
   }

   @Override
   public void onEvent(Event event) {
      if (!this.running && this.isEnabled()) {
         this.setEnabled(false);
      }
   }

   private boolean buildQueue() {
      List slots = new ArrayList();

      for (int i = 0; i < 9; i++) {
         slots.add(i);
      }

      if (this.shuffle.getValue()) {
         Collections.shuffle(slots);
      }

      Object[] inventorySlots = GameClient.getPlayer().getInventory().getItems();
      int cost = 0;

      for (Integer slot : (List<Integer>) slots) {
         ItemStack stack = new ItemStack(inventorySlots[slot]);
         if (!stack.isEmpty()) {
            BaseHandle base = stack.getItem();
            if (!base.isNull()) {
               boolean matchMain = this.targetMode.getValue().equals(this.lastOption) || this.targetMode.getValue().equals(this.allOption);
               boolean matchEffect = this.targetMode.getValue().equals(this.firstOption) || this.targetMode.getValue().equals(this.allOption);
               if (TypeConstants.mainItemType.isInstance(base.getHandle()) && matchMain) {
                  if (this.singleSlotMode.getValue().equals(this.disabledOption)) {
                     this.candidates.add(new Candidate(slot, stack));
                     break;
                  }

                  // skip items whose cost would exceed the maximum health
                  if (cost + 8 + Math.floor(GameClient.getPlayer().getHealth()) > GameClient.getPlayer().getMaxHealth()) {
                     continue;
                  }

                  cost += 8;
                  this.candidates.add(new Candidate(slot, stack));
               }

               if (TypeConstants.effectItemType.isInstance(base.getHandle()) && matchEffect) {
                  if (this.singleSlotMode.getValue().equals(this.disabledOption)) {
                     this.candidates.add(new Candidate(slot, stack));
                     break;
                  }

                  ParticleHandle handle = new ParticleHandle(base.getHandle());
                  if (SlotFilter.matches(stack)) {
                     int extra = 0;
                     if (handle.getAttributes(stack).get(0).toString().contains(stringSite18(2941, 303906002333653L))) {
                        extra += 4 * Integer.parseInt(
                           handle.getAttributes(stack)
                              .get(0)
                              .toString()
                              .split(stringSite20(2942, 303906002333653L))[1]
                              .split(stringSite19(2943, 303906002333653L))[0]
                        );
                     } else {
                        extra += 4;
                     }

                     if (cost + extra + Math.floor(GameClient.getPlayer().getHealth()) > GameClient.getPlayer().getMaxHealth()) {
                        continue;
                     }

                     cost += extra;
                     this.candidates.add(new Candidate(slot, stack));
                  }
               }
            }
         }
      }

      return !this.candidates.isEmpty();
   }

   // decodes the cached entry selected by the key in place and returns its index
   private static int decodeString(long key) {
      int index = (int)(key >>> 46);
      if (namesCache[index] != null) {
         return index;
      } else {
         Object raw = resolvedCache[index];
         if (!(raw instanceof String)) {
            return index;
         } else {
            int selector = (int)(key >>> 42 & 63L);
            byte offset;
            switch (selector) {
               case 0:
                  offset = 33;
                  break;
               case 1:
                  offset = 58;
                  break;
               case 2:
                  offset = 35;
                  break;
               case 3:
                  offset = 42;
                  break;
               case 4:
                  offset = 14;
                  break;
               case 5:
                  offset = 37;
                  break;
               case 6:
                  offset = 34;
                  break;
               case 7:
                  offset = 3;
                  break;
               case 8:
                  offset = 29;
                  break;
               case 9:
                  offset = 49;
                  break;
               case 10:
                  offset = 61;
                  break;
               case 11:
                  offset = 7;
                  break;
               case 12:
                  offset = 23;
                  break;
               case 13:
                  offset = 38;
                  break;
               case 14:
                  offset = 6;
                  break;
               case 15:
                  offset = 12;
                  break;
               case 16:
                  offset = 41;
                  break;
               case 17:
                  offset = 43;
                  break;
               case 18:
                  offset = 55;
                  break;
               case 19:
                  offset = 32;
                  break;
               case 20:
                  offset = 10;
                  break;
               case 21:
                  offset = 56;
                  break;
               case 22:
                  offset = 18;
                  break;
               case 23:
                  offset = 31;
                  break;
               case 24:
                  offset = 48;
                  break;
               case 25:
                  offset = 54;
                  break;
               case 26:
                  offset = 59;
                  break;
               case 27:
                  offset = 40;
                  break;
               case 28:
                  offset = 16;
                  break;
               case 29:
                  offset = 1;
                  break;
               case 30:
                  offset = 45;
                  break;
               case 31:
                  offset = 30;
                  break;
               case 32:
                  offset = 57;
                  break;
               case 33:
                  offset = 2;
                  break;
               case 34:
                  offset = 44;
                  break;
               case 35:
                  offset = 11;
                  break;
               case 36:
                  offset = 13;
                  break;
               case 37:
                  offset = 63;
                  break;
               case 38:
                  offset = 4;
                  break;
               case 39:
                  offset = 25;
                  break;
               case 40:
                  offset = 19;
                  break;
               case 41:
                  offset = 47;
                  break;
               case 42:
                  offset = 20;
                  break;
               case 43:
                  offset = 51;
                  break;
               case 44:
                  offset = 28;
                  break;
               case 45:
                  offset = 9;
                  break;
               case 46:
                  offset = 5;
                  break;
               case 47:
                  offset = 15;
                  break;
               case 48:
                  offset = 39;
                  break;
               case 49:
                  offset = 8;
                  break;
               case 50:
                  offset = 27;
                  break;
               case 51:
                  offset = 36;
                  break;
               case 52:
                  offset = 46;
                  break;
               case 53:
                  offset = 26;
                  break;
               case 54:
                  offset = 50;
                  break;
               case 55:
                  offset = 52;
                  break;
               case 56:
                  offset = 21;
                  break;
               case 57:
                  offset = 53;
                  break;
               case 58:
                  offset = 24;
                  break;
               case 59:
                  offset = 62;
                  break;
               case 60:
                  offset = 0;
                  break;
               case 61:
                  offset = 60;
                  break;
               case 62:
                  offset = 22;
                  break;
               default:
                  offset = 17;
            }

            int shift = offset;
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               int mask = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String)raw).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            namesCache[index] = new String(chars);
            return index;
         }
      }
   }

   static {
      initTables();
   }

   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      namesCache[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   private static Class resolveClass(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];

      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(namesCache[index]);
            resolvedCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field found = findFieldInInterfaces(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         // entries are separated by '\b': owner, name, then the field type
         String descriptor = namesCache[index];
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         start = end + 1;
         Class type = resolveClass(Long.parseLong(descriptor.substring(start), 36));
         Class current = owner;

         while (true) {
            Field field = findField(current, name, type);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInInterfaces(interfaces[i], name, type);
                  if (field != null) {
                     resolvedCache[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(236104960601186L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int i = 0;

               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (types[i] != parameterTypes[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeString(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         // entries are separated by '\b': owner, name, parameter types, then the return type
         String descriptor = namesCache[index];
         int end = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);

         int typeCount;
         int scan = end;
         for (typeCount = -1; scan > -1; typeCount++) {
            scan = descriptor.indexOf(8, scan + 1);
         }

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         start = end + 1;

         for (int i = 0; i < typeCount; i++) {
            end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         Method method;
         while (true) {
            method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(236104960601186L);
               continue;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  method = findMethodInInterfaces(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(236104960601186L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while (i < parameterTypes.length) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   // the first character of kind selects a field getter or setter, static or not, or a virtual, static or special call
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         Object handle;
         if (tag != 66 && tag != 198 && tag != 73 && tag != 106) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 68) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == 226) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == 66) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 198) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 73) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         return MethodHandles.dropArguments((MethodHandle)handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, kind, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}),
               type
            )
         );
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String stringSite0(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle siteBootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", siteBootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String stringSite1(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite2(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite3(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite4(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite5(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite6(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite7(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite8(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite9(int index, long key) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite10(int index, long key) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite11(int index, long key) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite12(int index, long key) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite13(int index, long key) {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite14(int index, long key) {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite15(int index, long key) {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite16(int index, long key) {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite17(int index, long key) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite18(int index, long key) {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite19(int index, long key) {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite20(int index, long key) {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle invokeBootstrapHandle() {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               22,
               MethodHandles.lookup().findStatic(AutoPlayer.class, "", invokeBootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(22, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(22, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeBootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   // lazily linked call sites and handles, kept once per cell
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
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
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite callSite)) {
               throw new ClassCastException();
            } else if (!callSite.getTarget().type().equals(arguments[2])) {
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
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
