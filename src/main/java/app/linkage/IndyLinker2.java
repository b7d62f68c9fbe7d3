/*
 * Resolves class, field and method references whose names are kept XOR-encoded in a small static
 * table, and links mutable call sites to the resolved members. decodeName turns a long selector
 * into a table index and a decoded name. loadClass, resolveField58 and resolveMethod58 parse that
 * name into owner, member name and types, and replace the table entry with the Class, Field or
 * Method they find. invokeLinked builds a direct handle from the selector passed as a call's last
 * argument, retargets the site to it and runs it once; bootstrapSite sets up the collector that
 * leads there. The Linkage cells lazily keep shared handles, a string-decoding call site and any
 * linkage error.
 */
package app.linkage;

import com.google.common.collect.Ordering;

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
 * Binds an {@link Ordering} member and resolves encoded fields and methods for
 * dynamically linked call sites, caching every resolved member.
 */
public class IndyLinker2 extends MemberBinding {

   /**
    * The member name passed to bindStaticField is produced at run time by decodeSite, so building
    * an instance links Linkage cells 0 and 1 on first use, and a LinkageError stored there is
    * thrown from this initializer.
    */
   final MemberAccessor ordering = bindStaticField(decodeSite(491,308826112675508L),BindMode.DEFAULT,Ordering.class);

   /**
    * Five shared slots indexed by the top bits of a selector. An entry is a String while
    * unresolved and is replaced by the resolved Class, Field or Method, so instanceof String is
    * the test for pending resolution throughout the class.
    */
   private static final Object constantCache[] = new Object[5];

   /**
    * Decoded names for the same indices; a non-null entry means the name is ready, either decoded
    * earlier or preset as for index 1.
    */
   private static final String nameCache5[] = new String[5];

   static {
      // Must run before any selector is decoded, or decodeName and loadClass would treat the null
      // entries as already resolved. Static initializers run in textual order, so both arrays
      // exist by now.
      initCaches();
   }


   /**
    * Instance field initializers, including the ordering binding, run only after this super call
    * returns.
    */
   public IndyLinker2() {
      super(Items.ORDERING);
   }

   /**
    * Passes null as the receiver to the accessor bound to the static field.
    */
   private Object resolveValue(){
      return ordering.getObject(null);
   }

   /**
    * Static entry point that reads the value for a given instance.
    */
   static Object fetchValue(IndyLinker2 t){
      return t.resolveValue();
   }

