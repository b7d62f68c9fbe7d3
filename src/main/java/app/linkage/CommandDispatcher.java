/*
 * Handles a button change by checking the button's text against a registry and then either
 * clearing it or resetting the owner's timer and filling its text field with a string returned by
 * a lazily linked call site. Most of the class resolves long keys: decodeString selects a slot in
 * objectCache, XORs its text into stringCache, and the resolve methods turn that text into a
 * Class, Field or Method, caching the result in place. buildMethodHandle turns a resolved member
 * into a method handle that can relink a MutableCallSite. LinkageCell keeps each lazily created
 * call site or handle, or the error from creating it, in one of three atomic slots.
 */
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

/**
 * Listens for changes on one button; the constructor stores the screen, button and registry that
 * onChange works with.
 */
class CommandDispatcher implements ChangeListener
{
   // Lazily linked call sites and method handles, one cell per slot.
   static private final class LinkageCell {
      /**
       * Slot 0 holds the decode call site, slot 1 the Strings bootstrap handle and slot 2 the
       * handle used by bootstrapCallSite; a null slot means not yet linked.
       */
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets the first stored cell win: if another thread filled the slot first, the
       * new cell is discarded and the winner is returned, so every caller sees the same value or
       * error.
       */
      static LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored linkage error on every call, so a failed link keeps failing the same
       * way instead of being retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Runs a bootstrap method, where arguments[2] is the expected MethodType, and accepts only a
       * CallSite whose target has exactly that type. Errors pass through unchanged; any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return site;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object value = bootstrap.invokeWithArguments(arguments);
            return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
       * is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException become the
       * matching Error; anything else becomes IncompatibleClassChangeError. The original cause, or
       * the exception itself, is attached.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError result = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            result = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(e.getMessage());
         }
         result.initCause(e.getCause() == null ? e : e.getCause());
         return result;
      }

      /**
       * The unchecked cast to T lets any throwable, checked or not, leave without a throws clause;
       * the RuntimeException return type only lets callers write throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * The screen, button and registry given to the constructor; onChange reads and writes all
    * three.
    */
   final ConfigScreen owner;
   final Button context;
   final Registry state;

   CommandDispatcher(ConfigScreen owner, final Button target, final Registry reg)
   {
      this.owner = owner;
      context = target;
      state = reg;
   }

   @Override
   public void onChange(int mouseX, int mouseY, int button)
   {
      // Text found in neither registry collection is cleared from the button and recorded in the
      // secondary entries with -1.
      String input = context.getText();
      boolean hasIds = state.getPrimaryEntries().contains(input);
      // The secondary entries are checked only when the primary entries lack the text.
      hasIds = hasIds ? hasIds : state.getSecondaryEntries().contains(input);
      if (!hasIds)
      {
         context.setText("");
         state.getSecondaryEntries().put(input, -1);
      }
      else
      {
              // Known text resets the owner's timer and replaces the owner's text field contents
              // with the string the decode call site returns for the fixed arguments.
              ConfigScreen.getTimer(owner).reset();
         ConfigScreen.getTextField(owner).setText(invokeDecodeSite(965, 308968591917603L));

      }
   }

   /**
    * Parallel tables indexed by the same slot. objectCache starts with a String in each slot
    * except slot 1, which holds int.class, and is overwritten with the resolved Class, Field or
    * Method. stringCache holds the decoded text once decodeString has run.
    */
   static private final Object[] objectCache;
   static private final String[] stringCache;

   // Decodes the table entry selected by the key once and caches it in stringCache.
   static private int decodeString(long p)
   {
      int c, r;
      char[] carr;
      String s;
      // The top 18 bits of the key give the slot index. A slot already decoded, or one whose
      // object is no longer a String, returns at once.
      r = (int)(p >>> 46);
      if (stringCache[r] != null)
         return r;
      Object obj = objectCache[r];
      if (obj instanceof String)
         s = (String)obj;
      else
         return r;
      // Bits 42 to 47 pick a shift c from a fixed 64-entry mapping.
      switch ((int)((p >>> 42) & 63L))
      {
         case 0:
            c = 51;
            break;
         case 1:
            c = 8;
            break;
         case 2:
            c = 22;
            break;
         case 3:
            c = 10;
            break;
         case 4:
            c = 35;
            break;
         case 5:
            c = 50;
            break;
         case 6:
            c = 58;
            break;
         case 7:
            c = 52;
            break;
         case 8:
            c = 63;
            break;
         case 9:
            c = 26;
            break;
         case 10:
            c = 13;
            break;
         case 11:
            c = 7;
            break;
         case 12:
            c = 28;
            break;
         case 13:
            c = 0;
            break;
         case 14:
            c = 59;
            break;
         case 15:
            c = 40;
            break;
         case 16:
            c = 19;
            break;
         case 17:
            c = 60;
            break;
         case 18:
            c = 6;
            break;
         case 19:
            c = 44;
            break;
         case 20:
            c = 41;
            break;
         case 21:
            c = 37;
            break;
         case 22:
            c = 34;
            break;
         case 23:
            c = 39;
            break;
         case 24:
            c = 18;
            break;
         case 25:
            c = 29;
            break;
         case 26:
            c = 48;
            break;
         case 27:
            c = 14;
            break;
         case 28:
            c = 31;
            break;
         case 29:
            c = 47;
            break;
         case 30:
            c = 38;
            break;
         case 31:
            c = 61;
            break;
         case 32:
            c = 17;
            break;
         case 33:
            c = 23;
            break;
         case 34:
            c = 11;
            break;
         case 35:
            c = 33;
            break;
         case 36:
            c = 32;
            break;
         case 37:
            c = 62;
            break;
         case 38:
            c = 2;
            break;
         case 39:
            c = 56;
            break;
         case 40:
            c = 24;
            break;
         case 41:
            c = 20;
            break;
         case 42:
            c = 15;
            break;
         case 43:
            c = 21;
            break;
         case 44:
            c = 4;
            break;
         case 45:
            c = 16;
            break;
         case 46:
            c = 30;
            break;
         case 47:
            c = 12;
            break;
         case 48:
            c = 3;
            break;
         case 49:
            c = 46;
            break;
         case 50:
            c = 54;
            break;
         case 51:
            c = 53;
            break;
         case 52:
            c = 45;
            break;
         case 53:
            c = 25;
            break;
         case 54:
            c = 57;
            break;
         case 55:
            c = 5;
            break;
         case 56:
            c = 43;
            break;
         case 57:
            c = 55;
            break;
         case 58:
            c = 27;
            break;
         case 59:
            c = 49;
            break;
         case 60:
            c = 42;
            break;
         case 61:
            c = 9;
            break;
         case 62:
            c = 1;
            break;
         default:
            c = 36;
            break;
      }
      int n,i;
      int[] k = new int[6];
      // Bits 0 to 41 form six 7-bit groups, most significant first. Each group minus c, wrapped
      // into 0..127, becomes one key value; for example, a group of 5 with c of 8 gives -3, which
      // wraps to 125.
      for (i = 0; i < 6; i++)
      {
         n = (int)((p >>> (7 * (5 - i))) & 127L) - c;
         if (n < 0)
            n += 128;
         k[i] = n;
      }
      carr = s.toCharArray();
      // Characters are XORed with the key values in turn, repeating every six; a zero key value
      // ends decoding there and leaves the rest of the text unchanged.
      for (i = 0; i < carr.length; i++)
      {
         n = k[i % k.length];
         if (n == 0)
            break;
         carr[i] = (char)(carr[i] ^ n);
      }
      stringCache[r] = new String(carr);
      return r;
   }

   /**
    * Both tables must exist and be filled before any key is resolved, so the static initializer
    * creates them with five slots each and fills them.
    */
   static
   {
      objectCache = new Object[5];
      stringCache = new String[5];

      initTables();
   }

   static private void initTables()
   {
      Object[] o;
      String[] s;

      o = objectCache;
   o[0] = "";
   // Slot 1 is already a Class with its text preset, so resolveClass returns int.class for it
   // without loading anything.
   o[1] = int.class;
      o[2] = "";
   o[3] = "";
   o[4] = "";

      s = stringCache;
   s[1] = "java/lang/Integer";
   }


   /**
    * On first use, loads the class named by the decoded slot text with Class.forName and caches
    * the Class in objectCache. Any loading failure becomes a RuntimeException carrying only the
    * exception's text.
    */
   static private Class resolveClass(long p)
   {
      int stringIdx = decodeString(p);
      Object obj = objectCache[stringIdx];
      Class cl;
      try
      {
         if (obj instanceof String)
         {
            cl = Class.forName(stringCache[stringIdx]);
            objectCache[stringIdx] = cl;
            return cl;
         }
      }
      catch (Exception e)
      {
         throw new RuntimeException(e.toString());
      }
      cl = (Class)obj;
      return cl;
   }

   /**
    * Matches only fields declared directly on owner, with the exact name and exactly the given
    * type; subtypes do not match. Returns null when none does.
    */
   static private Field findField(Class owner, String name, Class type)
   {
      Field[] f = owner.getDeclaredFields();
      for (Field fi : f)
      {
         if (fi.getName().equals(name) && (fi.getType() == type))
         {
            return fi;
         }
      }
      return null;
   }

   /**
    * Searches owner, then each of its superinterfaces depth first, and returns the first match in
    * that order or null.
    */
   static private Field findFieldInHierarchy(Class owner, String name, Class type)
   {
      Class[] interfaces;
      int i;
      Field result;
      result = findField(owner, name, type);
      if (result != null)
         return result;
      interfaces = owner.getInterfaces();
      if (interfaces != null)
      {
         for (i = 0; i < interfaces.length; ++i)
         {
            result = findFieldInHierarchy(interfaces[i], name, type);
            if (result != null)
               break;
         }
         if (result != null)
            return result;
      }
      return null;
   }

   // Entry format: owner class key, field name and field type key, separated by '\b'.
   static private Field resolveField(long p)
   {
      int stringIdx = decodeString(p);
      Object fi = objectCache[stringIdx];
      if (fi instanceof String)
      {
         Class owner;
         Class type;
         int pos, strPos;
         String fieldName;
         String s = stringCache[stringIdx];
         strPos = 0;
         pos = s.indexOf('\b');
         // Each key is written in base 36, since '$' has char value 36, and is resolved to a class
         // through its own slot.
         owner = resolveClass(Long.parseLong(s.substring(strPos, pos), '$'));
         strPos = pos + 1;
         pos = s.indexOf('\b', strPos);
         fieldName = s.substring(strPos, pos);
         strPos = pos + 1;
         type = resolveClass(Long.parseLong(s.substring(strPos), '$'));
         Class cl = owner;
         // Walks from the owner up the superclass chain, checking each class's own fields before
         // its interfaces, and stops after java.lang.Object. When getSuperclass returns null, as
         // for an interface, the walk continues from the class resolved from a fixed key.
         while (true)
         {
            Field f = findField(cl, fieldName, type);
            if (f != null)
            {
               objectCache[stringIdx] = f;
               return f;
            }
            Class[] inter = cl.getInterfaces();
            if (inter != null)
            {
               for (int i = 0; i < inter.length; ++i)
               {
                  f = findFieldInHierarchy(inter[i], fieldName, type);
                  if (f != null)
                  {
                     objectCache[stringIdx] = f;
                     return f;
                  }
               }
            }
            if (cl.getName().equals("java.lang.Object"))
               break;
            cl = cl.getSuperclass();
            if (cl == null)
               cl = resolveClass(238853562632752L);
         }
         // No match anywhere ends in a RuntimeException naming the owner, the type and the field.
         StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ");
         sb.append(owner.getName());
      sb.append(' ');
      sb.append(type.getName());
      sb.append(' ');
         sb.append(fieldName);
         throw new RuntimeException(sb.toString());
      }
      else
         return (Field)fi;
   }

   /**
    * Matches declared methods of owner by exact name, exact return type and exact parameter types
    * in order. The first match in getDeclaredMethods order wins; null means none.
    */
   static private Method findMethod(Class owner, String name, Class ret, int nargs,
         Class[] args)
   {
      Method[] m = owner.getDeclaredMethods();
      for (Method mi : m)
      {
         if (!mi.getName().equals(name) || (mi.getReturnType() != ret))
         {
            continue;
         }
         Class[] atypes = mi.getParameterTypes();
         if (atypes.length != nargs)
         {
            continue;
         }
         boolean match = true;
         for (int i = 0; i < nargs; ++i)
         {
            if (atypes[i] != args[i])
            {
               match = false;
               break;
            }
         }
         if (!match)
         {
            continue;
         }
         return mi;
      }
      return null;
   }

   /**
    * Searches owner, then its superinterfaces depth first, and returns the first matching method
    * or null.
    */
   static private Method findMethodInHierarchy(Class owner, String name, Class ret,
         int nargs, Class[] args)
   {
      Class[] interfaces;
      int i;
      Method result;
      result = findMethod(owner, name, ret, nargs, args);
      if (result != null)
      {
         return result;
      }
      interfaces = owner.getInterfaces();
      if (interfaces != null)
      {
         for (i = 0; i < interfaces.length; ++i)
         {
            result = findMethodInHierarchy(interfaces[i], name, ret, nargs, args);
            if (result != null)
            {
               break;
            }
         }
         if (result != null)
         {
            return result;
         }
      }
      return null;
   }

   // Entry format: owner class key, method name, parameter type keys and return type key,
   // separated by '\b'.
   static private Method resolveMethod(long p)
   {
      int stringIdx = decodeString(p);
      Object mi = objectCache[stringIdx];
      if (mi instanceof String)
      {
         int pos, strPos;
         Class owner;
         Class ret = null;
         int nargs;
         Class[] args;
         String methodName;
         Method m;
         String s = stringCache[stringIdx];
         strPos = 0;
         pos = s.indexOf('\b');
         owner = resolveClass(Long.parseLong(s.substring(strPos, pos), '$'));
         strPos = pos + 1;
         pos = s.indexOf('\b', strPos);
         methodName = s.substring(strPos, pos);
         // Counts the '\b' marks after the method name: for owner\bname\bA\bB\bR\b the loop ends
         // with all = 3, giving parameter types A and B and return type R. Every type key, the
         // last one included, must be followed by '\b', because each is cut off at the next mark.
         int all = -1;
         int npos = pos;
         do
         {
            ++all;
            ++npos;
         } while ((npos = s.indexOf('\b', npos)) > -1);
         nargs = all - 1;
         args = new Class[nargs];
         strPos = pos + 1;
         for (int i = 0; i < all; ++i)
         {
            pos = s.indexOf('\b', strPos);
            // The last key parsed stays in ret as the return type; the earlier ones fill args.
            ret = resolveClass(Long.parseLong(s.substring(strPos, pos), '$'));
            if (i < nargs)
               args[i] = ret;
            strPos = pos + 1;
         }
         Class cl = owner;
         // The first pass checks only methods declared on the owner and its superclasses, so a
         // class method is preferred over an interface method with the same signature.
         while (true)
         {
            m = findMethod(cl, methodName, ret, nargs, args);
            if (m != null)
            {
               objectCache[stringIdx] = m;
               return m;
            }
            if (cl.getName().equals("java.lang.Object"))
               break;
            cl = cl.getSuperclass();
            if (cl == null)
            {
               cl = resolveClass(238853562632752L);
               continue;
            }
         }
         // The second pass walks the same chain again and searches each class's interfaces in
         // order.
         cl = owner;
         while (true)
         {
            Class[] inter = cl.getInterfaces();
            if (inter != null)
            {
               for (int i = 0; i < inter.length; ++i)
               {
                  m = findMethodInHierarchy(inter[i], methodName, ret, nargs, args);
                  if (m != null)
                  {
                     objectCache[stringIdx] = m;
                     return m;
                  }
               }
            }
            if (cl.getName().equals("java.lang.Object"))
               break;
            cl = cl.getSuperclass();
            if (cl == null)
               cl = resolveClass(238853562632752L);
         }
         // No match in either pass ends in a RuntimeException naming owner, return type, method
         // name and parameter types.
         StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ");
         sb.append(owner.getName());
      sb.append(' ');
      sb.append(ret.getName());
      sb.append(' ');
         sb.append(methodName);
      sb.append('(');
         for (int i = 0; i < nargs; ++i)
         {
            sb.append(args[i].getName());
            if (i + 1 < nargs)
            {
            sb.append(", ");
            }
         }
      sb.append(')');
         throw new RuntimeException(sb.toString());
      }
      else
         return (Method)mi;
   }

   // The first character of the name selects the kind of member access.
   static private MethodHandle buildMethodHandle(MethodHandles.Lookup lookup,
         MutableCallSite cs, String name, MethodType type, long param)
   {
      MethodHandle mh;
      Class declClass;
      MethodType typeToLookup;
      Field f = null;
      Method m = null;
      // 'é', 'Z', 'º' and 'Ø' select instance getter, instance setter, static getter and static
      // setter of a field. 'R' selects a virtual method, 'i' a static method, and any other
      // character a special call checked against the lookup's class.
      char operation = name.charAt(0);
      try
      {
         if ((operation == 'é') || (operation == 'Z') || (operation == 'º') || (operation == 'Ø'))
         {
            f = resolveField(param);
            declClass = f.getDeclaringClass();
            name = f.getName();
            Class fieldType = f.getType();
            if (operation == 'é')
            {
               mh = lookup.findGetter(declClass, name, fieldType);
            }
            else if (operation == 'Z')
               mh = lookup.findSetter(declClass, name, fieldType);
            else if (operation == 'º')
               mh = lookup.findStaticGetter(declClass, name, fieldType);
            else
               mh = lookup.findStaticSetter(declClass, name, fieldType);
         }
         else
         {
            m = resolveMethod(param);
            declClass = m.getDeclaringClass();
            name = m.getName();
            typeToLookup = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (operation == 'R')
            {
               mh = lookup.findVirtual(declClass, name, typeToLookup);
            }
            else if (operation == 'i')
            {
               mh = lookup.findStatic(declClass, name, typeToLookup);
            }
            else
        mh = lookup.findSpecial(declClass, name, typeToLookup, lookup.lookupClass());
         }
         // The call site passes the long key as its last argument, so that parameter is added and
         // ignored, letting the handle match the site's type after casting.
         return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
      }
      catch (Exception e)
      {
         // A lookup failure is reported with the member being linked, or null when resolution
         // itself failed.
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName())
           .append(" : ")
           .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
           .append(" : ")
           .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Runs on a site's first call, with every argument in param and the long key last. It relinks
    * the site to the member handle so later calls skip this method, then calls the handle with the
    * same arguments spread back out so the first call still gets its result.
    */
   static private Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite cs,
         String name, MethodType type, Object[] param)
   {
      try
      {
         MethodHandle mh = buildMethodHandle(lookup, cs, name, type,
               ((Long)(param[param.length - 1])).longValue());
         cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
         return mh.asSpreader(Object[].class, param.length).invoke(param);
      }
      catch (Throwable thrown)
      {
         throw rethrow(thrown);
      }
   }

   static private CallSite bootstrapCallSite(MethodHandles.Lookup lookup,
         String constStr, MethodType type)
   {
      // The new site starts with a target that collects all call arguments into one Object[]. It
      // passes them, after the bound lookup, site, name and type, to the handle from
      // callSiteBootstrap.
      MutableCallSite cs = new MutableCallSite(type);
      try
      {
         MethodHandle internalBootstrap = MethodHandles.insertArguments(callSiteBootstrap()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, cs,
               constStr, type);
         cs.setTarget(MethodHandles.explicitCastArguments(internalBootstrap, type));
         return cs;
      }
      catch (Exception e)
      {
         throw new RuntimeException("" + " : " + constStr + " : " + type.toString(),
               e);
      }
   }

   /**
    * Same unchecked rethrow as LinkageCell.pass, so exceptions from a linked member reach the
    * caller unwrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links slot 0 once, using the bootstrap from decodeSiteBootstrap and type (int, long) String;
    * a linkage failure is stored too, so every later call rethrows it. invokeExact requires the
    * arguments to stay statically int and long.
    */
   private static String invokeDecodeSite(int x0, long x1) {
      LinkageCell cell = LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(0, LinkageCell.site(decodeSiteBootstrap(), java.lang.invoke.MethodHandles.lookup(), "", decodeSiteType()), null);
         } catch (LinkageError e) {
            cell = LinkageCell.keep(0, null, e);
         }
      }
      try {
         return (String) ((CallSite) cell.get()).getTarget().invokeExact(x0, x1);
      } catch (Throwable thrown) {
         // Whatever the target throws is rethrown as is, checked exceptions included.
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Looks up the static bootstrap method on Strings once, with the type from bootstrapType, and
    * stores the handle or the mapped error in slot 1.
    */
   private static MethodHandle decodeSiteBootstrap() {
      LinkageCell cell = LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            cell = LinkageCell.keep(1, null, e);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Type (Lookup, String, MethodType) CallSite; LinkageCell.site reads the third argument as the
    * expected site type.
    */
   private static MethodType bootstrapType() {
      Class<?>[] params = new Class<?>[3];
      params[0] = java.lang.invoke.MethodHandles.Lookup.class;
      params[1] = String.class;
      params[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, params);
   }

   private static MethodType decodeSiteType() {
      Class<?>[] params = new Class<?>[2];
      params[0] = int.class;
      params[1] = long.class;
      return MethodType.methodType(String.class, params);
   }

   /**
    * Slot 2 caches a static handle found on this class with callSiteBootstrapType, or the error
    * from finding it.
    */
   private static MethodHandle callSiteBootstrap() {
      LinkageCell cell = LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(CommandDispatcher.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
         } catch (LinkageError e) {
            cell = LinkageCell.keep(2, null, e);
         }
      }
      return (MethodHandle) cell.get();
   }

   /**
    * Matches the parameters bootstrapCallSite binds (lookup, site, name and type), followed by the
    * collected Object[] of call arguments.
    */
   private static MethodType callSiteBootstrapType() {
      Class<?>[] params = new Class<?>[5];
      params[0] = java.lang.invoke.MethodHandles.Lookup.class;
      params[1] = java.lang.invoke.MutableCallSite.class;
      params[2] = String.class;
      params[3] = MethodType.class;
      params[4] = Object[].class;
      return MethodType.methodType(Object.class, params);
   }

}
