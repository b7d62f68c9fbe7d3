package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RotationAssist extends Module3 {
   private BooleanSetting airborneSetting;
   private BooleanSetting groundSetting;
   private BooleanSetting spinSetting;
   private boolean triggered;
   private Timer timer;
   private Object lastTarget;
   private float baseYaw;
   private float basePitch;
   private static final Object[] symbolCache = new Object[5];
   private static final String[] nameCache = new String[5];

   static {
      initCache();
   }

   public RotationAssist() {
      super(Strings.get(265), -1, 12452021, Category.PLAYER, Strings.get(266));
      this.airborneSetting = BooleanSetting.createWithNote(this, decodeString0(267, 338376059941997L), false, decodeString1(268, 338376059941997L));
      this.groundSetting = BooleanSetting.createWithNote(this, decodeString2(269, 338376059941997L), false, decodeString3(270, 338376059941997L));
      this.spinSetting = BooleanSetting.createWithNote(this, decodeString4(271, 338376059941997L), false, decodeString5(272, 338376059941997L));
      this.timer = new Timer();
      this.addSettings(new ConfigEntry[]{this.airborneSetting, this.groundSetting, this.spinSetting});
   }

   public boolean isToggleable() {
      return true;
   }

   @Override
   public void onEnable() {
      EntityPhysicsHandle player = GameClient.getPlayer();
      if (!player.isDead()) {
         this.baseYaw = player.getYaw();
         this.basePitch = player.getPitch();
      }
   }

   public void onPacketReceive(PacketEvent2 event) {
      if (event.getPacket().isInstance(TypeConstants.ENTITY_VELOCITY)) {
         EntityPhysicsHandle player = GameClient.getPlayer();
         if (player.getHeldItem().isPresent() && player.getHeldItem().getItem().isInstance(TypeConstants.FISHING_ROD) && player.getMovement().isPresent()) {
            EntityVelocityPacket velocity = new EntityVelocityPacket(event.getPacketInstance());
            if (velocity.getEntityId() == player.getMovement().getId()) {
               int motionX = velocity.getMotionX();
               int motionY = velocity.getMotionY();
               int motionZ = velocity.getMotionZ();
               // the tracked entity is pulled straight down
               if (motionX == 0 && motionY < 0 && motionZ == 0 && this.triggered) {
                  ItemStack stack = player.getHeldItem();
                  if (stack.isPresent()) {
                     GameClient.getInteractionManager().windowClick(player, player.getSlot(), stack);
                  }

                  this.triggered = false;
                  this.timer.reset();
               }
            }
         }
      }

      if (event.getPacket().isInstance(TypeConstants.ENTITY_UPDATE) && !event.getPacket().isInstance(TypeConstants.ENTITY_ROTATE)) {
         EntityPhysicsHandle player = GameClient.getPlayer();
         PropertyHandle entity = new TypedBuffer(event.getPacketInstance()).getAt(GameClient.getWorld());
         if (entity.isPresent() && entity.equals(player.getMovement()) && entity.getTime() / 32.0 < entity.getY() - 0.141 && this.triggered) {
            ItemStack stack = player.getHeldItem();
            if (stack.isPresent()) {
               GameClient.getInteractionManager().windowClick(player, player.getSlot(), stack);
            }

            this.triggered = false;
            this.timer.reset();
         }
      }

      if (event.getPacket().isInstance(TypeConstants.SOUND_EFFECT)) {
         NumberProperty sound = new NumberProperty(event.getPacketInstance());
         if (sound.getString().equals(decodeString6(273, 338376059941997L))) {
            EntityPhysicsHandle player = GameClient.getPlayer();
            // arm only when the sound plays close to the tracked entity
            if (player.getMovement().isPresent() && !this.triggered
                  && player.getMovement().distanceTo(sound.getX(), sound.getY(), sound.getZ()) < 1.0) {
               this.triggered = true;
            }
         }
      }
   }

   public void onEntityAction(EntityUpdateEvent event) {
      if (this.spinSetting.getValue() && event.getEntity().isInstance(TypeConstants.LOCAL_PLAYER)) {
         EffectRegistry keyMap = GameClient.getSettings();
         EntityPhysicsHandle player = new EntityPhysicsHandle(event.getEntity().getHandle());
         if (player.getMovement() != null && player.getHeldItem().isPresent() && player.getHeldItem().getItem().isInstance(TypeConstants.FISHING_ROD)) {
            // alternate strafing direction every ten ticks
            if (player.getTicks() % 20 <= 9) {
               KeyBinding.setPressed(keyMap.getLeftKey().getKeyCode(), true);
               KeyBinding.press(keyMap.getLeftKey().getKeyCode());
               KeyBinding.setPressed(keyMap.getRightKey().getKeyCode(), false);
               KeyBinding.press(keyMap.getRightKey().getKeyCode());
            } else {
               KeyBinding.setPressed(keyMap.getRightKey().getKeyCode(), true);
               KeyBinding.press(keyMap.getRightKey().getKeyCode());
               KeyBinding.setPressed(keyMap.getLeftKey().getKeyCode(), false);
               KeyBinding.press(keyMap.getLeftKey().getKeyCode());
            }
         }
      }
   }

   public void onRotationUpdate(TickEvent event) {
      if (this.spinSetting.getValue()) {
         if (this.lastTarget == null || this.lastTarget != GameClient.getWorld().getIdentity()) {
            this.lastTarget = GameClient.getWorld().getIdentity();
            if (this.lastTarget != GameClient.getWorld().getIdentity()) {
               this.onEnable();
               return;
            }
         }

         EntityPhysicsHandle player = GameClient.getPlayer();
         if (event.isPre() && player.getMovement().isPresent()) {
            if (player.getTicks() % 3 != 0) {
               return;
            }

            // small random jitter around the captured view angles
            EffectRegistry keyMap = GameClient.getSettings();
            float cooldown = keyMap.getCooldown();
            boolean negate = player.getTicks() % 2 == 0;
            float yawNoise = (float)(3.0 * Math.random() * (negate ? -1 : 1));
            float pitchNoise = (float)(3.0 * Math.random() * (negate ? -1 : 1));
            float scale = cooldown * 0.6F + 0.2F;
            float factor = scale * scale * scale * 8.0F;
            float yawOffset = yawNoise * factor;
            float pitchOffset = pitchNoise * factor;
            TickEvent.setRotationYaw((float)(this.baseYaw + yawOffset * 0.15));
            TickEvent.setRotationPitch(MathHelper.clamp((float)(this.basePitch - pitchOffset * 0.15), -90.0F, 90.0F));
         }
      }
   }

   public void onPlayerTick(UpdateEvent event) {
      EntityPhysicsHandle player = GameClient.getPlayer();
      if (this.timer.hasElapsed(1000L) && player.getMovement().isAlive() && player.getHeldItem().isPresent()
            && player.getHeldItem().getItem().isInstance(TypeConstants.FISHING_ROD)) {
         ItemStack stack = player.getHeldItem();
         if (stack.isPresent()) {
            GameClient.getInteractionManager().windowClick(player, player.getSlot(), stack);
         }

         this.triggered = false;
         this.timer.reset();
      }

      if (player.getMovement().isPresent()) {
         Movement movement = player.getMovement();
         boolean stationary = movement.getMotionX() == 0.0 && movement.getMotionY() == 0.0 && movement.getMotionZ() == 0.0;
         if (movement.getRef().isPresent() && this.groundSetting.getValue() || stationary && this.airborneSetting.getValue()) {
            ItemStack stack = player.getHeldItem();
            if (stack.isPresent()) {
               GameClient.getInteractionManager().windowClick(player, player.getSlot(), stack);
            }

            this.triggered = false;
            this.timer.reset();
         }
      }
   }

   // Decodes the cached name for the slot encoded in the key and returns the slot.
   private static int resolveSlot(long key) {
      int slot = (int)(key >>> 46);
      if (nameCache[slot] != null) {
         return slot;
      } else {
         Object cached = symbolCache[slot];
         if (!(cached instanceof String)) {
            return slot;
         } else {
            int unusedCounter = 0;
            int offset;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 48;
                  break;
               case 1:
                  offset = 20;
                  break;
               case 2:
                  offset = 1;
                  break;
               case 3:
                  offset = 60;
                  break;
               case 4:
                  offset = 13;
                  break;
               case 5:
                  offset = 2;
                  break;
               case 6:
                  offset = 16;
                  break;
               case 7:
                  offset = 32;
                  break;
               case 8:
                  offset = 52;
                  break;
               case 9:
                  offset = 0;
                  break;
               case 10:
                  offset = 31;
                  break;
               case 11:
                  offset = 15;
                  break;
               case 12:
                  offset = 38;
                  break;
               case 13:
                  offset = 6;
                  break;
               case 14:
                  offset = 21;
                  break;
               case 15:
                  offset = 37;
                  break;
               case 16:
                  offset = 57;
                  break;
               case 17:
                  offset = 7;
                  break;
               case 18:
                  offset = 56;
                  break;
               case 19:
                  offset = 8;
                  break;
               case 20:
                  offset = 45;
                  break;
               case 21:
                  offset = 18;
                  break;
               case 22:
                  offset = 30;
                  break;
               case 23:
                  offset = 36;
                  break;
               case 24:
                  offset = 49;
                  break;
               case 25:
                  offset = 22;
                  break;
               case 26:
                  offset = 10;
                  break;
               case 27:
                  offset = 4;
                  break;
               case 28:
                  offset = 27;
                  break;
               case 29:
                  offset = 40;
                  break;
               case 30:
                  offset = 28;
                  break;
               case 31:
                  offset = 63;
                  break;
               case 32:
                  offset = 12;
                  break;
               case 33:
                  offset = 3;
                  break;
               case 34:
                  offset = 44;
                  break;
               case 35:
                  offset = 55;
                  break;
               case 36:
                  offset = 33;
                  break;
               case 37:
                  offset = 54;
                  break;
               case 38:
                  offset = 53;
                  break;
               case 39:
                  offset = 34;
                  break;
               case 40:
                  offset = 50;
                  break;
               case 41:
                  offset = 51;
                  break;
               case 42:
                  offset = 46;
                  break;
               case 43:
                  offset = 29;
                  break;
               case 44:
                  offset = 17;
                  break;
               case 45:
                  offset = 47;
                  break;
               case 46:
                  offset = 9;
                  break;
               case 47:
                  offset = 58;
                  break;
               case 48:
                  offset = 24;
                  break;
               case 49:
                  offset = 35;
                  break;
               case 50:
                  offset = 26;
                  break;
               case 51:
                  offset = 43;
                  break;
               case 52:
                  offset = 41;
                  break;
               case 53:
                  offset = 14;
                  break;
               case 54:
                  offset = 19;
                  break;
               case 55:
                  offset = 5;
                  break;
               case 56:
                  offset = 23;
                  break;
               case 57:
                  offset = 39;
                  break;
               case 58:
                  offset = 62;
                  break;
               case 59:
                  offset = 11;
                  break;
               case 60:
                  offset = 59;
                  break;
               case 61:
                  offset = 61;
                  break;
               case 62:
                  offset = 25;
                  break;
               default:
                  offset = 42;
            }

            int shift = offset;
            int[] mask = new int[6];

            for (int index = 0; index < 6; index++) {
               int value = (int)(key >>> 7 * (5 - index) & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               mask[index] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int index = 0; index < chars.length; index++) {
               int value = mask[index % mask.length];
               if (value == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ value);
            }

            nameCache[slot] = new String(chars);
            return slot;
         }
      }
   }

   private static void initCache() {
      symbolCache[0] = "";
      symbolCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      symbolCache[2] = "";
      symbolCache[3] = "";
      symbolCache[4] = "";
   }

   private static Class loadClass(long key) {
      Object unused = null;
      int slot = resolveSlot(key);
      Object cached = symbolCache[slot];

      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(nameCache[slot]);
            symbolCache[slot] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int index = 0;
      int count = fields.length;

      while (true) {
         if (index >= count) {
            return null;
         }

         Field field = fields[index];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }

         index++;
      }
   }

   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
               Field found = findFieldInInterfaces(interfaces[index], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key) {
      int slot = resolveSlot(key);
      Object cached = symbolCache[slot];
      if (cached instanceof String) {
         String descriptor = nameCache[slot];
         int separator = descriptor.indexOf(8);
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         int typeStart = nameEnd + 1;
         Class type = loadClass(Long.parseLong(descriptor.substring(typeStart), 36));
         Class current = owner;

         while (true) {
            Field field = findField(current, name, type);
            if (field != null) {
               symbolCache[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Field found = findFieldInInterfaces(interfaces[index], name, type);
                  if (found != null) {
                     symbolCache[slot] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = loadClass(241039116573143L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int index = 0;

      outer:
      for (int count = methods.length; index < count; index++) {
         Method method = methods[index];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               for (int position = 0; position < parameterCount; position++) {
                  if (types[position] != parameterTypes[position]) {
                     continue outer;
                  }
               }

               return method;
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
            for (int index = 0; index < interfaces.length; index++) {
               Method found = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int slot = resolveSlot(key);
      Object cached = symbolCache[slot];
      if (cached instanceof String) {
         String descriptor = nameCache[slot];
         int separator = descriptor.indexOf(8);
         Class owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // the last type in the descriptor is the return type
         for (int index = 0; index < typeCount; index++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = loadClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               symbolCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = loadClass(241039116573143L);
               continue;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int index = 0; index < interfaces.length; index++) {
                  Method method = findMethodInInterfaces(interfaces[index], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     symbolCache[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = loadClass(241039116573143L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while (index < parameterCount) {
            message.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle resolveHandle(
      MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key
   ) {
      char tag = kind.charAt(0);
      Object unused = null;
      Method method = null;
      Field field = null;

      MethodHandle handle;
      try {
         Class owner;
         String name;
         if (tag != 'w' && tag != 'O' && tag != 'a' && tag != 'R') {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 208) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == 170) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, lookup.lookupClass());
            }
         } else {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            name = field.getName();
            Class fieldType = field.getType();
            if (tag == 119) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 79) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 97) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, kind, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, kind, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         String prefix = "";
         throw new RuntimeException(prefix + " : " + kind + " : " + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decodeString0(int index, long key) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(0, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(0, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
            linkage = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException exception) {
            LinkageError error = Linkage.toLinkageError(exception);
            linkage = Linkage.keep(1, null, error);
         } catch (LinkageError error) {
            linkage = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decodeStringType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static String decodeString1(int index, long key) {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(2, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(2, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static String decodeString2(int index, long key) {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(3, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static String decodeString3(int index, long key) {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(4, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(4, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static String decodeString4(int index, long key) {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(5, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static String decodeString5(int index, long key) {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(6, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(6, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static String decodeString6(int index, long key) {
      Linkage linkage = Linkage.cells.get(7);
      if (linkage == null) {
         try {
            Object site = Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType());
            linkage = Linkage.keep(7, site, null);
         } catch (LinkageError error) {
            linkage = Linkage.keep(7, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.passThrough(thrown);
      }

      return result;
   }

   private static MethodHandle bootstrapInvokeHandle() {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
         try {
            MethodHandle handle = MethodHandles.lookup().findStatic(RotationAssist.class, "", invokeType());
            linkage = Linkage.keep(8, handle, null);
         } catch (ReflectiveOperationException exception) {
            LinkageError error = Linkage.toLinkageError(exception);
            linkage = Linkage.keep(8, null, error);
         } catch (LinkageError error) {
            linkage = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType invokeType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         Linkage linkage = new Linkage(value, error);
         cells.compareAndSet(cell, null, linkage);
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            Throwable cause = thrown;
            if (thrown.getCause() != null) {
               cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
         }
      }

      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