   /**
    * Returns the table index held in bits 46 and up of the selector, decoding the stored string
    * into nameCache5 on first use. The index must fall in 0..4 or the array access throws. Bits
    * 42–47 (the upper two shared with the index) pick a flavor offset, and bits 0–41 hold six
    * 7-bit key groups.
    */
   private static int decodeName(long encodedSelector) {
      final int index = (int) (encodedSelector >>> 46);
      String c = nameCache5[index];
      // Checked first so that preset names are never decoded.
      if (c != null) {// use cached string
         return index;
      }
      Object cc = constantCache[index];
      // A null entry also takes this path, and the index is returned without a decoded name.
      if (!(cc instanceof String)) {// already resolved
         return index;
      }
      // Six-bit value choosing the flavor offset; 63 has no case and keeps the default of 1.
      final int f = (int) ((encodedSelector >>> 42) & 63);
      int flavor = 1;
      switch (f) {
         case 0:
            flavor = 63;
            break;
         case 1:
            flavor = 59;
            break;
         case 2:
            flavor = 20;
            break;
         case 3:
            flavor = 6;
            break;
         case 4:
            flavor = 30;
            break;
         case 5:
            flavor = 41;
            break;
         case 6:
            flavor = 44;
            break;
         case 7:
            flavor = 31;
            break;
         case 8:
            flavor = 48;
            break;
         case 9:
            flavor = 40;
            break;
         case 10:
            flavor = 24;
            break;
         case 11:
            flavor = 34;
            break;
         case 12:
            flavor = 52;
            break;
         case 13:
            flavor = 36;
            break;
         case 14:
            flavor = 38;
            break;
         case 15:
            flavor = 39;
            break;
         case 16:
            flavor = 26;
            break;
         case 17:
            flavor = 7;
            break;
         case 18:
            flavor = 13;
            break;
         case 19:
            flavor = 22;
            break;
         case 20:
            flavor = 2;
            break;
         case 21:
            flavor = 18;
            break;
         case 22:
            flavor = 37;
            break;
         case 23:
            flavor = 16;
            break;
         case 24:
            flavor = 61;
            break;
         case 25:
            flavor = 19;
            break;
         case 26:
            flavor = 28;
            break;
         case 27:
            flavor = 17;
            break;
         case 28:
            flavor = 58;
            break;
         case 29:
            flavor = 27;
            break;
         case 30:
            flavor = 32;
            break;
         case 31:
            flavor = 62;
            break;
         case 32:
            flavor = 57;
            break;
         case 33:
            flavor = 15;
            break;
         case 34:
            flavor = 12;
            break;
         case 35:
            flavor = 33;
            break;
         case 36:
            flavor = 55;
            break;
         case 37:
            flavor = 50;
            break;
         case 38:
            flavor = 5;
            break;
         case 39:
            flavor = 51;
            break;
         case 40:
            flavor = 42;
            break;
         case 41:
            flavor = 4;
            break;
         case 42:
            flavor = 0;
            break;
         case 43:
            flavor = 43;
            break;
         case 44:
            flavor = 47;
            break;
         case 45:
            flavor = 23;
            break;
         case 46:
            flavor = 35;
            break;
         case 47:
            flavor = 49;
            break;
         case 48:
            flavor = 3;
            break;
         case 49:
            flavor = 14;
            break;
         case 50:
            flavor = 45;
            break;
         case 51:
            flavor = 9;
            break;
         case 52:
            flavor = 60;
            break;
         case 53:
            flavor = 10;
            break;
         case 54:
            flavor = 46;
            break;
         case 55:
            flavor = 25;
            break;
         case 56:
            flavor = 53;
            break;
         case 57:
            flavor = 54;
            break;
         case 58:
            flavor = 8;
            break;
         case 59:
            flavor = 21;
            break;
         case 60:
            flavor = 56;
            break;
         case 61:
            flavor = 29;
            break;
         case 62:
            flavor = 11;
            break;
      }
      // Works on a copy, so the String in constantCache stays in place as the unresolved marker.
      final char[] chars = ((String) cc).toCharArray();
      int[] key = new int[6];
      // Key group i comes from bits 7*(5-i) to 7*(5-i)+6, so key[0] uses bits 35–41 and key[5]
      // bits 0–6. The flavor is subtracted modulo 128: a group of 5 with flavor 20 gives -15,
      // wrapped to 113.
      for (int i = 0; i < key.length; i++) {
         int kp = (int) ((encodedSelector >>> (7 * (5-i)))& 127) - flavor;
         if (kp < 0){
            kp = kp + 128;
         }
         key[i] = kp;
      }
      // Each char is XORed with the key values in turn, cycling every six chars.
      for (int i = 0; i < chars.length; i++) {//xor, the function is its own inverse
         final int k = key[i % key.length];
         // Chars from that position on keep their stored values.
         if (k == 0) {//a zero key value ends decoding
            break;
         }
         chars[i] ^= k;
      }

      // Only the decoded name is cached here; constantCache keeps its String until a resolver
      // replaces it.
      c = new String(chars);
      nameCache5[index] = c;
      return index;
   }

   /**
    * Fills the five slots. Index 1 is preset to a resolved primitive class with its name already
    * given, so it bypasses both decoding and Class.forName; the other slots start unresolved.
    */
   private static void initCaches() {
      int i;
      i = 0;
      constantCache[i++] = "";
      i = 1;
      constantCache[i] = int.class;
      nameCache5[i++] = "java/lang/Integer";
      i = 2;
      constantCache[i++] = "";
      constantCache[i++] = "";
      constantCache[i++] = "";
   }

   /**
    * Resolves a selector to a Class, loading it by name once and caching it in constantCache;
    * later calls return the cached Class without calling Class.forName.
    */
   private static Class loadClass(long encodedSelector){
      Class c = null;
      int index = decodeName(encodedSelector);
      Object cc = constantCache[index];
      try{
         if (cc instanceof String){
            // Class.forName with one argument loads and initializes the class through this class's
            // loader.
            c = Class.forName(nameCache5[index]);
            constantCache[index] = c;
            return c;
         }
      }catch(Exception e){
         // Any failure, such as ClassNotFoundException, is rethrown with only its text; the
         // original exception is not kept as the cause.
         throw new RuntimeException(e.toString());
      }
      return (Class) cc;
   }


