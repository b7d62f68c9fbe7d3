package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CountdownOverlay extends BaseHandler {

   private SettingsController settings;
   private int ticks = 0;

   public CountdownOverlay(DelegatingAction dispatcher) {
      super(dispatcher);
      this.settings = App.instance.getRegistry().getModule(SettingsController.class);
   }

   private void drawCountdown() {
      SettingsController settingsController = App.instance.getRegistry().getModule(SettingsController.class);
      if (!settingsController.showOverlay.getValue()) {
         return;
      }

      Color textColor = new Color(0x00DBB4);
      // fade out over the last 100 ticks, never fully transparent
      if (this.ticks > 200) {
         int alpha = (int) (((300 - this.ticks) / 100.0) * 255);
         if (alpha <= 10) alpha = 10;
         textColor = new Color(textColor.getRed(), textColor.getGreen(), textColor.getBlue(), alpha);
      }
      GameClient.getFontRenderer().drawString(decodeFirst(236, 286872207513557L) + settingsController.getName() + decodeSecond(237, 286872207513557L), 2, 65, textColor);
   }

   @Override
   public void onEvent(Object event) {
      ObjectValueHolder cache = new ObjectValueHolder(event);
      if (cache.isEmpty() || !cache.isSameValue()) {
         if (cache.isEmpty()) {
            cache.setFlag(true);
         }
         return;
      }

      if (App.instance.isDebugMode() && this.ticks < 300) {
         this.drawCountdown();
         this.ticks++;
      }

      this.settings.refresh();
      for (Module3 module : App.instance.getRegistry().getModules()) {
         module.tick();
      }

      if (this.ticks >= 300) {
         this.getDelegate().dispatch(new GuiOpenEvent(this.getDelegate()));
      }
   }

   private final static Object[] objectCache = new Object[5];
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46L);
      String decoded = nameCache[index];

      if (decoded != null) return index;

      Object cached = objectCache[index];
      if (cached instanceof String) {
         decoded = (String)cached;
      } else {
         return index;
      }

      char[] c = decoded.toCharArray();

      int[] mask = new int[6];
      int x;
      switch ((int)(key >>> 42 & 0x3FL)) {
      case 0:
         x = 13;
         break;
      case 1:
         x = 61;
         break;
      case 2:
         x = 31;
         break;
      case 3:
         x = 45;
         break;
      case 4:
         x = 60;
         break;
      case 5:
         x = 34;
         break;
      case 6:
         x = 12;
         break;
      case 7:
         x = 4;
         break;
      case 8:
         x = 51;
         break;
      case 9:
         x = 38;
         break;
      case 10:
         x = 39;
         break;
      case 11:
         x = 46;
         break;
      case 12:
         x = 41;
         break;
      case 13:
         x = 3;
         break;
      case 14:
         x = 29;
         break;
      case 15:
         x = 58;
         break;
      case 16:
         x = 15;
         break;
      case 17:
         x = 2;
         break;
      case 18:
         x = 19;
         break;
      case 19:
         x = 63;
         break;
      case 20:
         x = 49;
         break;
      case 21:
         x = 36;
         break;
      case 22:
         x = 32;
         break;
      case 23:
         x = 0;
         break;
      case 24:
         x = 56;
         break;
      case 25:
         x = 43;
         break;
      case 26:
         x = 23;
         break;
      case 27:
         x = 16;
         break;
      case 28:
         x = 10;
         break;
      case 29:
         x = 25;
         break;
      case 30:
         x = 48;
         break;
      case 31:
         x = 53;
         break;
      case 32:
         x = 33;
         break;
      case 33:
         x = 8;
         break;
      case 34:
         x = 18;
         break;
      case 35:
         x = 47;
         break;
      case 36:
         x = 21;
         break;
      case 37:
         x = 59;
         break;
      case 38:
         x = 54;
         break;
      case 39:
         x = 42;
         break;
      case 40:
         x = 1;
         break;
      case 41:
         x = 62;
         break;
      case 42:
         x = 7;
         break;
      case 43:
         x = 20;
         break;
      case 44:
         x = 24;
         break;
      case 45:
         x = 14;
         break;
      case 46:
         x = 44;
         break;
      case 47:
         x = 40;
         break;
      case 48:
         x = 27;
         break;
      case 49:
         x = 17;
         break;
      case 50:
         x = 50;
         break;
      case 51:
         x = 37;
         break;
      case 52:
         x = 28;
         break;
      case 53:
         x = 11;
         break;
      case 54:
         x = 30;
         break;
      case 55:
         x = 52;
         break;
      case 56:
         x = 57;
         break;
      case 57:
         x = 26;
         break;
      case 58:
         x = 35;
         break;
      case 59:
         x = 5;
         break;
      case 60:
         x = 9;
         break;
      case 61:
         x = 55;
         break;
      case 62:
         x = 6;
         break;
      default:
         x = 22;
         break;
      }

      for (int i = 0; i < 6; i++) {
         mask[i] = (int)(key >>> 7 * (5 - i) & 0x7FL) - x;
         if (mask[i] < 0) mask[i] = 128 + mask[i];
      }

      for (int i = 0; i < c.length; i++) {
         int m = mask[i % mask.length];
         if (m == 0) break;
         c[i] ^= m;
      }

      nameCache[index] = new String(c);
      return index;
   }

   private final static String[] nameCache = new String[5];
   static {
      initTables();
   }

   private static void initTables() {
      objectCache[0] = "";

      objectCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      objectCache[2] = "";

      objectCache[3] = "";

      objectCache[4] = "";
   }

   private static Class loadClass(long key) {
      int index = decodeIndex(key);
      Object o = objectCache[index];
      try {
         if (o instanceof String) {
            Class c = Class.forName(nameCache[index]);
            objectCache[index] = c;
            return c;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class) o;
   }

   private static Field findField(Class c, String name, Class type) {
      Field[] fields = c.getDeclaredFields();
      for (Field field : fields) {
         if (field.getName().equals(name)
               && field.getType() == type)
               return field;
      }
      return null;
   }

   private static Field findFieldInHierarchy(Class c, String name, Class type) {
      Field f = findField(c, name, type);
      if (f != null) return f;
      Class[] interfaces = c.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            f = findFieldInHierarchy(interfaces[i], name, type);
            if (f != null) return f;
         }
      }
      return null;
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object o = objectCache[index];
      if (o instanceof String) {
         String spec = nameCache[index];
         int pos = spec.indexOf('\b');
         Class owner = loadClass(Long.parseLong(spec.substring(0, pos), 36));
         pos++;
         int pos2 = spec.indexOf('\b', pos);
         String name = spec.substring(pos, pos2);

         pos = pos2 + 1;
         Class type = loadClass(Long.parseLong(spec.substring(pos), 36));
         Class c = owner;
         Field f = null;
         for (;;) {
            f = findField(c, name, type);
            if (f != null) break;
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                 f = findFieldInHierarchy(interfaces[i], name, type);
                  if (f != null) break;
               }
            }
            if (f != null) break;
            if (c.getName().equals("java.lang.Object")) break;
            c = c.getSuperclass();
            if (c == null) c = loadClass(259945079776222L);
         }

         if (f == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(owner.getName())
                  .append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
         }

         objectCache[index] = f;
         return f;
      }
      return (Field) o;
   }

   private static Method findMethod(Class c, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = c.getDeclaredMethods();
      for (Method method : methods) {
         if (!method.getName().equals(name)
               || method.getReturnType() != returnType) {
            continue;
         }
         Class[] parameterTypes = method.getParameterTypes();
         if (parameterTypes.length != paramCount) continue;
         boolean match = true;
         for (int i = 0; i < paramCount; i++) {
            if (parameterTypes[i] != paramTypes[i]) {
               match = false;
               break;
            }
         }
         if (match) return method;
      }
      return null;
   }
   private static Method findMethodInHierarchy(Class c, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method m = findMethod(c, name, returnType, paramCount, paramTypes);
      if (m != null) return m;
      Class[] interfaces = c.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            m = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
            if (m != null) return m;
         }
      }
      return null;
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object o = objectCache[index];
      if (o instanceof String) {
         String spec = nameCache[index];
         int pos = spec.indexOf('\b');
         Class owner = loadClass(Long.parseLong(spec.substring(0, pos), 36));
         pos++;
         int pos2 = spec.indexOf('\b', pos);
         String name = spec.substring(pos, pos2);

         int midpos = pos2;
         int midcnt = -1;
         do {
            midcnt++;
            midpos++;
         } while ((midpos = spec.indexOf('\b', midpos)) > -1);

         // the last entry is the return type, the rest are parameter types
         Class[] midarr = new Class[midcnt - 1];
         Class restype = null;
         pos = pos2 + 1;
         for (int i = 0; i < midcnt; i++) {
            pos2 = spec.indexOf('\b', pos);
            restype = loadClass(Long.parseLong(spec.substring(pos, pos2), 36));
            if (i < midcnt - 1) midarr[i] = restype;
            pos = pos2 + 1;
         }
         Class c = owner;
         Method m = null;
         for (;;) {
            m = findMethod(c, name, restype, midcnt - 1, midarr);
            if (m != null) {
               objectCache[index] = m;
               return m;
            }
            if (c.getName().equals("java.lang.Object")) break;
            c = c.getSuperclass();
            if (c == null) {
               c = loadClass(259945079776222L);
               continue;
            }
         }
         c = owner;
         for (;;) {
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  m = findMethodInHierarchy(interfaces[i], name, restype, midcnt - 1, midarr);
                  if (m != null) {
                     objectCache[index] = m;
                     return m;
                  }
               }
            }
            if (c.getName().equals("java.lang.Object")) break;
            c = c.getSuperclass();
            if (c == null) c = loadClass(259945079776222L);
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException").append(" in ").append(owner.getName())
            .append(' ').append(restype.getName()).append(' ').append(name).append('(');
         for (int i = 0; i < midcnt - 1; i++) {
            sb.append(midarr[i].getName());
            if (i + 1 < midcnt - 1) sb.append(", ");
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
      return (Method) o;
   }

   private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field f = null;
      Method m = null;
      MethodHandle mh = null;

      try {
         if (kind != 'Z' && kind != '\u00d2' && kind != '\u00f6' && kind != 'y') {
            m = resolveMethod(key);
            Class owner = m.getDeclaringClass();
            String name = m.getName();
            MethodType invType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (kind == 'n') {
               mh = lookup.findVirtual(owner, name, invType);
            } else if (kind == 'X') {
               mh = lookup.findStatic(owner, name, invType);
            } else {
               mh = lookup.findSpecial(owner, name, invType, lookup.lookupClass());
            }
         } else {
            f = resolveField(key);
            Class owner = f.getDeclaringClass();
            String name = f.getName();
            Class fType = f.getType();
            if (kind == 'Z') {
               mh = lookup.findGetter(owner, name, fType);
            } else if (kind == '\u00d2') {
               mh = lookup.findSetter(owner, name, fType);
            } else if (kind == '\u00f6') {
               mh = lookup.findStaticGetter(owner, name, fType);
            } else {
               mh = lookup.findStaticSetter(owner, name, fType);
            }
         }
         return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ")
            .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
      Throwable t;

      MutableCallSite m = site;
      try {
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle mh = makeHandle(lookup, m, descriptor, type, key);
         m.setTarget(MethodHandles.explicitCastArguments(mh, type));
         return mh.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable tw) {
         t = tw;
      }
      throw rethrowUnchecked(t);
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite m = new MutableCallSite(type);
      try {
         MethodHandle bsm = bootstrapInvokeHandle();

         MethodHandle invoker = bsm.asCollector(Object[].class, type.parameterCount());
         MethodHandle initTarget = MethodHandles.insertArguments(invoker, 0, lookup, m, descriptor, type);
         m.setTarget(MethodHandles.explicitCastArguments(initTarget, type));
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
      }

      return m;
   }

   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(4);

      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int i, Object value, LinkageError error) {
         cells.compareAndSet(i, null, new LinkageCell(value, error));
         return cells.get(i);
      }

      Object get() {
         if (error != null) throw error;
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
         if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
         if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }

   private static final String decodeFirst(int n, long x) {
      LinkageCell cache = LinkageCell.cells.get(0);
      if (cache == null) {
         try {
            cache = LinkageCell.keep(0, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError linkage) {
            cache = LinkageCell.keep(0, null, linkage);
         }
      }
      try { return (String)((CallSite)cache.get()).getTarget().invokeExact(n, x); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); }
   }

   private static final String decodeSecond(int n, long x) {
      LinkageCell cache = LinkageCell.cells.get(2);
      if (cache == null) {
         try {
            cache = LinkageCell.keep(2, LinkageCell.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError linkage) {
            cache = LinkageCell.keep(2, null, linkage);
         }
      }
      try { return (String)((CallSite)cache.get()).getTarget().invokeExact(n, x); } catch (Throwable thrown) { throw LinkageCell.pass(thrown); }
   }

   private static final MethodHandle bootstrapSiteHandle() {
      LinkageCell cache = LinkageCell.cells.get(1);
      if (cache == null) {
         try {
            cache = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapSiteType()), null);
         } catch (ReflectiveOperationException failure) {
            cache = LinkageCell.keep(1, null, LinkageCell.failure(failure));
         } catch (LinkageError linkage) {
            cache = LinkageCell.keep(1, null, linkage);
         }
      }
      return (MethodHandle)cache.get();
   }

   private static final MethodHandle bootstrapInvokeHandle() {
      LinkageCell cache = LinkageCell.cells.get(3);
      if (cache == null) {
         try {
            cache = LinkageCell.keep(3, MethodHandles.lookup().findStatic(CountdownOverlay.class, "", bootstrapInvokeType()), null);
         } catch (ReflectiveOperationException failure) {
            cache = LinkageCell.keep(3, null, LinkageCell.failure(failure));
         } catch (LinkageError linkage) {
            cache = LinkageCell.keep(3, null, linkage);
         }
      }
      return (MethodHandle)cache.get();
   }

   private static final MethodType bootstrapSiteType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static final MethodType decodeSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static final MethodType bootstrapInvokeType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }
}
