/*
 * Binds a handful of members of an outside type by reflection, choosing a different set of setters
 * depending on the major game version, and exposes them through package-level static forwarders.
 * The strings that name those members come from call sites that are linked on first use and kept
 * in per-slot LinkageCell entries. A small static table, cache and names, turns 64-bit keys into
 * classes, fields and methods: decodeIndex picks a slot and turns its encoded text into a readable
 * spec, and loadClass, resolveField and resolveMethod then load and cache the result in that slot.
 * createHandle, bootstrapInvoke and bootstrap build MutableCallSite targets that resolve a member
 * on their first call and then point straight at it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The constructor fills the Invoker fields for the running version and the float accessor; the
 * forwarders below only delegate to them.
 */
public class ReflectiveLinker5 extends MemberBinding {

   /**
    * Bound in every version, so readFloat and writeFloat work whichever branch the constructor
    * took.
    */
   private MemberAccessor floatAccessor;
   /**
    * Set only when the major version is 13, as is setterSiteWide; in other versions these stay
    * null and calling their forwarders throws NullPointerException.
    */
   private Invoker supplierSite;
   private Invoker setterSiteWide;
   private Invoker setterSiteTriple;
   /**
    * Set only when the major version is not 13, as is setterSiteSingle.
    */
   private Invoker setterSiteQuad;
   private Invoker setterSiteSingle;

   /**
    * Each slot holds either an encoded String or, once resolved, the Class, Field or Method it
    * names; the lookups replace the String in place so later calls skip decoding.
    */
   private static final Object[] cache = new Object[5];

   /**
    * Decoded text for each slot, filled by decodeIndex on first use; a non-null entry means the
    * slot needs no more decoding.
    */
   private static final String[] names = new String[5];

   static { initNames(); }

   public ReflectiveLinker5() {
      super(TypeConstants.boundType);
      // the bound members differ between versions
      if (GameVersion.getMajorVersion() == 13) {
         // The spec text comes from a call site keyed by the id and key pair, and bindMethod from
         // the base class turns it into an Invoker.
         supplierSite = bindMethod(decodeSupplierSpec(2718, 343086356677091L), false, TypeConstants.boundType, new Class[0]);
         setterSiteWide = bindMethod(decodeWideSetterSpec(2719, 343086356677091L), true, void.class, TypeConstants.leadType,
               TypeConstants.extraType, TypeConstants.subjectType, int.class, int.class);
         setterSiteTriple = bindMethod(decodeTripleSetterSpec(2720, 343086356677091L), true, void.class, TypeConstants.leadType,
               TypeConstants.extraType, TypeConstants.subjectType, int.class, int.class);
      } else {
         setterSiteQuad = bindMethod(decodeQuadSetterSpec(2721, 343086356677091L), true, void.class,
               TypeConstants.subjectType, int.class, int.class);
         setterSiteSingle = bindMethod(decodeSingleSetterSpec(2722, 343086356677091L), true, void.class,
               TypeConstants.leadType, TypeConstants.subjectType, int.class, int.class);
      }
      // Bound after the version branch, so it runs in both cases.
      floatAccessor = bindField(decodeFloatFieldSpec(2723, 343086356677091L), true, float.class);
   }

   private Object readSupplier() {
      // Passes null as the receiver and an empty argument array.
      return supplierSite.invoke(null, new Object[0]);
   }

   private void invokeSetterWide(Object target, Object lead, Object extra, Object subject, int i, int j) {
      // The five arguments are boxed into an Object array in the order the Invoker was bound with:
      // lead, extra, subject and two ints.
      setterSiteWide.invoke(target, new Object[]{lead, extra, subject, i, j});
   }

   private void invokeSetterPair(Object target, Object subject, int i, int j) {
      setterSiteQuad.invoke(target, new Object[]{subject, i, j});
   }

   private void invokeSetterFull(Object target, Object lead, Object extra, Object subject, int i, int j) {
      setterSiteTriple.invoke(target, new Object[]{lead, extra, subject, i, j});
   }