   /**
    * Scans only the fields declared by clazz itself, matching the name by equals and the type by
    * identity; returns null when none matches.
    */
   private static Field findField47(Class<?> clazz,String name0, Class<?> clazz2){
      final Field[] fields = clazz.getDeclaredFields();
      for (final Field field : fields) {
         if (field.getName().equals(name0) && field.getType() == clazz2) {
            return field;
         }
      }
      return null;
   }

   /**
    * Depth-first search of a class and then each direct superinterface in declaration order,
    * recursing into their superinterfaces; superclasses are not visited.
    */
   private static Field findFieldRecursive(Class<?> clazz,String name0, Class<?> clazz2){
      Field field = findField47(clazz, name0, clazz2);
      if (field != null) {// current class
         return field;
      }
      Class<?> [] classes =clazz.getInterfaces();
      if (classes != null) {// directly implemented
         for (int i = 0; i < classes.length; i++) {
            field = findFieldRecursive(classes[i], name0, clazz2);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }
   /**
    * Try to resolve a field based on its declaring class, name and type. Cache the result if the field is
    * found, or throws a RuntimeException after search otherwise.
    *
    *
    * @param encodedSelector contains decoding key
    * @return the Field object which was found matching owner and nameAndType
    * @throws RuntimeException
    *             if the field is not found in the owner class
    */
   private static Field resolveField58(long encodedSelector) {
      int index = decodeName(encodedSelector);

      Object cc = constantCache[index];
      // Only a still-unresolved entry is parsed; otherwise the cached Field is returned at the
      // end.
      if (cc instanceof String) {

         String c = nameCache5[index];

         // The decoded name is an owner selector, char 8, the field name, char 8, then a type
         // selector, where each selector is a base-36 long handed back to loadClass. For parts a,
         // x and b the owner selector is 10 and the type selector 11. A missing separator makes
         // indexOf return -1 and substring throw.
         int t0 = c.indexOf(8);
         long l1 = Long.parseLong(c.substring(0, t0),36);
         Class<?> owner = loadClass(l1);
         t0++;
         int t1 = c.indexOf(8, t0);
         String name0 = c.substring(t0, t1);
         t1++;
         // The type selector runs to the end of the string, with no trailing separator.
         l1 = Long.parseLong(c.substring(t1),36);
         Class<?> clazz2 = loadClass(l1);
         Class<?> clazz=owner;
         // Follows the JVM specification's field resolution order: declared fields of the class,
         // then its superinterfaces, then the superclass, repeated up the chain.
         while (true) {
            final Field field = findField47(clazz, name0, clazz2);
            if (field != null) {// current class
               constantCache[index] = field;// cache
               return field;
            }
            Class<?> [] classes =clazz.getInterfaces();
            if (classes != null) {// directly implemented
               for (int i = 0; i < classes.length; i++) {
                  Field field1 = findFieldRecursive(classes[i], name0, clazz2);
                  if (field1 != null) {
                     constantCache[index] = field1;// cache
                     return field1;
                  }
               }
            }
            // Stops once java.lang.Object itself has been searched.
            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }
            clazz = clazz.getSuperclass();
            // Interfaces and primitive types have no superclass; the search then goes on in the
            // class given by a fixed selector.
            if (clazz == null) {
               clazz = loadClass(217697135830641L);
            }
         }

         // Reached only when the whole chain fails; the message lists owner, field type and name.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(clazz2.getName())
                 .append(' ').append(name0);
         throw new RuntimeException(buf.toString());


      }
      return (Field) cc;
   }


   /**
    * Matches methods declared by clazz alone by name, identical return type, parameter count and
    * identical parameter types in order; the labeled continue drops a candidate at its first
    * differing parameter.
    */
   private static Method findMethod47(Class<?> clazz, String name0, Class<?> clazz2, int pcount, Class<?>[] paramTypes){
      final Method[] methods = clazz.getDeclaredMethods();
      methods: for (final Method method : methods) {
         if (method.getName().equals(name0) && method.getReturnType() == clazz2) {

            final Class<?>[] params = method.getParameterTypes();
            if (params.length == pcount) {
               for (int p = 0; p < pcount; p++) {
                  if (params[p] != paramTypes[p]) {
                     continue methods;
                  }
               }
               return method;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first interface walk as findFieldRecursive, applied to methods.
    */
   private static Method findMethodRecursive(Class<?> clazz,String name0, Class<?> clazz2, int pcount, Class<?>[] paramTypes){
      Method method = findMethod47(clazz, name0, clazz2, pcount, paramTypes);
      if (method != null) {// current class
         return method;
      }
      Class<?> [] classes =clazz.getInterfaces();
      if (classes != null) {// directly implemented
         for (int i = 0; i < classes.length; i++) {
            method = findMethodRecursive(classes[i], name0, clazz2, pcount, paramTypes);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }
   /**
    * Try to resolve a method based on its declaring class, name and type. Cache the result if the method is found,
    * or throws a RuntimeException after search if the method is not found.
    *
    * @return the Method object which was found matching owner and nameAndType
    */
   private static Method resolveMethod58(long encodedSelector) {
      int index = decodeName(encodedSelector);
      Object cc = constantCache[index];
      if (cc instanceof String) {

         String c = nameCache5[index];

         // Layout: owner selector, char 8, method name, char 8, then each parameter selector and
         // finally the return selector, every one followed by char 8.
         int t0 = c.indexOf(8);
         long l1 = Long.parseLong(c.substring(0, t0),36);
         Class<?> owner = loadClass(l1);
         t0++;
         int t1 = c.indexOf(8, t0);
         String name0 = c.substring(t0, t1);
         // Counts the separators after the name, one per type entry. For one parameter A and
         // return R, each followed by char 8, separators are found at tc 0 and 1 and the loop
         // exits with tc 2, giving one parameter slot. Without the separator after the return
         // type, tc comes out one short.
         int tc = -1 ;
         int tt = t1;
         do {
            tc++ ;
            tt++ ;
         } while (( tt = c.indexOf(8,tt)) > -1) ;
         Class<?> [] paramTypes = new Class<?> [tc-1];
         Class<?> clazz2 = null;
         // the last type read is the return type
         int ti = tc - 1;
         // Reads the tc entries in order, with ts stepping past each separator. Every entry is
         // loaded; the first tc-1 become parameters and the last one, left in clazz2, is the
         // return type.
         for (int i= 0,ts = t1+1;i<tc;i++,ts++){
            int tk = c.indexOf(8,ts);
            long lt = Long.parseLong(c.substring(ts, tk),36);
            clazz2 = loadClass(lt);
            if (i<ti)paramTypes[i] = clazz2;
            ts=tk;
         }
         int pcount = paramTypes.length;

         Method method;
         Class<?> clazz=owner;
         // First pass walks the superclass chain, checking declared methods only, before any
         // superinterface is consulted, as in JVM method resolution.
         while (true) {
            method = findMethod47(clazz, name0, clazz2, pcount, paramTypes);
            if (method != null) {// current class
               constantCache[index] = method;// cache
               return method;
            }

            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }
            clazz = clazz.getSuperclass();
            // With no superclass the fixed-selector class is searched next; continue goes straight
            // to it.
            if (clazz == null){
               clazz = loadClass(217697135830641L);
               continue;
            }
         }
         // Second pass covers the superinterfaces of the owner and of each superclass in turn,
         // reached only when no class in the chain declares a match.
         clazz = owner;
         Class<?> [] classes;
         while (true) {
            classes = clazz.getInterfaces();
            if (classes != null) {// directly implemented
               for (int i = 0; i < classes.length; i++) {
                  method = findMethodRecursive(classes[i], name0, clazz2, pcount, paramTypes);
                  if (method != null) {
                     constantCache[index] = method;// cache
                     return method;
                  }
               }
            }
            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }
            clazz = clazz.getSuperclass();
            if (clazz == null){
               clazz = loadClass(217697135830641L);
            }
         }

         // The message lists owner, return type, name and parameter type names.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(clazz2.getName())
                 .append(' ').append(name0).append('(');
         for (int i = 0; i < pcount; i++) {
            buf.append(paramTypes[i].getName());
            if (i + 1 < pcount)
               buf.append(", ");
         }
         buf.append(')');
         throw new RuntimeException(buf.toString());

      }
      return (Method) cc;
   }

   /**
    * Builds a direct handle for the member named by the selector. The first char of the call-site
    * name picks the operation, and the resolved member's declaring class and reflected types are
    * handed to the lookup, which applies its own access checks.
    */
   private static MethodHandle createHandle21(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType mtype, long encodedSelector) {
      MethodHandle lmh = null;
      final char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         if (kind == 'à' || kind == 'Ã' || kind == 'x' || kind == 'R') {// getfield,putfield, getstatic, putstatic
            field = resolveField58(encodedSelector);
            final Class<?> owner = field.getDeclaringClass();
            String name0 = field.getName();
            final Class<?> clazz2 = field.getType();
            if (kind == 'à') {
               lmh = lookup.findGetter(owner, name0, clazz2);
            } else if (kind == 'Ã') {
               lmh = lookup.findSetter(owner, name0, clazz2);
            } else if (kind == 'x') {
               lmh = lookup.findStaticGetter(owner, name0, clazz2);
            } else {
               lmh = lookup.findStaticSetter(owner, name0, clazz2);
            }
         } else {// invokekinds
            // Any first char other than the four field kinds lands here; only 'Ø' and 'm' are
            // tested, and every other char yields invokespecial.
            method = resolveMethod58(encodedSelector);
            final Class<?> owner = method.getDeclaringClass();
            String name0 = method.getName();
            // Built from reflection so the handle type matches the declared signature exactly.
            final MethodType lmt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'Ø') {// invokevirtual
               lmh = lookup.findVirtual(owner, name0, lmt);
            } else if (kind == 'm') {// invokestatic
               lmh = lookup.findStatic(owner, name0, lmt);
            } else {// invokespecial
               // The lookup's own class is passed as the special caller, so the method must be
               // reachable for invokespecial from it.
               lmh = lookup.findSpecial(owner, name0, lmt, lookup.lookupClass());
            }
         }
         // ignore the trailing selector argument
         lmh = MethodHandles.dropArguments(lmh, mtype.parameterCount() - 1, long.class);

      } catch (final Exception e) {
         // A failure during resolution leaves both field and method null, so the message then
         // shows null in place of the member; the exception appears only as text.
         StringBuilder buf = new StringBuilder();
         buf.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ")
                 .append(e.toString());
         throw new RuntimeException(buf.toString());
      }

      return lmh;
   }

   /**
    * First-call path for a call site: info holds every call argument, boxed, with the selector
    * last.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup,MutableCallSite callSite,String name,MethodType mtype,Object[] info){
      try{
         //get the next mh & pass it on
         long encodedSelector = ((Long)info[info.length-1]).longValue();
         // Retargets before invoking, so later calls on this site go straight to the member
         // handle; explicitCastArguments adapts its exact types to the site's declared type.
         MethodHandle target = createHandle21(lookup, callSite, name, mtype, encodedSelector);
         callSite.setTarget(MethodHandles.explicitCastArguments(target, mtype));
         // This first call runs the handle directly; asSpreader spreads all info.length elements,
         // selector included, and the dropped trailing argument absorbs the selector.
         return (Object)target
                 .asSpreader(Object[].class, info.length)
                 .invoke(info);
      }catch(Throwable t){
         // Passes any Throwable on unchanged, checked ones included.
         throw rethrow(t);
      }
   }

   /**
    * Creates a site whose initial target gathers all its arguments into an Object[] and calls the
    * invokeHandle handle with lookup, site, name and type bound in front. That call replaces the
    * target, so later calls bypass the collector once linking succeeds.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType mtype){
      MutableCallSite target = new MutableCallSite(mtype);
      try{
         MethodHandle caster = MethodHandles.insertArguments(
           invokeHandle().asCollector(Object[].class, mtype.parameterCount()), 0, lookup, target, name, mtype);
         target.setTarget(MethodHandles.explicitCastArguments(caster, mtype));

      }catch (Exception e){
         // The message names the call-site name and type and keeps the original exception as the
         // cause.
         StringBuilder buf = new StringBuilder();
         buf.append("").append(" : ").append(name).append(" : ").append(mtype.toString());
         throw new RuntimeException(buf.toString(),e);
      }
      return target;
   }

   /**
    * The unchecked cast to T is erased, so t is thrown as it is whatever its type; the
    * RuntimeException return type lets callers write throw rethrow(t) to satisfy flow analysis.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
      throw (T) t;
   }

   /**
    * Gets a String from a lazily linked call site of type (int, long) String held in cell 0. The
    * site is made once by calling the handle in cell 1; a LinkageError during that is stored and
    * rethrown on every later call. invokeExact needs the exact type, which Linkage.site has
    * checked.
    */
   private static String decodeSite(int caller, long encodedSelector) {
      Linkage c = Linkage.cells.get(0);
      if (c == null) {
         try {
            c = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError e) {
            c = Linkage.keep(0, null, e);
         }
      }
      try {
         return (String) ((CallSite) c.get()).getTarget().invokeExact(caller, encodedSelector);
      } catch (Throwable t) {
         throw Linkage.<RuntimeException> pass(t);
      }
   }

   /**
    * Cell 1 holds the static bootstrap method of Strings, looked up with the (Lookup, String,
    * MethodType) CallSite type; a reflective failure becomes the matching LinkageError and is
    * kept.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage c = Linkage.cells.get(1);
      if (c == null) {
         try {
            c = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            c = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            c = Linkage.keep(1, null, e);
         }
      }
      return (MethodHandle) c.get();
   }

   /**
    * Standard bootstrap signature for an invokedynamic site without static arguments.
    */
   private static MethodType bootstrapType() {
      Class<?>[] idx = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, idx);
   }

   /**
    * Type of the decoding site: caller id and selector in, String out.
    */
   private static MethodType decodeType() {
      Class<?>[] idx = { int.class, long.class };
      return MethodType.methodType(String.class, idx);
   }

   /**
    * Cell 2 holds a static handle of this class with invokeType, the type bootstrapSite adapts
    * with asCollector; failures are kept as in cell 1.
    */
   private static MethodHandle invokeHandle() {
      Linkage c = Linkage.cells.get(2);
      if (c == null) {
         try {
            c = Linkage.keep(2, MethodHandles.lookup().findStatic(IndyLinker2.class, "", invokeType()), null);
         } catch (ReflectiveOperationException e) {
            c = Linkage.keep(2, null, Linkage.failure(e));
         } catch (LinkageError e) {
            c = Linkage.keep(2, null, e);
         }
      }
      return (MethodHandle) c.get();
   }

   /**
    * Matches what bootstrapSite binds: lookup, site, name and type first, then the collected
    * Object[] of call arguments.
    */
   private static MethodType invokeType() {
      Class<?>[] idx = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
         Object[].class };
      return MethodType.methodType(Object.class, idx);
   }

   /**
    * Lazily linked call sites and method handles, each kept once per cell together with any linkage error.
    */
   private final static class Linkage {

      /**
       * Cell 0 holds the decoding site, cell 1 the bootstrap handle, cell 2 the invoke handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

      /**
       * Every call to keep in this class passes either a value with a null error or null with an
       * error.
       */
      final Object value;

      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Stores only if the cell is still empty, so under concurrent first use one Linkage wins and
       * every caller gets that one back, possibly not the one it built.
       */
      static Linkage keep(int caller, Object item, LinkageError error) {
         cells.compareAndSet(caller, null, new Linkage(item, error));
         return cells.get(caller);
      }

      /**
       * A stored error is thrown on each call, so a failed linkage stays failed.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes a bootstrap with idx as its arguments (lookup, name, type). A result that is not a
       * CallSite, or whose target type differs from idx[2], raises a RuntimeException that is
       * wrapped in BootstrapMethodError below; Errors from the bootstrap pass through unwrapped.
       */
      static Object site(MethodHandle bootstrap, Object... idx) {
         try {
            Object r = bootstrap.invokeWithArguments(idx);
            if (!(r instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) r).getTarget().type().equals(idx[2])) {
               throw new WrongMethodTypeException();
            }
            return r;
         } catch (final Error x) {
            throw x;
         } catch (final Throwable x) {
            throw new BootstrapMethodError(x);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first, then invokes it and
       * passes the result through an identity handle of the class in idx[2], which casts or
       * unboxes it to that type. The BootstrapMethodError for a bad signature is an Error and so
       * escapes unwrapped.
       */
      static Object constant(MethodHandle bootstrap, Object... idx) {
         try {
            if (bootstrap.type().parameterCount() < 2
               || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object r = bootstrap.invokeWithArguments(idx);
            return MethodHandles.identity((Class<?>) idx[2]).invoke(r);
         } catch (final Error x) {
            throw x;
         } catch (final Throwable x) {
            throw new BootstrapMethodError(x);
         }
      }

      /**
       * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it is;
       * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
       * matching errors, and any other kind gets IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError failureInstance = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            failureInstance = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            failureInstance = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            failureInstance = new NoSuchFieldError(e.getMessage());
         }
         // The cause is the exception's own cause when present, else the exception itself.
         failureInstance.initCause((e.getCause() == null) ? e : e.getCause());
         return failureInstance;
      }

      /**
       * Same unchecked rethrow as the outer class's rethrow, used by decodeSite.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }

   }
}
