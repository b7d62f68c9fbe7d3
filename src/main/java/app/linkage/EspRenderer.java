package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EspRenderer extends Module3 {
   private BooleanSetting useDetailedBox;
   private BooleanSetting showPlayers;
   private BooleanSetting showMobs;
   private BooleanSetting showItems;
   private BooleanSetting showChests;
   private BooleanSetting showVehicles;
   private BooleanSetting showMonsters;
   private BooleanSetting showNewEntities;
   private ColorSetting playerColor;
   private ColorSetting mobColor;
   private ColorSetting itemColor;
   private ColorSetting chestColor;
   private ColorSetting vehicleColor;
   private ColorSetting monsterColor;
   private ColorSetting defaultColor;
   private Camera camera;
   private static final Object[] constantPool = new Object[5];
   private static final String[] decodedStrings = new String[5];

   public EspRenderer() {
      super(Strings.get(1866), 3465010, Category.RENDER);
      this.useDetailedBox = BooleanSetting.createWithNote(this, decodeLiteral0(1867, 283054449622412L), true, decodeLiteral1(1868, 283054449622412L));
      this.showPlayers = BooleanSetting.createSimple(this, decodeLiteral2(1869, 283054449622412L), true);
      this.showMobs = BooleanSetting.createSimple(this, decodeLiteral3(1870, 283054449622412L), false);
      this.showItems = BooleanSetting.createSimple(this, decodeLiteral4(1871, 283054449622412L), false);
      this.showChests = BooleanSetting.createSimple(this, decodeLiteral5(1872, 283054449622412L), false);
      this.showVehicles = BooleanSetting.createSimple(this, decodeLiteral6(1873, 283054449622412L), false);
      this.showMonsters = BooleanSetting.createSimple(this, decodeLiteral7(1874, 283054449622412L), false);
      this.showNewEntities = BooleanSetting.createSimple(this, decodeLiteral8(1875, 283054449622412L), false);
      this.playerColor = ColorSetting.ofColor(this, decodeLiteral9(1876, 283054449622412L), new Color(1, 255, 146, 100));
      this.mobColor = ColorSetting.ofColor(this, decodeLiteral10(1877, 283054449622412L), new Color(1, 255, 146, 100));
      this.itemColor = ColorSetting.ofColor(this, decodeLiteral11(1878, 283054449622412L), new Color(1, 255, 146, 100));
      this.chestColor = ColorSetting.ofColor(this, decodeLiteral12(1879, 283054449622412L), new Color(1, 255, 146, 100));
      this.vehicleColor = ColorSetting.ofColor(this, decodeLiteral13(1880, 283054449622412L), new Color(1, 255, 146, 100));
      this.monsterColor = ColorSetting.ofColor(this, decodeLiteral14(1881, 283054449622412L), new Color(1, 255, 146, 100));
      this.defaultColor = ColorSetting.ofColor(this, decodeLiteral15(1882, 283054449622412L), new Color(255, 255, 255, 100));
      this.showPlayers.getChildren().add(this.playerColor);
      this.showMobs.getChildren().add(this.mobColor);
      this.showItems.getChildren().add(this.itemColor);
      this.showChests.getChildren().add(this.chestColor);
      this.showVehicles.getChildren().add(this.vehicleColor);
      this.showMonsters.getChildren().add(this.monsterColor);
      this.showNewEntities.addChildren(new ConfigEntry[]{this.defaultColor});
      this.addSettings(new ConfigEntry[]{
         this.useDetailedBox,
         this.showPlayers,
         this.playerColor,
         this.showMobs,
         this.mobColor,
         this.showItems,
         this.itemColor,
         this.showChests,
         this.chestColor,
         this.showVehicles,
         this.vehicleColor,
         this.showMonsters,
         this.monsterColor,
         this.showNewEntities,
         this.defaultColor
      });
      this.camera = GameClient.getCamera();
   }

   public void onRender(RenderEvent event) {
      GameClient.getRenderer().disableLightmap(1.0);
      GL11.glPushMatrix();
      GL11.glEnable(GL11.GL_BLEND);
      GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
      GL11.glLineWidth(1.5F);
      GL11.glDisable(GL11.GL_TEXTURE_2D);
      GL11.glEnable(GL11.GL_LINE_SMOOTH);
      GL11.glDisable(GL11.GL_DEPTH_TEST);
      GL11.glDepthMask(false);
      double renderX = this.camera.getX();
      double renderY = this.camera.getY();
      double renderZ = this.camera.getZ();

      for (Object entity : GameClient.getWorld().getLoadedEntities()) {
         Color color = null;
         FloatWrapper wrapper = null;
         if (this.showPlayers.getValue() && TypeConstants.PLAYER.isInstance(entity)) {
            color = this.playerColor.getColor();
            wrapper = new FloatHolder(entity);
         } else if (this.showMobs.getValue() && TypeConstants.MOB.isInstance(entity)) {
            color = this.mobColor.getColor();
            wrapper = new FontRef(entity);
         } else if (this.showItems.getValue() && TypeConstants.ITEM.isInstance(entity)) {
            color = this.itemColor.getColor();
         } else if (this.showChests.getValue() && TypeConstants.CHEST.isInstance(entity)) {
            color = this.chestColor.getColor();
         } else if (this.showMonsters.getValue() && TypeConstants.MONSTER.isInstance(entity)) {
            color = this.monsterColor.getColor();
         } else if (this.showVehicles.getValue() && TypeConstants.VEHICLE.isInstance(entity)) {
            color = this.vehicleColor.getColor();
         } else if (GameVersion.getMajorVersion() >= 23 && this.showNewEntities.getValue() && TypeConstants.NEW_ENTITY.isInstance(entity)) {
            color = this.defaultColor.getColor();
         }

         if (color != null) {
            if (wrapper == null) {
               wrapper = new FloatWrapper(entity);
            }

            Color boxColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 100);
            RenderBox box;
            if (wrapper instanceof FloatHolder) {
               FloatHolder holder = (FloatHolder)wrapper;
               if (this.useDetailedBox.getValue()) {
                  box = new DetailedRenderBox(wrapper.getX(), wrapper.getY(), wrapper.getZ(), -1, boxColor, holder.getUpper());
               } else {
                  box = new RenderBox(wrapper.getX(), wrapper.getY(), wrapper.getZ(), -1, boxColor);
               }
            } else if (wrapper instanceof FontRef) {
               FontRef fontRef = (FontRef)wrapper;
               box = new DetailedRenderBox(wrapper.getX(), wrapper.getY(), wrapper.getZ(), -1, boxColor, fontRef.getSize());
            } else {
               box = new RenderBox(wrapper.getX(), wrapper.getY(), wrapper.getZ(), -1, boxColor);
            }

            BoxRenderer.drawBox(renderX, renderY, renderZ, box, boxColor);
         }
      }

      GL11.glDepthMask(true);
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glEnable(GL11.GL_TEXTURE_2D);
      GL11.glDisable(GL11.GL_LINE_SMOOTH);
      GL11.glDisable(GL11.GL_BLEND);
      GL11.glPopMatrix();
      GameClient.getRenderer().enableLightmap(1.0);
   }

   // Decodes the pooled string selected by the key once, caches it and returns its slot.
   private static int decodeString(long key) {
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object entry = constantPool[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            byte shift = 0;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 31;
                  break;
               case 1:
                  shift = 58;
                  break;
               case 2:
                  shift = 45;
                  break;
               case 3:
                  shift = 48;
                  break;
               case 4:
                  shift = 38;
                  break;
               case 5:
                  shift = 55;
                  break;
               case 6:
                  shift = 34;
                  break;
               case 7:
                  shift = 17;
                  break;
               case 8:
                  shift = 4;
                  break;
               case 9:
                  shift = 5;
                  break;
               case 10:
                  shift = 35;
                  break;
               case 11:
                  shift = 0;
                  break;
               case 12:
                  shift = 8;
                  break;
               case 13:
                  shift = 56;
                  break;
               case 14:
                  shift = 11;
                  break;
               case 15:
                  shift = 53;
                  break;
               case 16:
                  shift = 52;
                  break;
               case 17:
                  shift = 30;
                  break;
               case 18:
                  shift = 51;
                  break;
               case 19:
                  shift = 49;
                  break;
               case 20:
                  shift = 59;
                  break;
               case 21:
                  shift = 6;
                  break;
               case 22:
                  shift = 41;
                  break;
               case 23:
                  shift = 18;
                  break;
               case 24:
                  shift = 23;
                  break;
               case 25:
                  shift = 42;
                  break;
               case 26:
                  shift = 20;
                  break;
               case 27:
                  shift = 10;
                  break;
               case 28:
                  shift = 57;
                  break;
               case 29:
                  shift = 9;
                  break;
               case 30:
                  shift = 28;
                  break;
               case 31:
                  shift = 63;
                  break;
               case 32:
                  shift = 40;
                  break;
               case 33:
                  shift = 44;
                  break;
               case 34:
                  shift = 25;
                  break;
               case 35:
                  shift = 12;
                  break;
               case 36:
                  shift = 54;
                  break;
               case 37:
                  shift = 24;
                  break;
               case 38:
                  shift = 26;
                  break;
               case 39:
                  shift = 60;
                  break;
               case 40:
                  shift = 33;
                  break;
               case 41:
                  shift = 19;
                  break;
               case 42:
                  shift = 27;
                  break;
               case 43:
                  shift = 47;
                  break;
               case 44:
                  shift = 3;
                  break;
               case 45:
                  shift = 21;
                  break;
               case 46:
                  shift = 22;
                  break;
               case 47:
                  shift = 32;
                  break;
               case 48:
                  shift = 37;
                  break;
               case 49:
                  shift = 13;
                  break;
               case 50:
                  shift = 50;
                  break;
               case 51:
                  shift = 2;
                  break;
               case 52:
                  shift = 36;
                  break;
               case 53:
                  shift = 46;
                  break;
               case 54:
                  shift = 1;
                  break;
               case 55:
                  shift = 7;
                  break;
               case 56:
                  shift = 16;
                  break;
               case 57:
                  shift = 61;
                  break;
               case 58:
                  shift = 14;
                  break;
               case 59:
                  shift = 39;
                  break;
               case 60:
                  shift = 43;
                  break;
               case 61:
                  shift = 15;
                  break;
               case 62:
                  shift = 29;
                  break;
               default:
                  shift = 62;
            }

            byte offset = shift;
            byte partCount = 6;
            int[] keyParts = new int[partCount];

            for (int part = 0; part < partCount; part++) {
               int value = (int)(key >>> 7 * (partCount - part) - 7 & 127L) - offset;
               if (value < 0) {
                  value += 128;
               }

               keyParts[part] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = keyParts[i % keyParts.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= (char)mask;
            }

            String decoded = new String(chars);
            decodedStrings[index] = decoded;
            return index;
         }
      }
   }

   private static void initConstantPool() {
      constantPool[0] = "27$";
      constantPool[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      constantPool[2] = "";
      constantPool[3] = "";
      constantPool[4] = "";
   }

   private static Class resolveClass(long key) {
      Object resolved = null;
      int index = decodeString(key);
      Object entry = constantPool[index];

      try {
         Class type;
         if (entry instanceof String) {
            type = Class.forName(decodedStrings[index]);
            constantPool[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int i = 0;

      while (true) {
         if (i < fields.length) {
            Field field = fields[i];
            if (!field.getName().equals(name)) {
               i++;
               continue;
            }

            if (field.getType() != type) {
               i++;
               continue;
            }

            return field;
         }

         return null;
      }
   }

   private static Field findInheritedField(Class owner, String name, Class type) {
      while (true) {
         Field field = findDeclaredField(owner, name, type);
         if (field != null) {
            return field;
         }

         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            int i = 0;

            while (true) {
               if (i >= interfaces.length) {
                  break;
               }

               field = findInheritedField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }

               i++;
            }
         }

         return null;
      }
   }

   // The decoded descriptor holds owner key, field name and type key separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeString(key);
      Object entry = constantPool[index];
      if (entry instanceof String) {
         String descriptor = decodedStrings[index];
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int start = separator + 1;
         separator = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, separator);
         start = separator + 1;
         Class type = resolveClass(Long.parseLong(descriptor.substring(start), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               constantPool[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               int i = 0;

               while (true) {
                  if (i >= interfaces.length) {
                     break;
                  }

                  field = findInheritedField(interfaces[i], name, type);
                  if (field != null) {
                     constantPool[index] = field;
                     return field;
                  }

                  i++;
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
               current = resolveClass(220802832918108L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int i = 0;

      while (true) {
         if (i < methods.length) {
            Method method = methods[i];
            if (!method.getName().equals(name)) {
               i++;
               continue;
            }

            if (method.getReturnType() != returnType) {
               i++;
               continue;
            }

            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length != parameterCount) {
               i++;
               continue;
            }

            boolean matches = true;

            for (int p = 0; p < parameterCount; p++) {
               if (actualTypes[p] != parameterTypes[p]) {
                  matches = false;
                  break;
               }
            }

            if (!matches) {
               i++;
               continue;
            }

            return method;
         }

         return null;
      }
   }

   private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      while (true) {
         Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
         if (method != null) {
            return method;
         }

         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            int i = 0;

            while (true) {
               if (i >= interfaces.length) {
                  break;
               }

               method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }

               i++;
            }
         }

         return null;
      }
   }

   // The decoded descriptor holds owner key, method name, parameter type keys and the return type key, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeString(key);
      Object entry = constantPool[index];
      if (entry instanceof String) {
         String descriptor = decodedStrings[index];
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int start = separator + 1;
         separator = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, separator);
         int typeCount = -1;
         int position = separator;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf('\b', position)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         int typeStart = separator + 1;
         Class returnType = null;

         for (int t = 0; t < typeCount; t++) {
            separator = descriptor.indexOf('\b', typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, separator), 36));
            if (t < parameterTypes.length) {
               parameterTypes[t] = returnType;
            }

            typeStart = separator + 1;
         }

         int parameterCount = typeCount - 1;
         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               constantPool[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(220802832918108L);
               continue;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     constantPool[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for (int p = 0; p < parameterCount; p++) {
                  message.append(parameterTypes[p].getName());
                  if (p + 1 < parameterCount) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(220802832918108L);
            }
         }
      } else {
         return (Method)entry;
      }
   }

   // The first character of the name selects the access kind: field get/set, static field get/set, virtual, static or special call.
   private static MethodHandle createAccessHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object resolved = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'E' && kind != 170 && kind != 205 && kind != 248) {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'q') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == 'H') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, lookup.lookupClass());
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'E') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == 170) {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 205) {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
         return handle;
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

   private static Object invokeAccessHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createAccessHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = findInvokeBootstrap().asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each literal call site is linked lazily through the class bootstrap and cached in its own cell.
   private static String decodeLiteral0(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle findBootstrap() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null
            );
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeLiteral1(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral2(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral3(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral4(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral5(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral6(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral7(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral8(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral9(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral10(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral11(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral12(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral13(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral14(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String decodeLiteral15(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.makeSite(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle findInvokeBootstrap() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               17, MethodHandles.lookup().findStatic(EspRenderer.class, "", invokeType()), null
            );
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(17, null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      initConstantPool();
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(18);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object makeSite(MethodHandle bootstrap, Object... arguments) {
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

      static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               byte typeIndex = 2;
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[typeIndex]).invoke(made);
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