   private void invokeSetterTriple(Object target, Object lead, Object subject, int i, int j) {
      setterSiteSingle.invoke(target, new Object[]{lead, subject, i, j});
   }

   private float readFloat(Object target) {
      return floatAccessor.getFloat(target);
   }

   private void writeFloat(Object target, float value) {
      floatAccessor.setFloat(target, value);
   }

   /**
    * The forwarders let other code in the package reach the private instance methods through a
    * given linker instance.
    */
   static Object forwardSupplier(ReflectiveLinker5 linker) {
      return linker.readSupplier();
   }

   static void forwardSetterWide(ReflectiveLinker5 linker, Object target, Object lead, Object extra, Object subject, int i, int j) {
      linker.invokeSetterWide(target, lead, extra, subject, i, j);
   }

   static void forwardSetterPair(ReflectiveLinker5 linker, Object target, Object subject, int i, int j) {
      linker.invokeSetterPair(target, subject, i, j);
   }

   static void forwardSetterFull(ReflectiveLinker5 linker, Object target, Object lead, Object extra, Object subject, int i, int j) {
      linker.invokeSetterFull(target, lead, extra, subject, i, j);
   }

   static void forwardSetterTriple(ReflectiveLinker5 linker, Object target, Object lead, Object subject, int i, int j) {
      linker.invokeSetterTriple(target, lead, subject, i, j);
   }

   static float forwardReadFloat(ReflectiveLinker5 linker, Object target) {
      return linker.readFloat(target);
   }

   static void forwardWriteFloat(ReflectiveLinker5 linker, Object target, float value) {
      linker.writeFloat(target, value);
   }

   // decodes the cached entry selected by the top bits of the key, once
   private static int decodeIndex(final long key) {

      // The bits above bit 46 pick the slot; with five slots, a key whose top bits give 5 or more
      // makes the array access throw ArrayIndexOutOfBoundsException.
      int index = (int)(key >>> Long.parseLong("2e", 16));

      // Decodes only once per slot; slot 1 already has its name set, so it is never decoded.
      if (names[index] == null) {

         Object loaded = cache[index];

         // Only a slot still holding a String is decoded; a slot already holding a resolved object
         // keeps its name as it is.
         if (loaded instanceof String) {

            int shift = 0;

            // Six bits of the key starting at bit 42 (mask 63) pick a case, and the case gives the
            // base subtracted below; value 63 falls to the default.
            switch (((int)(key >>> Long.parseLong("2a", 16))) & ((1 << Long.parseLong("6", 16)) - 1)) {

               default : shift = 5; break; case 0 : shift = 48; break;case 1 : shift = 27; break;
               case 2 : shift = 6; break;case 3 : shift = 43; break;
               case 4 : shift = 7; break;case 5 : shift = 49; break;case 6 : shift = 2; break;
               case 7 : shift = Integer.parseInt("4"); break;
               case 8 : shift = 50; break;case 9 : shift = 39; break;
               case 10 : shift = 37; break;case 11 : shift = 53; break;
               case 12 : shift = 60; break;case 13 : shift = 10; break;
               case 14 : shift = 0; break; case 15 : shift = 11; break;case 16 : shift = 52; break;case 17 : shift = 29; break;case 18 : shift = 31; break;case 19 : shift = 26; break;
               case 20 : shift = 22; break;
               case 21 : shift = 41; break;case 22 : shift = 62; break;case 23 : shift = 35; break;
               case 24 : shift = 8; break;case 25 : shift = 61; break;case 26 : shift = 47; break;
               case 27 : shift = 34; break;
               case 28 : shift = 19; break;case 29 : shift = 16; break;
               case 30 : shift = 24; break;case 31 : shift = 18; break;
               case 32 : shift = 56; break;case 33 : shift = 63; break;case 34 : shift = 54; break;
               case 35 : shift = 14; break;
               case 36 : shift = 17; break;case 37 : shift = 51; break;
               case 38 : shift = 20; break;case 39 : shift = 25; break;
               case 40 : shift = 46; break;case 41 : shift = 57; break;case 42 : shift = 23; break;
               case 43 : shift = 13; break;
               case 44 : shift = 40; break;case 45 : shift = 12; break;
               case 46 : shift = 36; break;case 47 : shift = 38; break;
               case 48 : shift = 15; break;case 49 : shift = 55; break;case 50 : shift = 1; break;
               case 51 : shift = 32; break;
               case 52 : shift = 3; break;case 53 : shift = 33; break;
               case 54 : shift = 58; break;case 55 : shift = 44; break;
               case 56 : shift = 28; break;case 57 : shift = 42; break;case 58 : shift = 21; break;
               case 59 : shift = 45; break;
               case 60 : shift = 30; break;case 61 : shift = 9; break;
               case 62 : shift = 59; break;
            }

            int base = shift;
            int[] mask = new int[6];

            for (int x = 0; x < mask.length; x++) {
               // Each of the six mask values is a 7-bit group of the key's low 42 bits, taken from
               // the highest group down (shifts 35, 28, 21, 14, 7, 0), minus the base.
               mask[x] = ((int)(key >>> (Long.parseLong("7", 16) * (mask.length - 1 - x))) & ((1 << Long.parseLong("7", 16)) - 1)) - base;      
               // Wraps the difference into 0..127; for example a group of 10 with base 48 gives
               // -38, then 90.
               if (mask[x] < 0) mask[x] += 128;
            }

            char[] chars = ((String)loaded).toCharArray();
            int length = chars.length;

            for (int x = 0; x < length; x++) {
               // The six mask values repeat across the text: character 7 uses the mask value at
               // index 1.
               int k = mask[x % mask.length];
               // A zero mask value ends decoding, so characters from that point on stay as they
               // were.
               if (k == 0) break;
               chars[x] ^=k;
            }

            names[index] = new String(chars);

         }
      }

      return index;
   }

