/*
 * Binds three double fields and four methods of the class in TypeConstants.VECTOR_CLASS when an
 * instance is built, using the inherited bindField and bindMethod helpers, and exposes them
 * through small wrappers that box their arguments into Object arrays. The member names come from
 * eight stringSite methods. Each one lazily builds a CallSite from the static bootstrap method
 * found on Strings, stores it in its own slot of the shared CallSiteCell array, and then invokes
 * it with an int index and a long key. A second, reflective path runs resolveString, then
 * resolveClass, resolveField or resolveMethod, then createMethodHandle and the bootstrap methods:
 * it turns a packed long into a table slot, rebuilds a name from that slot's string, and caches
 * the resulting Class, Field or Method in resolvedObjects. The static initializer fills those
 * tables before any resolution can run.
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

public class IndyDoubleAccessor extends MemberBinding {
  /**
   * Bound with a void return and three double parameters; createVector calls it with no target
   * object.
   */
  private final Invoker vectorSetter;
  /**
   * Bound with three double parameters and a return of the vector class; invokeWithVector calls it
   * on a given target.
   */
  private final Invoker vectorInvoker;
  /**
   * Takes one vector-class argument and returns a double; getKeyedDouble calls it.
   */
  private final Invoker pairGetter;
  /**
   * Has the same signature as pairGetter, but its name source and boolean flag depend on the major
   * version checked in the constructor.
   */
  private final Invoker pairGetterLegacy;

  /**
   * Each of the three accessors is bound to a double field named by its own stringSite call; the
   * getPrimary, getSecondary and getTertiary wrappers read through them.
   */
  private final MemberAccessor primaryGetter;
  private final MemberAccessor secondaryGetter;
  private final MemberAccessor tertiaryGetter;

  public IndyDoubleAccessor() {
    super(TypeConstants.VECTOR_CLASS);

    // Each stringSite call passes a distinct index and the same long key, and the returned String
    // is the member name handed to bindField.
    primaryGetter = bindField(stringSite0( 2975, 320959879080232L), true, double.class);
    secondaryGetter = bindField(stringSite1( 2976, 320959879080232L), true, double.class);
    tertiaryGetter = bindField(stringSite2( 2977, 320959879080232L), true, double.class);
    vectorInvoker = bindMethod(stringSite3( 2978, 320959879080232L), true, TypeConstants.VECTOR_CLASS, double.class, double.class, double.class);
    pairGetter = bindMethod(stringSite4( 2979, 320959879080232L), true, double.class, TypeConstants.VECTOR_CLASS);
    // The threshold is inclusive: major version 23 or higher takes the stringSite5 name with flag
    // false, while 22 takes the stringSite6 name with flag true.
    if (GameVersion.getMajorVersion() >= 23)
      pairGetterLegacy =
          bindMethod(
              stringSite5( 2980, 320959879080232L),
              false,
              double.class,
              TypeConstants.VECTOR_CLASS);
    else
      pairGetterLegacy =
          bindMethod(
              stringSite6( 2981, 320959879080232L),
              true,
              double.class,
              TypeConstants.VECTOR_CLASS);
    // Bound last, and with flag false like the version-23 branch above.
    vectorSetter = bindMethod(stringSite7( 2982, 320959879080232L), false, void.class, double.class, double.class, double.class);
  }

  public Object invokeWithVector(Object target, double axisA, double axisB, double axisC) {
    // The three doubles are autoboxed to Double inside the argument array; the call returns
    // whatever vectorInvoker returns for the target.
    return vectorInvoker.invoke(target, new Object[]{axisA, axisB, axisC});
  }

  public double getIndexedDouble(Object target, Object index) {
    // Goes through pairGetterLegacy, so which member is read depends on the version branch chosen
    // in the constructor.
    return pairGetterLegacy.invokeDouble(target, new Object[]{index});
  }

  public double getPrimaryDouble(Object target) {
    return primaryGetter.getDouble(target);
  }

  public double getSecondaryDouble(Object target) {
    return secondaryGetter.getDouble(target);
  }

  public double getTertiaryDouble(Object target) {
    return tertiaryGetter.getDouble(target);
  }

  public double getKeyedDouble(Object target, Object key) {
    // Goes through pairGetter, which the constructor binds regardless of version.
    return pairGetter.invokeDouble(target, new Object[]{key});
  }

  public Object createVector(double axisA, double axisB, double axisC) {
    // No target object is passed, only the boxed three-element argument array.
    return vectorSetter.invoke(new Object[]{Double.valueOf(axisA), Double.valueOf(axisB), Double.valueOf(axisC)});
  }

  /**
   * Each slot holds a String that still needs decoding, a preloaded Class, or, after resolution,
   * the Class, Field or Method it resolved to; slot numbers come from encoded >>> 46.
   */
  static private Object[] resolvedObjects = new Object[5];
  /**
   * A non-null entry means the name for that slot is already decoded, so resolveString returns at
   * once.
   */
  static private String[] resolvedNames = new String[5];

  static {
    // Runs when the class initializes, so both tables are populated before any static resolve
    // method can read them.
    initResolvedTable();
  }

  // Decodes table entry (encoded >>> 46) with a key built from the lower bits of encoded.
  private static int resolveString(long encoded) {
    // The top 18 bits pick the slot, and the tables have only five slots, so any value above 4
    // here throws ArrayIndexOutOfBoundsException; for example, encoded = 3L << 46 selects slot 3.
    int resolvedID = (int) (encoded >>> 46);

    int nextKeyIdx = 0;

    // Decoding runs at most once per slot in single-threaded use, because the decoded name is
    // stored below.
    if (resolvedNames[resolvedID] != null) {
      return resolvedID;
    }

    Object nameKey = resolvedObjects[resolvedID];
    // Slots holding a Class, Field or Method are returned without decoding; they have either been
    // resolved already or were preloaded.
    if (!(nameKey instanceof String)) {
      return resolvedID;
    }

    // Bits 42 to 47 form a 6-bit selector in the range 0 to 63. The switch maps each selector to a
    // distinct seed in the same range, so selector 63 is the only one that reaches the default.
    int stringKeyID = (int) ((encoded >>> 42) & 0x3f);

    int stringKeySeed = 0;
    switch (stringKeyID) {
      case 0: stringKeySeed = 59; break;
      case 1: stringKeySeed = 53; break;
      case 2: stringKeySeed = 15; break;
      case 3: stringKeySeed = 60; break;
      case 4: stringKeySeed = 51; break;
      case 5: stringKeySeed = 37; break;
      case 6: stringKeySeed = 23; break;
      case 7: stringKeySeed = 0; break;
      case 8: stringKeySeed = 61; break;
      case 9: stringKeySeed = 56; break;
      case 10: stringKeySeed = 39; break;
      case 11: stringKeySeed = 55; break;
      case 12: stringKeySeed = 32; break;
      case 13: stringKeySeed = 17; break;
      case 14: stringKeySeed = 43; break;
      case 15: stringKeySeed = 12; break;
      case 16: stringKeySeed = 20; break;
      case 17: stringKeySeed = 18; break;
      case 18: stringKeySeed = 46; break;
      case 19: stringKeySeed = 7; break;
      case 20: stringKeySeed = 48; break;
      case 21: stringKeySeed = 6; break;
      case 22: stringKeySeed = 13; break;
      case 23: stringKeySeed = 11; break;
      case 24: stringKeySeed = 62; break;
      case 25: stringKeySeed = 42; break;
      case 26: stringKeySeed = 58; break;
      case 27: stringKeySeed = 5; break;
      case 28: stringKeySeed = 21; break;
      case 29: stringKeySeed = 40; break;
      case 30: stringKeySeed = 36; break;
      case 31: stringKeySeed = 52; break;
      case 32: stringKeySeed = 28; break;
      case 33: stringKeySeed = 27; break;
      case 34: stringKeySeed = 47; break;
      case 35: stringKeySeed = 54; break;
      case 36: stringKeySeed = 3; break;
      case 37: stringKeySeed = 63; break;
      case 38: stringKeySeed = 45; break;
      case 39: stringKeySeed = 24; break;
      case 40: stringKeySeed = 35; break;
      case 41: stringKeySeed = 10; break;
      case 42: stringKeySeed = 31; break;
      case 43: stringKeySeed = 9; break;
      case 44: stringKeySeed = 49; break;
      case 45: stringKeySeed = 4; break;
      case 46: stringKeySeed = 14; break;
      case 47: stringKeySeed = 50; break;
      case 48: stringKeySeed = 25; break;
      case 49: stringKeySeed = 33; break;
      case 50: stringKeySeed = 57; break;
      case 51: stringKeySeed = 22; break;
      case 52: stringKeySeed = 34; break;
      case 53: stringKeySeed = 44; break;
      case 54: stringKeySeed = 1; break;
      case 55: stringKeySeed = 2; break;
      case 56: stringKeySeed = 8; break;
      case 57: stringKeySeed = 29; break;
      case 58: stringKeySeed = 41; break;
      case 59: stringKeySeed = 30; break;
      case 60: stringKeySeed = 26; break;
      case 61: stringKeySeed = 19; break;
      case 62: stringKeySeed = 16; break;
      default: stringKeySeed = 38; break;
    }

    // Builds six key values from bits 0 to 41 of encoded, taking seven bits each from the highest
    // group down to the lowest.
    int[] stringKey = new int[6];
    for (int i = 0; i < 6; i++)
    {
      int nextChar = (int) ((encoded >>> (7 * (5 - i))) & 0x7f);
      nextChar -= stringKeySeed;
      // Subtracting the seed wraps modulo 128, so each key value stays in the range 0 to 127; for
      // example, a group of 10 with a seed of 15 gives -5, which becomes 123.
      if (nextChar < 0) nextChar += 128;
      stringKey[i] = nextChar;
    }

    char[] name = ((String) nameKey).toCharArray();
    for (int i = 0; i < name.length; i++) {
      // The six key values repeat across the string, so character 7 uses stringKey[1].
      int key = stringKey[i % stringKey.length];
      // A zero key value stops decoding at that position, and the characters after it keep their
      // stored values.
      if (key == 0) break;
      name[i] ^= key;
    }
    resolvedNames[resolvedID] = new String(name);

    return resolvedID;
  }

  /**
   * Slot 1 is preloaded with int.class and a name, so resolveString returns it immediately and
   * resolveClass yields int.class without loading anything. The other slots hold String entries
   * that are decoded on first use.
   */
  private static void initResolvedTable() {
    resolvedObjects[0] = "";
    resolvedObjects[1] = int.class;
    resolvedNames[1] = "java/lang/Integer";
    resolvedObjects[2] = "";
    resolvedObjects[3] = "";
    resolvedObjects[4] = "";
  }

  private static Class resolveClass(long encoded) {
    // Decodes the slot first, so resolvedNames holds the class name whenever the entry is still a
    // String.
    int resolvedID = resolveString(encoded);

    Object nameKey = resolvedObjects[resolvedID];

    Class resolved;
    try {
      if (nameKey instanceof String) {
        resolved = Class.forName(resolvedNames[resolvedID]);
        // Replaces the String with the loaded Class, so later calls skip Class.forName and return
        // through the cast below.
        resolvedObjects[resolvedID] = resolved;
        return resolved;
      }
    } catch (Exception e) {
      // A failure such as ClassNotFoundException is rethrown with only its toString text; the
      // original exception is not attached as a cause.
      throw new RuntimeException(e.toString());
    }
    // A slot already resolved to a Field or Method would fail this cast with ClassCastException.
    resolved = (Class) nameKey;
    return resolved;
  }

  /**
   * Scans declared fields in reflection order and requires both the name and the exact type
   * (compared by identity) to match, so a field declared as a subtype or supertype is skipped;
   * returns null when nothing matches.
   */
  private static Field findDeclaredField(Class cls, String name, Class type)
  {
    Field[] fields = cls.getDeclaredFields();
    int i = 0; while (i < fields.length) {
      Field field = fields[i];
      if ((field.getName().equals(name)) &&
          (field.getType() == type)) return field;
      i++; }
    return null;
  }

  /**
   * Checks the class's own declared fields, then recurses depth-first through its superinterfaces;
   * superclasses are not searched here, because resolveField walks them itself.
   */
  private static Field findField(Class cls, String name, Class type)
  {
    Field field = findDeclaredField(cls, name, type);
    if (field != null) return field;
    Class[] ifc = cls.getInterfaces();
    if (ifc != null) {
      int i = 0; while (i < ifc.length) {
        field = findField(ifc[i], name, type);
        if (field != null) return field;
        i++;
      }
    }
    return null;
  }

  // Entry format: class id, field name and type id, separated by '\b'; ids are base 36.
  private static Field resolveField(long encoded) {
    // The decoded entry is split on '\b'. For example, "a\bx\bb" yields class id "a" (10 in base
    // 36), field name "x" and type id "b" (11), and each id is passed to resolveClass as a long.
    int resolvedID = resolveString(encoded);

    Object nameKey = resolvedObjects[resolvedID];
    if ((nameKey instanceof String)) {
      String name = resolvedNames[resolvedID];
      int pos = 0;
      int pos0 = pos;
      pos = name.indexOf('\b', pos0);
      String clsStr = name.substring(pos0, pos);
      Class cls = resolveClass(Long.parseLong(clsStr, 36));
      pos0 = pos + 1;
      pos = name.indexOf('\b', pos0);
      String fieldName = name.substring(pos0, pos);
      pos0 = pos + 1;
      pos = name.length();
      String typeStr = name.substring(pos0, pos);

      Class fieldType = resolveClass(Long.parseLong(typeStr, 36));

      // Walks from the class up its superclass chain, checking the declared fields of each class
      // and then the fields reachable through its interfaces, and stops after java.lang.Object.
      Class worker_class = cls; while (true) {
        Field field = findDeclaredField(worker_class, fieldName, fieldType);
        // Storing the Field in the slot means later calls skip parsing and return through the
        // final cast.
        if (field != null) return (Field) (resolvedObjects[resolvedID] = field);
        Class[] ifc = worker_class.getInterfaces();
        if (ifc != null) {
          int i = 0; while (i < ifc.length) {
            field = findField(ifc[i], fieldName, fieldType);
            if (field != null) return (Field) (resolvedObjects[resolvedID] = field);
            i++;
          }
        }
        if (worker_class.getName().equals("java.lang.Object")) break;
        worker_class = worker_class.getSuperclass();
        // When getSuperclass returns null, as it does for an interface or a primitive type, the
        // walk continues from the class resolved from the fixed constant instead.
        if (worker_class == null) {
          worker_class = resolveClass(247730555860184L);
        }

      }

      // When the whole chain is exhausted, the RuntimeException message names the class, the field
      // type and the field name.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException").append(" in ").append(cls.getName()).
      append(' ').append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(sb.toString());
    }
    return (Field) nameKey;
  }

  /**
   * Matches on the name, the exact return type, the parameter count and each parameter type by
   * identity, and the first match in getDeclaredMethods order wins; with parmsCount 0, a
   * same-named method with no parameters is returned on the first loop pass.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class retType, int parmsCount, Class[] parmsType)
  {
    Method[] methods = cls.getDeclaredMethods();
    int i = 0; while (i < methods.length) {
      Method method = methods[i];
      if (method.getName().equals(name)) {
        if (method.getReturnType() == retType) {
          Class[] parmsType0 = method.getParameterTypes();
          if (parmsType0.length == parmsCount) {
            int j = 0; for (;;) {
              if (j >= parmsCount) return method;
              if (parmsType0[j] != parmsType[j]) break;
              j++;
            }
          }
        }
      }
      i++; }
    return null;
  }

  /**
   * Searches the class's declared methods first, then recurses depth-first through its
   * superinterfaces.
   */
  private static Method findMethod(Class cls, String name, Class retType, int parmsCount, Class[] parmsType)
  {
    Method method = findDeclaredMethod(cls, name, retType,
                                                parmsCount, parmsType);
    if (method != null) return method;
    Class[] ifcs = cls.getInterfaces();
    if (ifcs != null) {
      int i = 0; while (i < ifcs.length) {
        method = findMethod(ifcs[i], name, retType, parmsCount, parmsType);
        if (method != null) return method;
        i++;
      }
    }
    return null;
  }

  // Entry format: class id, method name, parameter type ids, then the return type id,
  // each followed by '\b'; ids are base 36.
  private static Method resolveMethod(long encoded)
  {
    int resolvedID = resolveString(encoded);

    Object nameKey = resolvedObjects[resolvedID];

    if ((nameKey instanceof String)) {
      String name = resolvedNames[resolvedID];
      int pos = 0;
      int pos0 = pos;
      pos = name.indexOf('\b', pos0);
      String clsStr = name.substring(pos0, pos);
      Class cls = resolveClass(Long.parseLong(clsStr, 36));
      pos0 = pos + 1;
      pos = name.indexOf('\b', pos0);
      String fieldName = name.substring(pos0, pos);
      // Counts the type ids after the method name, return type included. For "c\bm\bp\br\b", pos
      // starts at the '\b' after "m", the loop finds two more separators and stops at -1, so
      // parmsCount is 2.
      int parmsCount = -1;
      int end = pos;
      do {
        parmsCount++;
        end++;
      } while ((end = name.indexOf('\b', end)) > -1);
      // The last id is the return type, so retIndex is the real parameter count: 1 in the example
      // above.
      int retIndex = parmsCount - 1;
      Class[] parmsType = new Class[retIndex];
      pos0 = pos + 1;
      Class retType = null;
      int i = 0; while (i < parmsCount) {
        pos = name.indexOf('\b', pos0);
        // Every id passes through retType, and only the ids before retIndex are kept as parameter
        // types, so the final id remains in retType after the loop.
        retType = resolveClass(Long.parseLong(name.substring(pos0, pos), 36));
        if (i < retIndex) parmsType[i] = retType;
        pos0 = pos + 1;
        i++;
      }

      // The first pass searches declared methods up the superclass chain to Object. Interfaces are
      // searched only in the second pass, so a method declared on any class in the chain wins over
      // an interface method.
      Class worker_class = cls; while (true) {
        Method method = findDeclaredMethod(worker_class, fieldName, retType, retIndex, parmsType);

        if (method != null) return (Method) (resolvedObjects[resolvedID] = method);
        if (worker_class.getName().equals("java.lang.Object")) break;
        worker_class = worker_class.getSuperclass();
        if (worker_class == null) {
          worker_class = resolveClass(247730555860184L);
          continue;
        }
      }

      // Repeats the superclass walk, this time searching the interfaces of each class with
      // findMethod.
      worker_class = cls; while (true) {
        Class[] ifc = worker_class.getInterfaces();
        if (ifc != null) {
          int k = 0; while (k < ifc.length) {
            Method method = findMethod(ifc[k], fieldName, retType, retIndex, parmsType);

            if (method != null) return (Method) (resolvedObjects[resolvedID] = method);
            k++;
          }
        }
        if (worker_class.getName().equals("java.lang.Object")) break;
        worker_class = worker_class.getSuperclass();
        if (worker_class == null) {
          worker_class = resolveClass(247730555860184L);
        }
      }

      // The message lists the class, return type, method name and comma-separated parameter type
      // names.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException").append(" in ").append(cls.getName()).
      append(' ').append(retType.getName()).append(' ').append(fieldName).append('(');
      i = 0; while (i < retIndex) {
        sb.append(parmsType[i].getName()); i++; if (i < retIndex) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method) nameKey;
  }

  // Tags '\u00f8', 't', 'f', 'w' select field getter/setter/static getter/static setter;
  // otherwise '\u00a4' is virtual, '\u00a5' static and anything else special.
  private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String tag, MethodType type, long encoded)
  {
    Method meth = null;
    Field field = null;
    MethodHandle methodHandle = null;
    // Only the first character of the tag chooses the kind of handle, and the checks below compare
    // it as a numeric character code.
    char tagID = tag.charAt(0);
    try
    {
      if ((tagID == 248) || (tagID == 116) || (tagID == 102) ||
        (tagID == 119)) {
        field = resolveField(encoded);
        Class cls = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (tagID == 248) {
          methodHandle = lookup.findGetter(cls, fieldName,
            fieldType);
        } else if (tagID == 116) {
          methodHandle = lookup.findSetter(cls, fieldName,
            fieldType);
        } else if (tagID == 102) {
          methodHandle = lookup.findStaticGetter(cls, fieldName,
            fieldType);
        } else {
          methodHandle = lookup.findStaticSetter(cls, fieldName,
            fieldType);
        }
      } else {
        meth = resolveMethod(encoded);
        Class cls = meth.getDeclaringClass();
        String methodName = meth.getName();
        MethodType methodType = MethodType.methodType(meth.getReturnType(),
          meth.getParameterTypes());
        if (tagID == 164)
          methodHandle = lookup.findVirtual(cls, methodName, methodType);
        else if (tagID == 165) {
          methodHandle = lookup.findStatic(cls, methodName, methodType);
        }
        else
        {
          // findSpecial binds with the lookup's own class as the caller, so the call does not
          // dispatch virtually, and the lookup must have private access to that class.
          methodHandle = lookup.findSpecial(cls, methodName, methodType, lookup.lookupClass());
        }
      }

      int pcount = type.parameterCount();
      // Inserts an ignored long parameter at position pcount - 1, so a handle with one parameter
      // fewer than the site type gains a trailing long. The encoded value passed as the last
      // argument is then accepted and discarded.
      methodHandle = MethodHandles.dropArguments(methodHandle, pcount - 1, long.class);
    }
    catch (Exception e)
    {
      // The message carries the exception class, the Field or Method resolved so far (or " null
      // "), and the exception text.
      StringBuilder sb = new StringBuilder();
      sb.append(e.getClass().getName()).append(" : ").
        append(field != null ? field.toString() : meth != null ? meth.toString() : " null ").
        append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }

    return methodHandle;
  }

  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type2, Object[] bsm_args)
  {
    try
    {
      // The last bootstrap argument must be a Long holding the encoded entry; it is unboxed for
      // createMethodHandle.
      MethodHandle target = createMethodHandle(lookup, site, name, type2,
        (Long) bsm_args[(bsm_args.length - 1)]);

      // Installs the resolved handle as the site's target, cast to the site type, so later calls
      // on this site go straight to it.
      site.setTarget(MethodHandles.explicitCastArguments(target, type2));
      // Performs the first call itself by spreading every collected argument into the resolved
      // handle.
      MethodHandle bootstrapHandle = target.asSpreader(Object[].class, bsm_args.length);
      return bootstrapHandle.invoke(bsm_args); } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type2)
  {
    // The site's initial target is bootstrapHandle1 with lookup, site, name and type already
    // bound, and its remaining arguments are collected into an Object[] sized to the site's
    // parameter count. The first call therefore reaches the bootstrap handle, which replaces the
    // target.
    MutableCallSite callSite = new MutableCallSite(type2);
    try {
      MethodHandle invoker = MethodHandles.insertArguments(
        bootstrapHandle1().asCollector(
        Object[].class, type2.parameterCount()), 0,
        new Object[] { lookup, callSite, name, type2 });
      callSite.setTarget(MethodHandles.explicitCastArguments(invoker, type2));
      return callSite; } catch (Exception ex) {
      throw new RuntimeException("" + " : " + name + " : " + type2.toString(), ex);
    }
  }

  /**
   * T is inferred as an unchecked type at the call site, so a checked Throwable leaves without
   * being wrapped or declared, and the return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final MethodType stringSiteType()
  {
    // invokeExact in the stringSite methods requires the target type to be exactly (int, long)
    // returning String; CallSiteCell.site enforces this match when the site is built.
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }

  private static final String stringSite0(int index, long key) {
    CallSite result;
    // Slot 0 caches this method's call site. If two threads race, keep's compareAndSet keeps the
    // first stored cell and both threads use it.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        // A LinkageError raised while building the site is cached, so every later call rethrows it
        // from cell.get() instead of retrying.
        cell = CallSiteCell.keep(0, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      // Any Throwable from the target, checked exceptions included, propagates unchanged through
      // pass.
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final MethodType bootstrapType()
  {
    // Matches the standard bootstrap shape of a Lookup, a name and a MethodType, returning a
    // CallSite.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static final MethodHandle bootstrapHandle0()
  {
    // Slot 1 caches the handle to the static bootstrap method on Strings, which is shared by all
    // eight stringSite methods.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        // A reflective failure is converted to a LinkageError before caching, so cell.get() can
        // rethrow it as an unchecked Error.
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static final String stringSite1(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 2.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(2, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final String stringSite2(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 3.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(3, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final String stringSite3(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 4.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(4, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final String stringSite4(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 5.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(5, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final String stringSite5(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 6.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(6, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final String stringSite6(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 7.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(7);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(7, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final String stringSite7(int index, long key) {
    CallSite result;
    // Follows the same pattern as stringSite0, using cache slot 8.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(8);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(8, null, e);
      }
    }
    try
    {
      result = (CallSite) cell.get();
      return (String) result.getTarget().invokeExact(index, key); } catch (Throwable e) {
      throw CallSiteCell.pass(e);
    }
  }

  private static final MethodType invokeBootstrapType()
  {
    // Mirrors the invokeBootstrap parameter list, so bootstrapCallSite can bind the first four
    // arguments and collect the rest into the Object[].
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }

  private static final MethodHandle bootstrapHandle1()
  {
    // Slot 9 is the last of the ten cache slots, and its failure handling matches
    // bootstrapHandle0.
    CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(9);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(9, MethodHandles.lookup().findStatic(IndyDoubleAccessor.class, "", invokeBootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        cell = CallSiteCell.keep(9, null, CallSiteCell.failure(e));
      }
      catch (LinkageError e)
      {
        cell = CallSiteCell.keep(9, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Each instance holds either a value or a LinkageError, is never modified after construction,
   * and lives in one fixed slot of cells.
   */
  private static final class CallSiteCell
  {
    final Object value;
    final LinkageError error;
    /**
     * Ten slots: 0 and 2 to 8 hold the stringSite call sites, 1 holds the Strings bootstrap
     * handle, and 9 holds bootstrapHandle1.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(10);

    CallSiteCell(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int cell, Object value, LinkageError error) {
      // The swap succeeds only while the slot is still null, so the first cell stored wins, and
      // the cell returned may come from another thread.
      cells.compareAndSet(cell, null, new CallSiteCell(value, error));
      return (CallSiteCell) cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A cached failure is rethrown on every access rather than retried.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bsm, Object... args)
    {
      try
      {
        // args[2] must be the expected MethodType. The result must be a CallSite whose target has
        // exactly that type; otherwise the ClassCastException or WrongMethodTypeException is
        // wrapped in a BootstrapMethodError, while Errors pass through unwrapped.
        Object result = bsm.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return result; } catch (Error e) {
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bsm, Object... args)
    {
      try
      {
        // Rejects a bootstrap handle with fewer than two parameters or a first parameter that is
        // not a Lookup.
        if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Passes the result through an identity handle of the class in args[2], so a value that
        // cannot convert to that type fails and is wrapped in a BootstrapMethodError.
        return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args)); } catch (Error e) {
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      // A LinkageError cause is returned unchanged; otherwise the exception type picks the Error,
      // for example NoSuchMethodException becomes NoSuchMethodError, with
      // IncompatibleClassChangeError as the fallback.
      if ((e.getCause() instanceof LinkageError)) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException))
        result = new IllegalAccessError(e.getMessage());
      if ((e instanceof NoSuchMethodException))
        result = new NoSuchMethodError(e.getMessage());
      if ((e instanceof NoSuchFieldException))
        result = new NoSuchFieldError(e.getMessage());
      // The new Error's cause is the original exception, or that exception's own cause when it has
      // one.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable x)
      throws T
    {
      // Uses the same unchecked rethrow as rethrowUnchecked, so the original Throwable reaches the
      // caller unwrapped.
      throw (T) x;
    }
  }
}
