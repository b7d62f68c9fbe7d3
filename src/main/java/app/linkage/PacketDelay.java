package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PacketDelay extends Module3 {
     private DoubleSetting delay = DoubleSetting.create(this, linkString(2857, 328688569500456L), linkString2(2858, 328688569500456L), "", 1.0, 100.0, 1000.0, 10.0);
     private List<Object> sentPackets = new CopyOnWriteArrayList<>();
    private Queue<TimedPacket> pendingPackets = new ConcurrentLinkedQueue<>();

    public PacketDelay() {
        super(Strings.get(2855), 0x88193F, Category.DEFAULT, Strings.get(2856));
        this.addSettings(new ConfigEntry[]{this.delay});
    }

    @Override
    public void onEnable() {

    }

    // Switched off, the held packets go out at once
    @Override
    public void onDisable() {
        TimedPacket held;
        while ((held = pendingPackets.poll()) != null) {
            GameClient.getNetworkHandler().sendPacket(new Packet(held.getPacket()));
        }
    }

    public boolean isPersistent() {
        return true;
    }

    public void onPacketSend(PacketEvent event) {
        if (GameClient.getPlayer() == null || GameClient.isPaused()) return;
        Object packet = event.getPacket().getHandle();
        if (sentPackets.contains(packet)) {
            sentPackets.remove(packet);
            return;
        }
        // Send eligible packets
        TimedPacket peeked = pendingPackets.peek();
        while (peeked != null && peeked.hasElapsed(delay.getValue().longValue())) {
            TimedPacket toSend = pendingPackets.poll();
            sentPackets.add(toSend.getPacket());
            GameClient.getNetworkHandler().sendPacket(new Packet(toSend.getPacket()));
            peeked = pendingPackets.peek();
        }
        // Store packet for delayed sending
        pendingPackets.add(new TimedPacket(packet, null));
        event.setCancelled(true);
    }

    // --- Obfuscation Resolution ---
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] resolvedNames = new String[5];

    private static int decodeIndex(long encodedIndex) {
      int index = (int) (encodedIndex >>> 46);
      if (resolvedNames[index] != null) return index;
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) return index;
      int key = 0;
      switch ((int) (encodedIndex >>> 42 & 63L)) {
         case 0: key = 57; break;
         case 1: key = 46; break;
         case 2: key = 3; break;
         case 3: key = 28; break;
         case 4: key = 20; break;
         case 5: key = 23; break;
         case 6: key = 51; break;
         case 7: key = 29; break;
         case 8: key = 2; break;
         case 9: key = 26; break;
         case 10: key = 41; break;
         case 11: key = 27; break;
         case 12: key = 24; break;
         case 13: key = 33; break;
         case 14: key = 54; break;
         case 15: key = 21; break;
         case 16: key = 17; break;
         case 17: key = 53; break;
         case 18: key = 25; break;
         case 19: key = 19; break;
         case 20: key = 8; break;
         case 21: key = 48; break;
         case 22: key = 60; break;
         case 23: key = 14; break;
         case 24: key = 31; break;
         case 25: key = 9; break;
         case 26: key = 12; break;
         case 27: key = 0; break;
         case 28: key = 35; break;
         case 29: key = 56; break;
         case 30: key = 22; break;
         case 31: key = 45; break;
         case 32: key = 50; break;
         case 33: key = 52; break;
         case 34: key = 13; break;
         case 35: key = 37; break;
         case 36: key = 15; break;
         case 37: key = 4; break;
         case 38: key = 16; break;
         case 39: key = 42; break;
         case 40: key = 47; break;
         case 41: key = 61; break;
         case 42: key = 32; break;
         case 43: key = 30; break;
         case 44: key = 59; break;
         case 45: key = 55; break;
         case 46: key = 1; break;
         case 47: key = 11; break;
         case 48: key = 58; break;
         case 49: key = 5; break;
         case 50: key = 44; break;
         case 51: key = 36; break;
         case 52: key = 10; break;
         case 53: key = 62; break;
         case 54: key = 18; break;
         case 55: key = 38; break;
         case 56: key = 6; break;
         case 57: key = 63; break;
         case 58: key = 40; break;
         case 59: key = 49; break;
         case 60: key = 39; break;
         case 61: key = 43; break;
         case 62: key = 34; break;
         default: key = 7; break;
      }
      int[] keyParts = new int[6];
      for (int i = 0; i < keyParts.length; i++) {
         int b = (int) (encodedIndex >>> 7 * (5 - i) & 127L);
         b -= key;
         if (b < 0) b += 128;
         keyParts[i] = b;
      }
      char[] chars = ((String) cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int k = keyParts[i % keyParts.length];
         if (k == 0) break;
         chars[i] ^= k;
      }
      resolvedNames[index] = new String(chars);
      return index;
   }
   private static void initCache() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
   }
    static {
        initCache();
    }

    private static Class resolveClass(long packedIndex) {
      Object cached = null;
      int index = decodeIndex(packedIndex);
      Object cachedObj = resolvedCache[index];
      try {
         if (cachedObj instanceof String) {
            Class cls = Class.forName(resolvedNames[index]);
            resolvedCache[index] = cls;
            return cls;
         }
      } catch (Exception e) {
        throw new RuntimeException(e.toString());
      }
      return (Class)cachedObj;
   }

    private static Field findDeclaredField(Class cls, String name, Class retType) {
      Field[] field_list = cls.getDeclaredFields();
      for (int i = 0; i < field_list.length; i++) {
         if (field_list[i].getName().equals(name) && field_list[i].getType() == retType) {
            return field_list[i];
         }
      }
      return null;
   }

   private static Field findField(Class cls, String name, Class retType) {
      {
         Field f = findDeclaredField(cls, name, retType);
      if (f != null) {
         return f;
      }
      }
      Class[] iface_list = cls.getInterfaces();
      if (iface_list != null) {
         for (int j = 0; j < iface_list.length; j++) {
            {
               Field f = findField(iface_list[j], name, retType);
            if (f != null) {
               return f;
            }
            }
         }
      }

      return null;
   }

   private static Field resolveField(long packedIndex) {
      int index = decodeIndex(packedIndex);
      Object cachedObj = resolvedCache[index];
      if (!(cachedObj instanceof String)) {
         return (Field)cachedObj;
      } else {
         String str = resolvedNames[index];
         int k0 = str.indexOf(8), k1 = str.indexOf(8, k0 + 1);
         Class cls = resolveClass(Long.parseLong(str.substring(0, k0), 36));
         String name = str.substring(k0 + 1, k1);
      Class retType = resolveClass(Long.parseLong(str.substring(k1 + 1), 36));

         for(Class c = cls; true; ) {
            Field f = findDeclaredField(c, name, retType);
         if (f != null) {
               resolvedCache[index] = (Object)f;
               return f;
         }

         Class[] iface_list = c.getInterfaces();
         if (iface_list != null) {
            for(int j = 0; j < iface_list.length; ++j) {
                  Field f0 = findField(iface_list[j], name, retType);
               if (f0 != null) {
                  resolvedCache[index] = (Object)f0;
                  return f0;
               }
            }
         }

            if (c.getName().equals("java.lang.Object")) {
               throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(name).toString());
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(213753149959785L);
         }
      }
      }
   }

    private static Method findDeclaredMethod(Class cls, String name, Class retType, int n, Class[] paramTypes) {
      Method[] method_list = cls.getDeclaredMethods();
      for (int i = 0; i < method_list.length; i++) {
         if (method_list[i].getName().equals(name) && method_list[i].getReturnType() == retType) {
            Class[] mParamTypes = method_list[i].getParameterTypes();
            if (mParamTypes.length == n) {
               boolean match = true;
               for (int j = 0; j < n; j++) {
                  if (mParamTypes[j] != paramTypes[j]) {
                     match = false;
                     break;
                  }
               }
               if (match) {
                  return method_list[i];
               }
            }
         }
      }
      return null;
   }

   private static Method findMethod(Class cls, String name, Class retType, int n, Class[] paramTypes) {
      {
         Method m = findDeclaredMethod(cls, name, retType, n, paramTypes);
      if (m != null) {
         return m;
      }
      }
      Class[] iface_list = cls.getInterfaces();
      if (iface_list != null) {
         for (int j = 0; j < iface_list.length; j++) {
            {
               Method m = findMethod(iface_list[j], name, retType, n, paramTypes);
            if (m != null) {
               return m;
            }
            }
         }
      }

      return null;
   }

   private static Method resolveMethod(long methodIndex) {
      int index = decodeIndex(methodIndex);
      Object cachedObj = resolvedCache[index];
      if (!(cachedObj instanceof String)) {
         return (Method)cachedObj;
      } else {
         String str = resolvedNames[index];
         int k0 = str.indexOf(8);
         int k1 = str.indexOf(8, k0 + 1);
         Class cls = resolveClass(Long.parseLong(str.substring(0, k0), 36));
         String name = str.substring(k0 + 1, k1);
         // Count the type entries after the name; the last one is the return type
         int typeCount = -1;
         int k = k1;
         do {
            typeCount++;
            k++;
         } while ((k = str.indexOf(8, k)) > -1);

      int n = typeCount - 1;
         Class[] paramTypes = new Class[n];
         Class retType = null;

         for(int j = 0; j < typeCount; ++j) {
            int k2 = str.indexOf(8, k1 + 1);
         Class c = resolveClass(Long.parseLong(str.substring(k1 + 1, k2), 36));
         if (j < n) {
            paramTypes[j] = c;
         } else {
            retType = c;
         }

         k1 = k2;
      }

         for(Class c = cls; true; ) {
         Method m = findDeclaredMethod(c, name, retType, n, paramTypes);
         if (m != null) {
            resolvedCache[index] = m;
            return m;
         }

         if (c.getName().equals("java.lang.Object")) {
            break;
         }

         if ((c = c.getSuperclass()) == null) {
            c = resolveClass(213753149959785L);
            continue;
         }
      }

         for(Class owner = cls; true; ) {
               Class[] iface_list = owner.getInterfaces();
            if (iface_list != null) {
               for(int j2 = 0; j2 < iface_list.length; ++j2) {
                     Method m0 = findMethod(iface_list[j2], name, retType, n, paramTypes);
                  if (m0 != null) {
                     resolvedCache[index] = m0;
                     return m0;
                  }
               }
            }

            if (owner.getName().equals("java.lang.Object")) {
               break;
            }

            if ((owner = owner.getSuperclass()) == null) {
                  owner = resolveClass(213753149959785L);
            }
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');

      for(int j2 = 0; j2 < n; ++j2) {
         sb.append(paramTypes[j2].getName());
         if (j2 + 1 < n) {
            sb.append(", ");
         }
      }

      sb.append(')');
         throw new RuntimeException(sb.toString());
      }
   }

   private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callType, MethodType type, long methodIndex) {
      char opt = callType.charAt(0);
      Method targetM = null;
      Field targetF = null;
      MethodHandle realHandle = null;

      Class clazz;
      String targetName;
         try {
            if (opt != 207 && opt != 220 && opt != 66 && opt != 235) {
               targetM = resolveMethod(methodIndex);
               clazz = targetM.getDeclaringClass();
               targetName = targetM.getName();
               MethodType mt0 = MethodType.methodType(targetM.getReturnType(), targetM.getParameterTypes());
               if (opt == 81) {
                  realHandle = lookup.findVirtual(clazz, targetName, mt0);
               } else if (opt == 244) {
                  realHandle = lookup.findStatic(clazz, targetName, mt0);
               } else {
                  realHandle = lookup.findSpecial(clazz, targetName, mt0, lookup.lookupClass());
               }
            } else {
               fieldLookup: {
                  targetF = resolveField(methodIndex);
                  clazz = targetF.getDeclaringClass();
                  targetName = targetF.getName();
                  Class fieldType = targetF.getType();
                  if (opt == 207) {
                     realHandle = lookup.findGetter(clazz, targetName, fieldType);
                     break fieldLookup;
                  }

                  if (opt == 220) {
                     realHandle = lookup.findSetter(clazz, targetName, fieldType);
                     break fieldLookup;
                  }

                  if (opt == 66) {
                     realHandle = lookup.findStaticGetter(clazz, targetName, fieldType);
                     break fieldLookup;
                  }

                  realHandle = lookup.findStaticSetter(clazz, targetName, fieldType);
               }
            }

            realHandle = MethodHandles.dropArguments(realHandle, type.parameterCount() - 1, long.class);
            return realHandle;
         } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + " : " + (targetF != null ? targetF.toString() : (targetM != null ? targetM.toString() : " null ")) + " : " + e.toString());
         }
   }

   private static CallSite createCallSite(MethodHandles.Lookup lookup, String callType, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle invoker = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, callType, type), type);
         site.setTarget(invoker);
         return site;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder("");
         sb.append(" : ").append(callType).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String callType, MethodType type, Object[] args) {
      try {
         MethodHandle target = makeHandle(lookup, site, callType, type, ((Long)args[args.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
      throw (T) exception;
   }

   private static String linkString(int bsmIndex, long encodedValue) {
      CallLinkage site = CallLinkage.cells.get(0);
      if (site == null) {
         LinkageError error = null;
         Object created = null;
         try {
            created = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
         } catch (LinkageError e) {
            error = e;
         }
         site = CallLinkage.keep(0, created, error);
      }
      try {
         return (String) ((CallSite) site.get()).getTarget().invokeExact(bsmIndex, encodedValue);
      } catch (Throwable e) {
         throw CallLinkage.pass(e);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallLinkage bsm = CallLinkage.cells.get(1);
      if (bsm == null) {
         LinkageError error = null;
         Object created = null;
         try {
            created = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
         } catch (ReflectiveOperationException e) {
            error = CallLinkage.failure(e);
         } catch (LinkageError e) {
            error = e;
         }
         bsm = CallLinkage.keep(1, created, error);
      }
      return (MethodHandle) bsm.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, types);
   }

   private static MethodType stringIntLongType() {
      Class<?>[] types = {int.class, long.class};
      return MethodType.methodType(String.class, types);
   }

   private static String linkString2(int bsmIndex, long encodedValue) {
      CallLinkage site = CallLinkage.cells.get(2);
      if (site == null) {
         LinkageError error = null;
         Object created = null;
         try {
            created = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
         } catch (LinkageError e) {
            error = e;
         }
         site = CallLinkage.keep(2, created, error);
      }
      try {
         return (String) ((CallSite) site.get()).getTarget().invokeExact(bsmIndex, encodedValue);
      } catch (Throwable e) {
         throw CallLinkage.pass(e);
      }
   }

   private static MethodHandle invokeHandle() {
      CallLinkage site = CallLinkage.cells.get(3);
      if (site == null) {
        LinkageError error = null;
        Object created = null;
        try {
          created = MethodHandles.lookup().findStatic(PacketDelay.class, "", invokeType());
        } catch (ReflectiveOperationException e) {
          error = CallLinkage.failure(e);
        } catch (LinkageError e) {
          error = e;
        }
        site = CallLinkage.keep(3, created, error);
      }
      return (MethodHandle) site.get();
    }

   private static MethodType invokeType() {
      Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, types);
   }

    private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(index);
      }

      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... parameters) {
         try {
            Object site = bootstrap.invokeWithArguments(parameters);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(parameters[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... parameters) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            IncompatibleClassChangeError wrapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               wrapped = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               wrapped = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               wrapped = new NoSuchFieldError(e.getMessage());
            }

            wrapped.initCause(e.getCause() == null ? e : e.getCause());
            return wrapped;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }
}