   private static void initNames() {

      // Slots 0, 2, 3 and 4 start as String entries and so get decoded on first lookup, while slot
      // 1 starts already resolved to a Class.
      cache[0] = "";
      cache[1] = int.class;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";

   }

   /**
    * Returns the Class in the slot the key selects, loading it by its decoded name the first time
    * and then caching it in place of the String.
    */
   private static Class loadClass(long key) {

      Class ret = null;

      int index = 0;

      index = decodeIndex(key);
      Object loaded = cache[index];

      try {
         if (loaded instanceof String) {
            ret = Class.forName(names[index]);
            cache[index] = ret;
            return ret;
         }
      } catch (Exception e) {
         // Any loading failure, such as ClassNotFoundException, is rethrown unchecked with only
         // its text.
         throw new RuntimeException(e.toString());
      }

      // If the slot already holds something other than a Class, such as a Field, this cast throws
      // ClassCastException.
      ret = (Class)loaded;
      return ret;
   }

   /**
    * Matches on both name and exact declared type, so a field with the same name but another type
    * is skipped; returns null when nothing matches.
    */
   private static Field findDeclaredField(Class c, String name, Class type) {

      Field found = null;

      Field[] fields = c.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         if (fields[i].getName().equals(name) && fields[i].getType() == type) {
            found = fields[i];
            break;
         }
      }

