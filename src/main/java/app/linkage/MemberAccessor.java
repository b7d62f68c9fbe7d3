/*
 * Wraps one field or method that is registered with AccessBridge under a per-instance integer
 * handle, and forwards each typed get or set call to AccessBridge with that handle. A static part
 * links dynamic call sites. Each site starts bound to invokeBootstrap, which on first use reads a
 * packed long from the call's last argument and resolves it through the cacheTable/nameTable pair
 * to a Field or Method. It then builds a MethodHandle for the requested access kind and rebinds
 * the site, so later calls go straight to the member. Resolved objects replace their string
 * entries, so each entry is parsed once, and Linkage keeps the first value or error stored in each
 * of its three lazy cells.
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

public class MemberAccessor {

   /**
    * Shared by all instances and pre-incremented, so the first accessor gets handle 1 and each
    * later one the next integer.
    */
   private static int instanceCounter = 0;

   /**
    * Key under which AccessBridge holds this member; every get, set and name call passes it.
    */
   private int  handle;
   /**
    * Set only when registration throws; only isFailed reads it.
    */
   private boolean failed;
   private boolean checked;
   /**
    * The string actually registered, including the prefix added when isOpt is true.
    */
   private String signature;

   /**
    * Turns the signature class into a descriptor string through DescriptorEncoder, then registers
    * exactly as the String form does.
    */
   public MemberAccessor(Class cls, String name, boolean readwrite, boolean checked, Class signature) {
      this(cls, name, readwrite, checked, DescriptorEncoder.descriptorOf(signature));
   }

   /**
    * Passes isOpt as false, so the signature is registered without a prefix.
    */
   public MemberAccessor(Class cls, String name, boolean readwrite, boolean checked, String signature) {
      this(cls, name, readwrite, checked, signature, false);
   }

   public MemberAccessor(Class cls, String name, boolean readwrite, boolean checked, String signature, boolean isOpt) {
      this.checked = checked;
      // The handle is taken before registration, so even a failed accessor owns a distinct handle.
      handle = ++instanceCounter;
   
      // When isOpt is set, a string produced by decryptString is put in front of the signature
      // before registration.
      if(isOpt) {
         signature = decryptString(287, 350751081258300L) + signature;
      }
   
      try {
         // readwrite picks AccessBridge.t over AccessBridge.u; both get the same handle, class,
         // name, signature and checked flag.
         if(readwrite) {
            AccessBridge.t(handle, cls, name, signature, checked);
         } else {
            AccessBridge.u(handle, cls, name, signature, checked);
         }
      } catch (Exception e) {
         failed = true;
      }

      this.signature = signature;
   }

   /**
    * Each getter passes the handle and target object to its own AccessBridge method and returns
    * that result unchanged.
    */
   public boolean     getBoolean(Object object)        { return AccessBridge.v  (handle, object); }
   public char        getChar(Object object)           { return AccessBridge.w  (handle, object); }
   public short       getShort(Object object)          { return AccessBridge.x  (handle, object); }
   public int         getInt(Object object)            { return AccessBridge.y  (handle, object); }
   public long        getLong(Object object)           { return AccessBridge.z  (handle, object); }
   public float       getFloat(Object object)          { return AccessBridge.aa (handle, object); }
   public double      getDouble(Object object)         { return AccessBridge.bb (handle, object); }
   public Object      getObject(Object object)         { return AccessBridge.cc (handle, object); }

   /**
    * Array reads follow the same pattern, one AccessBridge method per element type.
    */
   public boolean[]   getBooleanArray(Object object)   { return AccessBridge.dd(handle, object); }
   public char[]      getCharArray(Object object)      { return AccessBridge.ee(handle, object); }
   public short[]     getShortArray(Object object)     { return AccessBridge.ff(handle, object); }
   public int[]       getIntArray(Object object)       { return AccessBridge.gg(handle, object); }
   public long[]      getLongArray(Object object)      { return AccessBridge.hh(handle, object); }
   public float[]     getFloatArray(Object object)     { return AccessBridge.ii(handle, object); }
   public double[]    getDoubleArray(Object object)    { return AccessBridge.jj(handle, object); }
   public Object[]    getObjectArray(Object object)    { return AccessBridge.kk(handle, object); }

   /**
    * Each setter hands the handle, target and value to a distinct AccessBridge method and returns
    * nothing.
    */
   public void        setBoolean(Object object, boolean value)          { AccessBridge.ll(handle, object, value); }
   public void        setChar(Object object, char value)                { AccessBridge.mm(handle, object, value); }
   public void        setShort(Object object, short value)              { AccessBridge.nn(handle, object, value); }
   public void        setInt(Object object, int value)                  { AccessBridge.oo(handle, object, value); }
   public void        setLong(Object object, long value)                { AccessBridge.pp(handle, object, value); }
   public void        setFloat(Object object, float value)              { AccessBridge.qq(handle, object, value); }
   public void        setDouble(Object object, double value)            { AccessBridge.rr(handle, object, value); }
   public void        setObject(Object object, Object value)            { AccessBridge.ss(handle, object, value); }

   /**
    * Array writes pass the array reference itself as the value.
    */
   public void        setBooleanArray(Object object, boolean[] value)   { AccessBridge.tt(handle, object, value); }
   public void        setCharArray(Object object, char[] value)         { AccessBridge.uu(handle, object, value); }
   public void        setShortArray(Object object, short[] value)       { AccessBridge.vv(handle, object, value); }
   public void        setIntArray(Object object, int[] value)           { AccessBridge.ww(handle, object, value); }
   public void        setLongArray(Object object, long[] value)         { AccessBridge.xx(handle, object, value); }
   public void        setFloatArray(Object object, float[] value)       { AccessBridge.yy(handle, object, value); }
   public void        setDoubleArray(Object object, double[] value)     { AccessBridge.zz(handle, object, value); }
   public void        setObjectArray(Object object, Object[] value)     { AccessBridge.aaa(handle, object, value); }

   public boolean isFailed()       { return failed; }
   /**
    * The name is fetched from AccessBridge on each call rather than stored here.
    */
   public String  getMemberName()  { return AccessBridge.gfn(handle); }
   public boolean isChecked()      { return checked; }
   public String  getSignature()   { return signature; }

   /**
    * Static and shared by every instance; set and read only through the two accessors below.
    */
   private static String[] stringTable;

   public static void setStringTable(String[] stringTable) {
      MemberAccessor.stringTable= stringTable;
   }

   public static String[] getStringTable() {
      return stringTable;
   }

   /**
    * Parallel tables indexed by entry: cacheTable holds the raw string until it is replaced by the
    * resolved Class, Field or Method, and nameTable holds the decoded text. The index taken from a
    * data word must be 0 to 4, or the array access throws.
    */
   private static final Object[] cacheTable = new Object[5];
   private static final String[] nameTable = new String[5];

   // Decodes the table entry selected by the upper bits of data with a XOR key taken from its lower bits.
   private static int decodeEntry(long data) {
      // The top 18 bits of the data word give the entry index.
      final int active= (int)(data >>> 46L);
      // A filled nameTable slot means the entry was already decoded, so decoding happens at most
      // once per entry.
      if (nameTable[active] != null) return active;
      final Object decoded = cacheTable[active];
      // An entry already replaced by a resolved object has nothing left to decode.
      if (!(decoded instanceof String)) return active;
      String name = (String)decoded;
      // Bits 42 to 47 choose the seed through the switch below.
      final int shift = (int)(data >>> 42L & 63L);
      int seed = 0;
      // Values 0 to 62 each map to a distinct seed, and 63 reaches the default.
      switch(shift){
         case 0:  seed= 28; break;
         case 1:  seed= 4; break;
         case 2:  seed= 16; break;
         case 3:  seed= 51; break;
         case 4:  seed= 21; break;
         case 5:  seed= 57; break;
         case 6:  seed= 18; break;
         case 7:  seed= 33; break;
         case 8:  seed= 41; break;
         case 9:  seed= 9; break;
         case 10: seed= 17; break;
         case 11: seed= 14; break;
         case 12: seed= 5; break;
         case 13: seed= 24; break;
         case 14: seed= 10; break;
         case 15: seed= 1; break;
         case 16: seed= 20; break;
         case 17: seed= 3; break;
         case 18: seed= 36; break;
         case 19: seed= 35; break;
         case 20: seed= 56; break;
         case 21: seed= 32; break;
         case 22: seed= 37; break;
         case 23: seed= 39; break;
         case 24: seed= 38; break;
         case 25: seed= 11; break;
         case 26: seed= 12; break;
         case 27: seed= 31; break;
         case 28: seed= 59; break;
         case 29: seed= 34; break;
         case 30: seed= 53; break;
         case 31: seed= 55; break;
         case 32: seed= 8; break;
         case 33: seed= 43; break;
         case 34: seed= 2; break;
         case 35: seed= 44; break;
         case 36: seed= 54; break;
         case 37: seed= 42; break;
         case 38: seed= 29; break;
         case 39: seed= 62; break;
         case 40: seed= 61; break;
         case 41: seed= 50; break;
         case 42: seed= 45; break;
         case 43: seed= 7; break;
         case 44: seed= 0; break;
         case 45: seed= 52; break;
         case 46: seed= 60; break;
         case 47: seed= 13; break;
         case 48: seed= 27; break;
         case 49: seed= 23; break;
         case 50: seed= 30; break;
         case 51: seed= 15; break;
         case 52: seed= 26; break;
         case 53: seed= 25; break;
         case 54: seed= 19; break;
         case 55: seed= 48; break;
         case 56: seed= 40; break;
         case 57: seed= 58; break;
         case 58: seed= 46; break;
         case 59: seed= 63; break;
         case 60: seed= 6; break;
         case 61: seed= 47; break;
         case 62: seed= 22; break;
         default: seed = 49; break;
      }
      // Six 7-bit groups are read from bits 35..41 down to bits 0..6, and the seed is subtracted
      // from each modulo 128. Example: group 10 with seed 28 gives -18, which becomes 110.
      final int[] key = new int[6];
      for(int i=0; i<key.length; ++i){
         final int keyBits= (int)(data >>> 7L*(5-i) & 127L);
         int delta = keyBits-seed;
         if(delta<0){
            delta+= (1<<7);
         }
         key[i]= delta;
      }
      final char[] cache = name.toCharArray();
      // Characters are XORed with the key, cycling every six characters; a zero key value stops
      // the loop and leaves the remaining characters unchanged.
      for(int i=0; i<cache.length; ++i){
         final int keyPart = key[i%key.length];
         if(keyPart==0) break;
         cache[i]^= keyPart;
      }
      name= new String(cache);
      // Caching the decoded text makes the check at the top return early on every later call.
      nameTable[active] = name;
      return active;
   }

   static {
      // Entry 1 starts as int.class with its name already filled in, so decodeEntry returns at
      // once and resolveClass hands back int.class.
      cacheTable[0]= "";
      cacheTable[1]= int.class;
      nameTable[1]= "java/lang/Integer";
      cacheTable[2]= "";
      cacheTable[3]= "";
      cacheTable[4]= "";
   }

   private static Class resolveClass(long data) {
      final int active= decodeEntry(data);
      final Object decoded = cacheTable[active];
      try{
         if(decoded instanceof String){
            // The decoded text is loaded as a class name, and the Class replaces the string so
            // later lookups skip loading.
            final Class loaded = Class.forName(nameTable[active]);
            cacheTable[active] = loaded;
            return loaded;
         }
      } catch(Exception e){
         // Only the exception's text is carried into the RuntimeException.
         throw new RuntimeException(e.toString());
      }
      return (Class)decoded;
   }

   /**
    * Matches declared fields only, by equal name and identical type; returns null when none match.
    */
   private static Field findDeclaredField(Class cl, String n, Class t){
       Field[] fields = cl.getDeclaredFields();
       for(Field f: fields){
           if(f.getName().equals(n) && f.getType()==t) return f;
       }
       return null;
   }

   /**
    * After the class's own fields, searches its interfaces depth-first in getInterfaces order;
    * superclasses are not visited here.
    */
   private static Field findField(Class cl, String n, Class t){
       Field f = findDeclaredField(cl, n, t);
       if(f!=null) return f;

       Class[] supers = cl.getInterfaces();
       if(supers!=null){
           for(int i=0; i<supers.length; i++){
               f= findField(supers[i], n, t);
               if(f!=null) return f;
           }
       }

       return null;
   }

   // Entry format: owner class id, field name and field type id, separated by '\b'.
   private static Field resolveField(long data){
      final int active= decodeEntry(data);
      final Object decoded = cacheTable[active];
      if (decoded instanceof String) {
         Field  decoded2;
         final String name = nameTable[active];
         int pos1;
         int pos0= name.indexOf('\b');
         // The owner and type ids are base-36 longs that are themselves packed data words, so they
         // are decoded and cached through the same tables.
         final Class cls= resolveClass(Long.parseLong(name.substring(0,pos0),36));

         pos1= name.indexOf('\b',++pos0);
         final String nm = name.substring(pos0, pos1);
         final Class type= resolveClass(Long.parseLong(name.substring(pos1+1),36));

         Class cl= cls;
         while(true){
             decoded2= findDeclaredField(cl, nm, type);
             if(decoded2!=null) break;

             // At each class in the chain, its interfaces are searched before moving to the
             // superclass.
             Class[] supers = cl.getInterfaces();
             if(supers!=null){
                 for(int i=0; i<supers.length; i++){
                     Field f= findField(supers[i], nm, type);
                     if(f!=null){
                         cacheTable[active]= f;
                         return f;
                     }
                 }
             }

             // The search fails only after java.lang.Object has been checked, and reports the
             // owner, type and field name.
             if(cl.getName().equals("java.lang.Object")){
                 StringBuffer sb= new StringBuffer();
                 sb.append("NoSuchFieldException in ").append(cls.getName());
                 sb.append(' ').append(type.getName());
                 sb.append(' ').append(nm);
                 throw new RuntimeException(sb.toString());
             }

             cl= cl.getSuperclass();
             // A null superclass, as for an interface owner, switches the walk to the class
             // resolved from a fixed id.
             if(cl==null) {
                 cl= resolveClass(247872759415058L);
             }
         }

         // The Field replaces the string entry, so the next call returns it from the final line.
         cacheTable[active]= decoded2;
         return decoded2;
      }
      return (Field)decoded;
   }

   /**
    * Requires an equal name, an identical return type, the same parameter count and each parameter
    * type identical in order.
    */
   private static Method findDeclaredMethod(Class cl, String s, Class ret, int argn, Class[] args){
       Method[] methods= cl.getDeclaredMethods();
       for(Method m:methods){
           if(!m.getName().equals(s)) continue;
           if(m.getReturnType()!=ret) continue;
           Class[] mArgs= m.getParameterTypes();
           if(mArgs.length!=argn) continue;
           int i=0;
           for(; i<argn; i++){
               if(mArgs[i]!=args[i]) break;
           }
           if(i==argn) return m;
       }

       return null;
   }

   /**
    * Declared methods first, then the interfaces recursively; superclasses are left to the caller.
    */
   private static Method findMethod(Class cl, String s, Class ret, int argn, Class[] args){
       Method m = findDeclaredMethod(cl, s, ret, argn, args);
       if(m!=null) return m;

       Class[] supers = cl.getInterfaces();
       if(supers!=null){
           for(int i=0; i<supers.length; i++){
               m= findMethod(supers[i], s, ret, argn, args);
               if(m!=null) return m;
           }
       }

       return null;
   }

   // Entry format: owner class id, method name, parameter type ids and return type id, separated by '\b'.
   private static Method resolveMethod(long data) {
      final int active= decodeEntry(data);
      final Object decoded = cacheTable[active];
      if (decoded instanceof String) {
         Method decoded2= null;
         final String name = nameTable[active];
         int pos1;
         int pos0= name.indexOf('\b');
         final Class cls= resolveClass(Long.parseLong(name.substring(0,pos0),36));

         pos1= name.indexOf('\b',++pos0);
         final String nm = name.substring(pos0, pos1);
         Class ret= null;
         int pcount= -1;

         // pcount counts the '\b' separators after the name, so every id, including the final
         // return-type id, must end with '\b'. Example: owner, name, then "P1\bR\b" gives pcount
         // 2, one parameter and return type R.
         int ipos0= pos1;
         while (true) {
            pcount++;
            ipos0++;
            if ((ipos0 = name.indexOf('\b', ipos0)) > -1) continue; else break;
         }
         // All ids but the last are parameter types.
         final Class[] types= new Class[pcount-1];

         int ipos1= ++pos1;
         // Every id is resolved into ret, and only the earlier ones are also stored in types, so
         // ret ends as the last id.
         for (int i=0; i<pcount; ++i) {
            ipos1= name.indexOf('\b', ipos1);
            ret= resolveClass(Long.parseLong(name.substring(pos1, ipos1), 36));
            if (i < types.length) types[i] = ret;
            pos1= ++ipos1;
         }

         // First pass: declared methods along the superclass chain, up to and including
         // java.lang.Object.
         Class cl= cls;
         while(true){
            decoded2= findDeclaredMethod(cl, nm, ret, types.length, types);
            if(decoded2!=null){
                cacheTable[active]= decoded2;
                return decoded2;
            }

            if(cl.getName().equals("java.lang.Object")) break;

            cl= cl.getSuperclass();
            // A null superclass switches to the fixed fallback class, and continue tests that
            // class at once.
            if(cl==null) {
                cl = resolveClass(247872759415058L);
                continue;
            }
         }

         // Second pass: the same chain again, this time searching each class's interfaces.
         cl= cls;
         while(true){
            Class[] supers = cl.getInterfaces();
            if(supers!=null){
                for(int i=0; i<supers.length; i++){
                    decoded2= findMethod(supers[i], nm, ret, types.length, types);
                    if(decoded2!=null){
                        cacheTable[active]= decoded2;
                        return decoded2;
                    }
                }
            }

            if(cl.getName().equals("java.lang.Object")) break;

            cl= cl.getSuperclass();
            if(cl==null){
                cl= resolveClass(247872759415058L);
            }
         }

         // The message lists the owner, return type, name and parameter types, separated by ", ".
         StringBuffer sb= new StringBuffer();
         sb.append("NoSuchMethodException in ").append(cls.getName());
         sb.append(' ').append(ret.getName());
         sb.append(' ').append(nm).append('(');
         int i=0;
         for(; i<types.length; i++){
            sb.append(types[i].getName());
            if(i+1<types.length){
                sb.append(", ");
            }
         }
         sb.append(')');

         throw new RuntimeException(sb.toString());
      }
      return (Method)decoded;
   }

   // The first character of the call name selects the kind of field or method access.
   private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite site,
      final String name, final MethodType callType, final long data) {
      final char type= name.charAt(0);
      Field field= null;
      Method method= null;

      try {
         final MethodHandle handle;
         // Four characters select field access, and any other character takes the method branch.
         if (type == (char)'Z' || type == (char)'\u00f2' || type == (char)'\u00fc' || type == (char)'\u00df') {
            field= resolveField(data);
            final Class cl= field.getDeclaringClass();
            final String fieldName= field.getName();
            final Class fieldType= field.getType();
            if (type == (char)'Z') {
               handle= caller.findGetter(cl, fieldName, fieldType);
            } else if (type == (char)'\u00f2') {
               handle= caller.findSetter(cl, fieldName, fieldType);
            } else if (type == (char)'\u00fc') {
               handle= caller.findStaticGetter(cl, fieldName, fieldType);
            } else {
               handle= caller.findStaticSetter(cl, fieldName, fieldType);
            }
         } else {
            method= resolveMethod(data);
            final Class cl= method.getDeclaringClass();
            final String methodName= method.getName();
            // The type is built from the reflected method, so the lookup matches it exactly.
            final MethodType methodType= MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (type == (char)'D') {
               handle= caller.findVirtual(cl, methodName, methodType);
            } else if (type == (char)'\u00f3') {
               handle= caller.findStatic(cl, methodName, methodType);
            } else {
               handle= caller.findSpecial(cl, methodName, methodType, caller.lookupClass());
            }
         }
         // The call site's last parameter is the long data word, so it is dropped here. Example:
         // site type (Object,long)int and getter (Object)int become (Object,long)int.
         return MethodHandles.dropArguments(handle, callType.parameterCount()-1, long.class);
      } catch (final Exception ouch) {
         StringBuilder sb= new StringBuilder();
         sb.append(ouch.getClass().getName());
         sb.append(" : ");
         sb.append(((field!=null)?field.toString():((method!=null)?method.toString():" null ")));
         sb.append(" : ");
         sb.append(ouch.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static Object invokeBootstrap(final MethodHandles.Lookup caller, final MutableCallSite site,
      final String name, final MethodType callType, final Object[] args) {
      try {
         // The data word arrives boxed as a Long because every argument was collected into an
         // Object[].
         final MethodHandle handle= resolveHandle(caller, site, name, callType, ((Long)args[args.length-1]).longValue());
         // The site is relinked before the call, so every later call skips this bootstrap;
         // explicitCastArguments adapts the handle to the site's exact type.
         site.setTarget(MethodHandles.explicitCastArguments(handle, callType));
         // The first call is completed here with all arguments spread back out; the data word is
         // ignored by the dropped parameter.
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (final Throwable cause) {
         // pass rethrows the original throwable unchanged, checked exceptions included.
         throw Linkage.pass(cause);
      }
   }

   private static CallSite createCallSite(final MethodHandles.Lookup caller, final String name, final MethodType callType) {
      final MutableCallSite site= new MutableCallSite(callType);
      try {
         final MethodHandle method= invokeBootstrapHandle();
         // asCollector gathers all call-site arguments into one Object[], and insertArguments
         // binds caller, site, name and callType in front.
         final MethodHandle handle= MethodHandles.insertArguments(method.asCollector(Object[].class,callType.parameterCount()),0,caller,site,name,callType);
         // Until the first call relinks it, the site's target is this bootstrap-bound handle.
         site.setTarget(MethodHandles.explicitCastArguments(handle,callType));
         return site;
      } catch (final Exception ouch) {
         throw new RuntimeException(""+" : "+name+" : "+callType.toString(),ouch);
      }
   }

   private static String decryptString(final int value0, final long value1) {
      // Cell 0 holds the call site, which is built on first use.
      Linkage decrypted= Linkage.cells.get(0);
      if (decrypted == null) {
         try {
            // Linkage.site invokes Strings.bootstrap and checks that the returned call site has
            // the (int,long)String type.
            decrypted= Linkage.keep(0, Linkage.site(createCallSiteHandle(),MethodHandles.lookup(),"",decryptType()),null);
         } catch (final LinkageError bne) {
            // A LinkageError is stored in the cell, so every later call rethrows the same error.
            decrypted= Linkage.keep(0, null, bne);
         }
      }
      try {
         // invokeExact needs the target to be exactly (int,long)String, which the check in site
         // guarantees.
         return (String)((CallSite)decrypted.get()).getTarget().invokeExact(value0,value1);
      } catch (final Throwable t) {
        throw Linkage.pass(t);
      }
   }

   private static MethodHandle createCallSiteHandle() {
      // Cell 1 caches the Strings.bootstrap handle, or the error from looking it up.
      Linkage decrypted= Linkage.cells.get(1);
      if (decrypted == null) {
         try {
            decrypted= Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap",createCallSiteType()),null);
         } catch (final ReflectiveOperationException bne) {
            decrypted= Linkage.keep(1,null,Linkage.failure(bne));
         } catch (final LinkageError bne) {
            decrypted= Linkage.keep(1,null,bne);
         }
      }
      return (MethodHandle)decrypted.get();
   }

   private static MethodType createCallSiteType() {
      final Class<?>[] decrypted= new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
      return MethodType.methodType(CallSite.class,decrypted);
   }

   private static MethodType decryptType() {
      final Class<?>[] decrypted= new Class<?>[]{int.class,long.class};
      return MethodType.methodType(String.class,decrypted);
   }

   private static MethodHandle invokeBootstrapHandle() {
      // Cell 2 caches the handle that createCallSite binds as each site's first target.
      Linkage decrypted= Linkage.cells.get(2);
      if (decrypted == null) {
         try {
            decrypted= Linkage.keep(2, MethodHandles.lookup().findStatic(MemberAccessor.class,"",invokeBootstrapType()),null);
         } catch (final ReflectiveOperationException bne) {
            decrypted= Linkage.keep(2,null,Linkage.failure(bne));
         } catch (final LinkageError bne) {
            decrypted= Linkage.keep(2,null,bne);
         }
      }
      return (MethodHandle)decrypted.get();
   }

   private static MethodType invokeBootstrapType() {
      final Class<?>[] decrypted= new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
      return MethodType.methodType(Object.class,decrypted);
   }

   private final static class Linkage {
      /**
       * Three slots, indexed 0, 1 and 2 by decryptString, createCallSiteHandle and
       * invokeBootstrapHandle.
       */
      final static AtomicReferenceArray<Linkage> cells= new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      Linkage(final Object value, final LinkageError error) {
         this.value= value;
         this.error= error;
      }

      /**
       * compareAndSet only fills an empty slot, and the stored value is returned, so racing
       * threads all get the first result.
       */
      static Linkage keep(final int cell, final Object value, final LinkageError error) {
         cells.compareAndSet(cell,null,new Linkage(value,error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error, if any, on every call instead of returning the value.
       */
      Object get() {
         if (this.error != null) throw this.error; else return this.value;
      }

      static Object site(final MethodHandle bootstrap, final Object... args) {
         try {
            final Object object= bootstrap.invokeWithArguments(args);
            if (object instanceof CallSite) {
               // args[2] must be the requested MethodType; a mismatched target type is rejected.
               if (!((CallSite)object).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
               return object;
            }
            throw new ClassCastException();
         } catch (final Error error) {
            throw error;
         } catch (final Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(final MethodHandle bootstrap, final Object... args) {
         try {
            // Only accepts a bootstrap with at least two parameters whose first is a Lookup.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The result is cast through an identity handle for the class in args[2].
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (final Error error) {
            throw error;
         } catch (final Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(final ReflectiveOperationException ex) {
         // An existing LinkageError cause is returned as is.
         if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
         LinkageError le= new IncompatibleClassChangeError(ex.getMessage());
         // These checks run in order, and a later match replaces an earlier one.
         if (ex instanceof IllegalAccessException) le= new IllegalAccessError(ex.getMessage());
         if (ex instanceof NoSuchMethodException) le= new NoSuchMethodError(ex.getMessage());
         if (ex instanceof NoSuchFieldException) le= new NoSuchFieldError(ex.getMessage());
         // Chains the original cause when there is one, otherwise the exception itself.
         return (LinkageError)le.initCause((ex.getCause() == null) ? ex : ex.getCause());
      }

      /**
       * The unchecked cast lets any throwable escape without being declared; the method never
       * returns, and the return type lets callers write "throw pass(t)".
       */
      static <T extends Throwable> RuntimeException pass(final Throwable x) throws T {
         throw (T)x;
      }
   }
 
}