      return found;
   }

   /**
    * Searches c and then, depth first, each interface it extends, in the order getInterfaces
    * returns them.
    */
   private static Field findFieldDeep(Class c, String name, Class type) {

      Field f = findDeclaredField(c, name, type);
      if (f != null) return f;

      Class[] interfaces = c.getInterfaces();
      Field ret = null;

      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            ret = findFieldDeep(interfaces[i], name, type);
            if (ret != null) return ret;
         }
      }

      return null;
   }

   /**
    * The decoded spec holds three parts separated by the character with code 8: a base-36 key for
    * the owner class, the field name, and a base-36 key for the field type.
    */
   private static Field resolveField(long key) {

      int index = decodeIndex(key);
      Object loaded = cache[index];

      if (loaded instanceof String) {
         String spec = names[index];
         int offset = 0;
         long end = 0;

         offset = spec.indexOf(8);
         // The owner key is read as a base-36 long and resolved through loadClass, so the owner
         // comes from another slot of the same table.
         end = Long.parseLong(spec.substring(0, offset), 36);

         Class owner = loadClass(end); 

         int nameEnd = spec.indexOf(8, (offset = offset + 1));
         String fname = spec.substring(offset, nameEnd);

         offset = nameEnd + 1;
         // The type key runs to the end of the spec, so the field spec has no separator after its
         // last part.
         Class ftype = loadClass(Long.parseLong(spec.substring(offset), 36));

         Field ret = null;
         Class searchType = owner;

         // Climbs from the owner through its superclasses, and at each level checks declared
         // fields first and then that level's interfaces.
         while (true) {
            if ((ret = findDeclaredField(searchType, fname, ftype)) != null) {
               cache[index] = ret;
               break;
            }

            Class[] interfaces = searchType.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  if ((ret = findFieldDeep(interfaces[i], fname, ftype)) != null) {
                     cache[index] = ret;
                     return ret;
                  }
               }
            }

            String cname = searchType.getName();

            // Reaching java.lang.Object with no match ends the search with a RuntimeException
            // naming the owner, type and field.
            if (cname.equals("java.lang.Object")) {

               StringBuffer buf = new StringBuffer();
               buf.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ')
                     .append(ftype.getName()).append(' ').append(fname);

               throw new RuntimeException(buf.toString());

            } else if ((searchType = searchType.getSuperclass()) == null) {

               // A type with no superclass (an interface, for example) continues from the class
               // loaded from this fixed key, so the loop keeps climbing instead of stopping on
               // null.
               searchType = loadClass(213870911298181L);

            }
         }

         return ret;
      }

      return (Field)loaded;
   }

   /**
    * A method matches only if name, return type and every parameter type are identical, compared
    * by reference; plen must equal the number of parameters.
    */
   private static Method findDeclaredMethod(Class c, String name, Class rtype, int plen, Class[] ptypes) {

      Method found = null;

      Method[] methods = c.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name) && methods[i].getReturnType() == rtype) {

            Class[] otypes = methods[i].getParameterTypes();

            if (otypes.length == plen) {

               boolean match = true;

               for (int x = 0; x < plen; x++) {
                  if (otypes[x] != ptypes[x]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  found = methods[i];
                  break;
               }

            }
         }
      }

      return found;
   }

   private static Method findMethodDeep(Class c, String name, Class rtype, int plen, Class[] ptypes) {

      Method m = findDeclaredMethod(c, name, rtype, plen, ptypes);
      if (m != null) return m;

      Class[] interfaces = c.getInterfaces();
      Method ret = null;

      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            ret = findMethodDeep(interfaces[i], name, rtype, plen, ptypes);
            if (ret != null) return ret;
         }
      }

      return null;
   }

   /**
    * The method spec lists the owner key and the name, then each type key followed by a separator,
    * with the return type listed last.
    */
   private static Method resolveMethod(long key) {

      int index = decodeIndex(key);
      Object loaded = cache[index];

      if (loaded instanceof String) {
         String spec = names[index];
         int offset = 0;
         int end = 0;

         offset = spec.indexOf(8);
         Class owner = loadClass(Long.parseLong(spec.substring(0, offset), 36)); 

         int nameEnd = spec.indexOf(8, (offset = offset + 1));
         String fname = spec.substring(offset, nameEnd);

         int tcount = 0;

         // Counts the separators after the name, which is the number of types given; each type
         // must be followed by a separator for it to be counted.
         for (end = nameEnd; (end = spec.indexOf(8, end + 1)) > -1; tcount++);

         // the last listed type is the return type, the rest are parameters
         int plen = tcount - 1;
         // For example, three types after the name give tcount 3 and plen 2: the first two become
         // ptypes and the third ends up as rtype.
         Class[] ptypes = new Class[plen];

         int typeEnd = nameEnd + 1;
         Class rtype = null;

         for (int i = 0; i < tcount; i++) {
            typeEnd = spec.indexOf(8, nameEnd + 1);
            // rtype is overwritten on each pass, so after the loop it holds the last type read.
            rtype = loadClass(Long.parseLong(spec.substring(nameEnd + 1, typeEnd), 36));
            if (i < plen) ptypes[i] = rtype;
            nameEnd = typeEnd;
         }

         Method ret = null;
         Class searchType = owner;

         // The first pass checks only declared methods up the superclass chain, so a class method
         // is preferred over one from an interface.
         while (true) {
            if ((ret = findDeclaredMethod(searchType, fname, rtype, plen, ptypes)) != null) {
               cache[index] = ret;
               return ret;
            }

            String cname = searchType.getName();
            if (cname.equals("java.lang.Object")) break;

            if ((searchType = searchType.getSuperclass()) == null) {
               searchType = loadClass(213870911298181L); continue;
            }
         }

         searchType = owner;

         // The second pass starts again from the owner and checks each level's interfaces, depth
         // first.
         while (true) {
            Class[] interfaces = searchType.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  if ((ret = findMethodDeep(interfaces[i], fname, rtype, plen, ptypes)) != null) {
                     cache[index] = ret;
                     return ret;
                  }
               }
            }

            String cname = searchType.getName();
            if (cname.equals("java.lang.Object")) break;

            if ((searchType = searchType.getSuperclass()) == null) searchType = loadClass(213870911298181L);
         }

         // Neither pass found a match, so the error text lists the owner, return type, name and
         // parameter types.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ')
               .append(rtype.getName()).append(' ').append(fname).append('(');

         for (int i = 0; i < plen; ) {
            buf.append(ptypes[i].getName());
            if (++i < plen) buf.append(", ");
         }

         buf.append(')');

         throw new RuntimeException(buf.toString());
      }

      return (Method)loaded;
   }

   /**
    * The first character of type picks the kind of handle: J, H, â and È give instance getter,
    * instance setter, static getter and static setter for a field; t gives a virtual method, ã a
    * static one, and any other character a special call in the lookup's class.
    */
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite csit, String type, MethodType mType, long key) {

      MethodHandle handle = null;
      char ctype = type.charAt(0);
      Field f = null;
      Method m = null;

      try {

         if (ctype == 'J' || ctype == 'H' || ctype == 'â' || ctype == 'È') {

            f = resolveField(key);

            Class owner = f.getDeclaringClass();
            String fname = f.getName();
            Class ftype = f.getType();

            if (ctype == 'J') handle = lookup.findGetter(owner, fname, ftype);
            else if (ctype == 'H') handle = lookup.findSetter(owner, fname, ftype);
            else if (ctype == 'â') handle = lookup.findStaticGetter(owner, fname, ftype);
            else handle = lookup.findStaticSetter(owner, fname, ftype);

         } else {

            m = resolveMethod(key);

            Class owner = m.getDeclaringClass();
            String fname = m.getName();
            MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

            if (ctype == 't') handle = lookup.findVirtual(owner, fname, mtype);
            else if (ctype == 'ã') handle = lookup.findStatic(owner, fname, mtype);
            else handle = lookup.findSpecial(owner, fname, mtype, lookup.lookupClass());

         }

         // The call site type ends with the long key, which the member itself does not take;
         // dropping a long argument at that last position makes the handle accept and ignore it.
         return MethodHandles.dropArguments(handle, mType.parameterCount() - Integer.parseInt("1"), long.class);

      } catch (Exception e) {

         // Wraps any lookup failure with the member it concerned, or " null " when resolution
         // itself failed before a member was found.
         StringBuilder buf = new StringBuilder();
         buf.append(e.getClass().getName()).append(" : ")
               .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
               .append(" : ").append(e.toString());

         throw new RuntimeException(buf.toString());
      }
   }

   /**
    * Called with all of a call site's arguments collected in arr, the last of which is the long
    * key naming the member.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lkp, MutableCallSite csit, String name, MethodType mtype, Object[] arr) {

      try {
         long key = ((Long)arr[arr.length - 1]).longValue();
         MethodHandle handle = createHandle(lkp, csit, name, mtype, key);
         // Replaces the lazy target, so later calls through this call site go straight to the
         // member without resolving again.
         csit.setTarget(MethodHandles.explicitCastArguments(handle, mtype));
         // This first call is still made here, by spreading arr over the new handle; the key in
         // the last slot is accepted and ignored by the dropped argument.
         return (Object) handle.asSpreader(Object[].class, arr.length).invoke(arr);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Gives each call site a first target that collects all its arguments into an Object array and
    * passes them, after lkp, csit, name and mt, to the lazy invoke handle.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lkp, String name, MethodType mt) {
      MutableCallSite csit = new MutableCallSite(mt);

      try {
         // explicitCastArguments makes the collected handle, which takes and returns Object, fit
         // the call site's own type mt.
         csit.setTarget(MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(lazyInvokeHandle()
                     .asCollector(Object[].class, mt.parameterCount()), Integer.parseInt("0"), lkp, csit, name, mt), mt));
         return csit;
      } catch(Exception ex) {
         throw new RuntimeException("" + " : " + name + " : " + mt.toString(), ex);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

/* Lazily linked call sites and method handles, one cell per site */
private static final class LinkageCell {
  /**
   * Eight cells: 0 and 2 to 6 hold the string-decoding call sites, 1 the bootstrap handle, and 7
   * the lazy invoke handle.
   */
  private static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
  final Object value;
  final java.lang.LinkageError error;
  LinkageCell(Object v, java.lang.LinkageError e) { value = v; error = e; }
  /**
   * compareAndSet keeps the first value stored, so when two threads link the same cell at once
   * both go on with the same winner.
   */
  static LinkageCell keep(int cell, Object value, java.lang.LinkageError error) { cells.compareAndSet(cell, null, new LinkageCell(value, error)); return cells.get(cell); }
  /**
   * A failed link is remembered and thrown again on each later use instead of linking again.
   */
  Object get() { if (error != null) throw error; return value; }
  /**
   * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
   * requested type in args[2]; Errors pass through as they are and everything else becomes
   * BootstrapMethodError.
   */
  static Object site(java.lang.invoke.MethodHandle boot, Object... args) { try { Object r = boot.invokeWithArguments(args); if (!(r instanceof java.lang.invoke.CallSite)) throw new ClassCastException(); if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException(); return r; } catch (java.lang.Error e) { throw e; } catch (Throwable x) { throw new java.lang.BootstrapMethodError(x); } }
  /**
   * Checks that the bootstrap handle takes a Lookup first and at least two parameters, then casts
   * its result to the class in args[2] through an identity handle.
   */
  static Object constant(java.lang.invoke.MethodHandle boot, Object... args) { try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError(); return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args)); } catch (java.lang.Error e) { throw e; } catch (Throwable x) { throw new java.lang.BootstrapMethodError(x); } }
  /**
   * Maps a reflective exception to the matching LinkageError (IllegalAccessError,
   * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise), or uses its
   * cause directly when that is already a LinkageError.
   */
  static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) { if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause(); java.lang.LinkageError out = new java.lang.IncompatibleClassChangeError(e.getMessage()); if (e instanceof java.lang.IllegalAccessException) out = new java.lang.IllegalAccessError(e.getMessage()); if (e instanceof java.lang.NoSuchMethodException) out = new java.lang.NoSuchMethodError(e.getMessage()); if (e instanceof java.lang.NoSuchFieldException) out = new java.lang.NoSuchFieldError(e.getMessage()); out.initCause(e.getCause() == null ? e : e.getCause()); return out; }
  static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }
}

private static java.lang.invoke.MethodType bootstrapType() { Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class}; return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters); }
private static java.lang.invoke.MethodType invokeType() { Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class}; return java.lang.invoke.MethodType.methodType(Object.class, parameters); }
/**
 * Type of the decoding call sites: an int id and a long key in, a String out.
 */
private static java.lang.invoke.MethodType decodeType() { Class<?>[] parameters = {int.class, long.class}; return java.lang.invoke.MethodType.methodType(String.class, parameters); }
private static String decodeSupplierSpec(int id, long key) {
  LinkageCell linked = LinkageCell.cells.get(0);
  if (linked == null) { try { linked = LinkageCell.keep(0, LinkageCell.site(decodeBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(0, null, x); } }
  // invokeExact needs the static types to match the site type exactly, which is why the arguments
  // are int and long and the result is cast to String.
  try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, key); } catch (Throwable x) { throw LinkageCell.pass(x); }
}

private static java.lang.invoke.MethodHandle decodeBootstrapHandle() {
  LinkageCell linked = LinkageCell.cells.get(1);
  // Looks up Strings.bootstrap with the standard three-argument call site bootstrap type; every
  // decoding cell shares this one handle.
  if (linked == null) { try { linked = LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null); } catch (java.lang.ReflectiveOperationException x) { linked = LinkageCell.keep(1, null, LinkageCell.failure(x)); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(1, null, x); } }
  return (java.lang.invoke.MethodHandle) linked.get();
}
private static String decodeWideSetterSpec(int id, long key) {
  LinkageCell linked = LinkageCell.cells.get(2);
  // Same linking as decodeSupplierSpec, in its own cell, so each spec method has a separate call
  // site.
  if (linked == null) { try { linked = LinkageCell.keep(2, LinkageCell.site(decodeBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(2, null, x); } }
  try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, key); } catch (Throwable x) { throw LinkageCell.pass(x); }
}
private static String decodeTripleSetterSpec(int id, long key) {
  LinkageCell linked = LinkageCell.cells.get(3);
  if (linked == null) { try { linked = LinkageCell.keep(3, LinkageCell.site(decodeBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(3, null, x); } }
  try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, key); } catch (Throwable x) { throw LinkageCell.pass(x); }
}
private static String decodeQuadSetterSpec(int id, long key) {
  LinkageCell linked = LinkageCell.cells.get(4);
  if (linked == null) { try { linked = LinkageCell.keep(4, LinkageCell.site(decodeBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(4, null, x); } }
  try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, key); } catch (Throwable x) { throw LinkageCell.pass(x); }
}
private static String decodeSingleSetterSpec(int id, long key) {
  LinkageCell linked = LinkageCell.cells.get(5);
  if (linked == null) { try { linked = LinkageCell.keep(5, LinkageCell.site(decodeBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(5, null, x); } }
  try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, key); } catch (Throwable x) { throw LinkageCell.pass(x); }
}
private static String decodeFloatFieldSpec(int id, long key) {
  LinkageCell linked = LinkageCell.cells.get(6);
  if (linked == null) { try { linked = LinkageCell.keep(6, LinkageCell.site(decodeBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decodeType()), null); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(6, null, x); } }
  try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, key); } catch (Throwable x) { throw LinkageCell.pass(x); }
}

/**
 * Its type matches bootstrapInvoke's signature: Lookup, MutableCallSite, String, MethodType and
 * Object[] in, Object out.
 */
private static java.lang.invoke.MethodHandle lazyInvokeHandle() {
  LinkageCell linked = LinkageCell.cells.get(7);
  if (linked == null) { try { linked = LinkageCell.keep(7, java.lang.invoke.MethodHandles.lookup().findStatic(ReflectiveLinker5.class, "", invokeType()), null); } catch (java.lang.ReflectiveOperationException x) { linked = LinkageCell.keep(7, null, LinkageCell.failure(x)); } catch (java.lang.LinkageError x) { linked = LinkageCell.keep(7, null, x); } }
  return (java.lang.invoke.MethodHandle) linked.get();
}

}
