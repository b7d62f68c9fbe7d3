/*
 * Resolves encoded member references into reflective classes, fields, methods and method handles,
 * and links mutable call sites to them. A 64-bit reference id packs three parts: a table slot in
 * its top 18 bits, a key selector in the next six bits, and six 7-bit offsets in its low 42 bits.
 * lookupString uses these parts to turn a slot's stored string into its usable text once, and
 * caches that text in strings. resolveClass, resolveField and resolveMethod parse that text and
 * replace the constants entry with the resolved object, so later calls reuse it. bootstrapCallSite
 * points a new call site at invokeBootstrap, which builds the real handle on the first call,
 * retargets the site and runs the call.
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
 * Extends MemberBinding. Each instance holds one bound Invoker, while all resolution tables and
 * caches are static and shared.
 */
public class Linker extends MemberBinding {

  /**
   * Each slot holds unresolved text (a String) or a resolved Class, Field or Method. The table
   * size of five limits valid slot ids to 0..4, and a larger id throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final Object[] constants = new Object[5];
  /**
   * Holds the computed text for each slot. A non-null entry tells lookupString that the slot needs
   * no further work.
   */
  private static final String[] strings = new String[5];

  static {
    // The tables must be filled before any static lookup runs, because every resolver reads them.
    initTables();
  }

  /**
   * Returns the slot id held in the top 18 bits of ovid. As a side effect, it fills strings[id]
   * when that slot still holds a String.
   */
  private static int lookupString(long ovid) {
    int id = (int) (ovid >>> 46);
    String s = strings[id];
    if (s != null) return id;

    Object o = constants[id];
    // A slot that already holds a Class, Field or Method needs no text, so the id is returned
    // unchanged.
    if (!(o instanceof String)) return id;

    int key;
    // The six bits above bit 42 select one key in 0..63. The mask keeps the selector in 0..63, so
    // the default branch is reached only for selector 63.
    switch ((int) ((ovid >>> 42) & 63)) {
      case 0:
        key = 48;
        break;
      case 1:
        key = 9;
        break;
      case 2:
        key = 56;
        break;
      case 3:
        key = 11;
        break;
      case 4:
        key = 18;
        break;
      case 5:
        key = 5;
        break;
      case 6:
        key = 61;
        break;
      case 7:
        key = 36;
        break;
      case 8:
        key = 37;
        break;
      case 9:
        key = 29;
        break;
      case 10:
        key = 54;
        break;
      case 11:
        key = 12;
        break;
      case 12:
        key = 6;
        break;
      case 13:
        key = 45;
        break;
      case 14:
        key = 55;
        break;
      case 15:
        key = 17;
        break;
      case 16:
        key = 20;
        break;
      case 17:
        key = 40;
        break;
      case 18:
        key = 42;
        break;
      case 19:
        key = 53;
        break;
      case 20:
        key = 62;
        break;
      case 21:
        key = 35;
        break;
      case 22:
        key = 0;
        break;
      case 23:
        key = 16;
        break;
      case 24:
        key = 63;
        break;
      case 25:
        key = 21;
        break;
      case 26:
        key = 50;
        break;
      case 27:
        key = 1;
        break;
      case 28:
        key = 51;
        break;
      case 29:
        key = 13;
        break;
      case 30:
        key = 58;
        break;
      case 31:
        key = 7;
        break;
      case 32:
        key = 38;
        break;
      case 33:
        key = 41;
        break;
      case 34:
        key = 19;
        break;
      case 35:
        key = 59;
        break;
      case 36:
        key = 31;
        break;
      case 37:
        key = 49;
        break;
      case 38:
        key = 24;
        break;
      case 39:
        key = 60;
        break;
      case 40:
        key = 46;
        break;
      case 41:
        key = 14;
        break;
      case 42:
        key = 10;
        break;
      case 43:
        key = 33;
        break;
      case 44:
        key = 30;
        break;
      case 45:
        key = 23;
        break;
      case 46:
        key = 28;
        break;
      case 47:
        key = 34;
        break;
      case 48:
        key = 52;
        break;
      case 49:
        key = 26;
        break;
      case 50:
        key = 3;
        break;
      case 51:
        key = 8;
        break;
      case 52:
        key = 43;
        break;
      case 53:
        key = 32;
        break;
      case 54:
        key = 39;
        break;
      case 55:
        key = 4;
        break;
      case 56:
        key = 2;
        break;
      case 57:
        key = 15;
        break;
      case 58:
        key = 57;
        break;
      case 59:
        key = 22;
        break;
      case 60:
        key = 27;
        break;
      case 61:
        key = 25;
        break;
      case 62:
        key = 44;
        break;
      default:
        key = 47;
        break;
    }

    // Derives six offsets from the low 42 bits. The first offset comes from bits 35 to 41 and the
    // last from bits 0 to 6.
    int[] offsets = new int[6];
    for (int i = 0; i < offsets.length; i++) {
      // Each offset is the 7-bit group minus the key, wrapped into 0..127. For example, with a
      // group of 10 and a key of 48 the difference is -38, which wraps to 90.
      int d = (int) ((ovid >>> (7 * (5 - i))) & 127)
              - key;
      if (d < 0) {
        d += 128;
      }
      offsets[i] = d;
    }

    char[] chars = ((String) o).toCharArray();
    // The offsets repeat every six characters, so character i is XORed with offsets[i % 6].
    for (int i = 0; i < chars.length; i++) {
      int d = offsets[i % offsets.length];
      // A zero offset ends the pass at that point, and the remaining characters keep their stored
      // values.
      if (d == 0) break;
      chars[i] ^= d;
    }
    s = new String(chars);
    // constants[id] stays a String after this step. The resolvers use that to tell that the slot
    // is still unresolved.
    strings[id] = s;
    return id;
  }

  /**
   * Slot 1 is preset with both a resolved Class and its text. The other slots start as String
   * entries.
   */
  private static void initTables() {
    constants[0] = "";
    constants[1] = int.class;
    strings[1] = "java/lang/Integer";
    constants[2] = "";
    constants[3] = "";
    constants[4] = "";
  }

  /**
   * Returns the Class for the reference, loading it by name on first use and caching it in its
   * slot.
   */
  private static Class resolveClass(long s) {
    int id = lookupString(s);
    Object o = constants[id];
    Class c;
    try {
      if (o instanceof String) {
        // Replacing the slot's entry means the next call skips loading and returns the cached
        // Class. A loading failure is rethrown as a RuntimeException that carries only the
        // original exception's text, with no chained cause.
        c = Class.forName(strings[id]);
        constants[id] = c;
        return c;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    return (Class) o;
  }

  /**
   * Checks only the members declared on c. A field matches when its name is equal and its type is
   * the identical Class. Returns the first match in declaration order, or null.
   */
  private static Field findDeclaredField(Class c, String name, Class type) {
    for (Field f : c.getDeclaredFields()) {
      if ((f.getName().equals(name)) && (f.getType() == type)) {
        return f;
      }
    }
    return null;
  }

  /**
   * Searches c itself, then each of its interfaces depth-first through their superinterfaces.
   * Superclasses are not searched here.
   */
  private static Field findField(Class c, String name, Class type) {
    Field f;
    if ((f = findDeclaredField(c, name, type)) != null) {
      return f;
    }

    if ((c.getInterfaces() != null)) {
      for (int i = 0; i < c.getInterfaces().length; i++) {
        if ((f = findField(c.getInterfaces()[i], name, type)) != null) {
          return f;
        }
      }
    }

    return null;
  }

  /**
   * The text holds three parts separated by char 8: a base-36 class reference, the field name, and
   * a base-36 type reference. For example, the part "a" parses to 10.
   */
  private static Field resolveField(long s) {
    int id = lookupString(s);
    Object o = constants[id];
    if (o instanceof String) {

      String str = strings[id];

      int b = 0;
      // If a separator is missing, indexOf returns -1 and the substring call throws.
      int e = str.indexOf((char) 8, b);
      Class classFieldIn = resolveClass(Long.parseLong(str.substring(b, e),
                                                       36));
      b = e + 1;
      e = str.indexOf((char) 8, b);
      String name = str.substring(b, e);

      b = e + 1;
      Class typeForField = resolveClass(Long.parseLong(str.substring(b),
                                                       36));

      // For each class, starting at the declaring class and walking up the superclass chain, the
      // search checks the class's own fields first and then its interfaces.
      Class currentSuperClass = classFieldIn;
      Field f;
      while (true) {
        /*
         * Look in currentSuperClass for the declared field
         */
        if ((f = findDeclaredField(currentSuperClass, name, typeForField)) != null) {
          constants[id] = f;
          return f;
        }

        /*
         * Then search the interfaces implemented by the currentSuperClass
         * and their superinterfaces.
         */
        if ((currentSuperClass.getInterfaces() != null)) {
          for (int i = 0; i < currentSuperClass.getInterfaces().length; i++) {
            if ((f = findField(currentSuperClass.getInterfaces()[i], name,
                                       typeForField)) != null) {
              constants[id] = f;
              return f;
            }
          }
        }

        // The search stops once java.lang.Object itself has been searched.
        if (currentSuperClass.getName().equals("java.lang.Object")) {
          break;
        }

        currentSuperClass = currentSuperClass.getSuperclass();
        // getSuperclass returns null for interfaces and primitive types. In that case the search
        // continues from the class resolved from the fixed reference.
        if (currentSuperClass == null) {
          currentSuperClass = resolveClass(240887069945112L);
        }
      }

      // The message names the starting class, the field type and the field name.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").
              append((String) classFieldIn.getName()).
              append(' ').append((String) typeForField.getName()).append(' ').
              append(name);
      throw new RuntimeException(sb.toString());
    }
    return (Field) o;
  }

  /**
   * A method matches on equal name, identical return type, equal parameter count and identical
   * type for each parameter. Returns the first match, or null.
   */
  private static Method findDeclaredMethod(Class c, String name,
                                           Class returnType,
                                           int paramCount,
                                           Class[] paramTypes) {
    for (Method m : c.getDeclaredMethods()) {
      if ((m.getName().equals(name)) && (m.getReturnType() == returnType)) {

        Class[] mParamTypes = m.getParameterTypes();
        if ((mParamTypes.length == paramCount)) {
          int k = 0;
          // k reaches paramCount only when every parameter matched. With zero parameters, k is 0
          // at the start and the method matches at once.
          for (; k < paramCount; k++) {
            if (mParamTypes[k] != paramTypes[k]) {
              break;
            }
          }
          if (k >= paramCount) {
            return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Uses the same order as findField: c's own methods, then its interfaces depth-first, with no
   * superclasses.
   */
  private static Method findMethod(Class c, String name,
                                   Class returnType, int paramCount,
                                   Class[] paramTypes) {
    Method m;
    if ((m = findDeclaredMethod(c, name, returnType, paramCount,
                                paramTypes)) != null) {
      return m;
    }

    if ((c.getInterfaces() != null)) {
      for (int i = 0; i < c.getInterfaces().length; i++) {
        if ((m = findMethod(c.getInterfaces()[i], name, returnType,
                            paramCount, paramTypes)) != null) {
          return m;
        }
      }
    }
    return null;
  }

  /**
   * The text holds the class reference and the name, then each parameter type reference and
   * finally the return type reference. Every type reference is followed by char 8.
   */
  private static Method resolveMethod(long s) {
    int id = lookupString(s);
    Object o = constants[id];
    if (o instanceof String) {

      String str = strings[id];

      int b = 0;
      int e = str.indexOf((char) 8, b);
      Class classMethodIn = resolveClass(Long.parseLong(str.substring(b, e),
                                                        36));
      b = e + 1;
      e = str.indexOf((char) 8, b);
      String name = str.substring(b, e);

      // Counts the separators after the one that ends the name. For example, "C\bn\bP\bQ\bR\b"
      // gives 3: two parameter types and one return type.
      int slashCount = -1;
      int newE = e;
      do {
        slashCount++;
        newE++;
      } while ((newE = str.indexOf((char) 8, newE)) > -1);
      Class[] paramTypes = new Class[slashCount - 1];
      Class returnType = null;
      b = e + 1;
      for (int i = 0; i < slashCount; i++) {
        e = str.indexOf((char) 8, b);
        // Every reference is resolved into returnType. The early ones are copied into paramTypes,
        // so the last one read remains the return type.
        returnType = resolveClass(Long.parseLong(str.substring(b, e),
                                                 36));
        if (i < paramTypes.length) {
          paramTypes[i] = returnType;
        }
        b = e + 1;
      }

      /*
       * Find the declaredMethod(...) in the current class, or any of the
       * superclasses.
       */
      Class currentSuperClass = classMethodIn;
      Method m;
      // The first pass walks the class and its superclasses, checking only their own declared
      // methods.
      while (true) {
        /*
         * Look in currentSuperClass for the declared method
         */
        if ((m = findDeclaredMethod(currentSuperClass, name, returnType,
                                    paramTypes.length,
                                    paramTypes)) != null) {
          constants[id] = m;
          return m;
        }

        if (currentSuperClass.getName().equals("java.lang.Object")) {
          break;
        }

        currentSuperClass = currentSuperClass.getSuperclass();
        if (currentSuperClass == null) {
          currentSuperClass = resolveClass(240887069945112L);
          continue;
        }
      }

      /*
       * If we didn't find the method by searching the current class or any
       * of its superclasses, then for each of those classes, search
       * the interfaces in that class and then the superinterfaces of
       * those interfaces.
       */
      currentSuperClass = classMethodIn;
      // The second pass runs only when the first pass finds nothing. It walks the same class chain
      // again, this time searching each class's interfaces.
      while (true) {
        if ((currentSuperClass.getInterfaces() != null)) {
          for (int i = 0; i < currentSuperClass.getInterfaces().length; i++) {
            if ((m = findMethod(currentSuperClass.
                                        getInterfaces()[i],
                                        name, returnType, paramTypes.
                                        length, paramTypes)) != null) {
              constants[id] = m;
              return m;
            }
          }
        }
        if (currentSuperClass.getName().equals("java.lang.Object")) {
          break;
        }
        currentSuperClass = currentSuperClass.getSuperclass();
        if (currentSuperClass == null) {
          currentSuperClass = resolveClass(240887069945112L);
        }
      }
      // The message lists the class, the return type, the name and the comma-separated parameter
      // types.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").
              append((String) classMethodIn.getName()).
              append(' ').append((String) returnType.getName()).
              append(' ').append(name).append('(');
      for (int i = 0; i < paramTypes.length; i++) {
        Class cl = paramTypes[i];
        sb.append(cl.getName());
        if (i + 1 < paramTypes.length) {
          sb.append(", ");
        }
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }
    return (Method) o;
  }

  private static java.lang.invoke.MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite, java.lang.String kindScopeName, java.lang.invoke.MethodType expandedCallsiteMethodType, long ovid) {
    char kind = kindScopeName.charAt(0);

    Method m = null;
    Field f = null;
    MethodHandle mh;

    try {

      if ((kind == '\u00e8') ||
              (kind == 'l') ||
              (kind == 'q') ||
              (kind == '\u00d6')) {

        f = resolveField(ovid);
        Class declaringClass = f.getDeclaringClass();
        String name = f.getName();
        // type of the field
        Class type = f.getType();

        if (kind == '\u00e8') {
          mh = lookup.findGetter(declaringClass, name, type);
        } else if (kind == 'l') {
          mh = lookup.findSetter(declaringClass, name, type);
        } else if (kind == 'q') {
          mh = lookup.findStaticGetter(declaringClass, name, type);
        } else {
          mh = lookup.findStaticSetter(declaringClass, name, type);
        }
      } else {
        m = resolveMethod(ovid);
        Class declaringClass = m.getDeclaringClass();
        String name = m.getName();

        // Rebuilds the exact type from the reflected method, so the handle lookup matches it
        // precisely.
        MethodType type = MethodType.methodType(m.getReturnType(),
                                                m.getParameterTypes());

        if (kind == 'C') {
          mh = lookup.findVirtual(declaringClass, name, type);
        } else if (kind == '\u00de') {
          mh = lookup.findStatic(declaringClass, name, type);
        } else {
          // The lookup's own class is passed as the special caller, so the lookup must have
          // private access to that class.
          mh = lookup.findSpecial(declaringClass, name, type,
                                  lookup.lookupClass());
        }
      }

      // match expanded call site
      return MethodHandles.dropArguments(mh,
              expandedCallsiteMethodType.parameterCount() - 1,
              long.class);

    } catch (Exception e) {
      // The message holds the exception's class, the member if it was resolved (otherwise " null
      // "), and the exception text. The original exception is not chained.
      StringBuilder msg = new StringBuilder();

      msg.append(e.getClass().getName()).append(" : ");
      msg.append(f != null ? f.toString() : (m != null ? m.toString() : " null "));
      msg.append(" : ").append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * ref holds the collected arguments of the first call, and its last element is the reference id.
   * The method builds the handle, retargets the site so later calls go straight to it, then
   * performs this first call.
   */
  private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite, java.lang.String kindScopeName, java.lang.invoke.MethodType expandedCallsiteMethodType, Object[] ref) {
    try {
      MethodHandle mh = createHandle(lookup, callSite, kindScopeName, expandedCallsiteMethodType, (Long) ref[ref.length - 1]);
      // explicitCastArguments adapts the handle to the site's exact type by boxing, unboxing or
      // casting each argument.
      callSite.setTarget(MethodHandles.explicitCastArguments(mh, expandedCallsiteMethodType));
      // All elements of ref are spread, including the id, and the dropped long parameter absorbs
      // that id.
      return mh.asSpreader(Object[].class, ref.length).invoke(ref);
    } catch (Throwable undeclared_Throwable$) {
      // Throws the original Throwable unchanged, even a checked one.
      throw rethrow(undeclared_Throwable$);
    }
  }

  /**
   * The initial target gathers all call arguments into an Object[] and prebinds lookup, the site,
   * kindScopeName and the site type. The first invocation therefore lands in invokeBootstrap with
   * ref as its final argument.
   */
  private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String kindScopeName, java.lang.invoke.MethodType callSiteMethodType) {
    MutableCallSite callSite = new MutableCallSite(callSiteMethodType);

    try {
      // insertArguments binds the four leading parameters at position 0, and the final cast makes
      // the target's type equal to callSiteMethodType.
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, callSiteMethodType.parameterCount()), 0, lookup, callSite, kindScopeName, callSiteMethodType), callSiteMethodType));
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + kindScopeName + " : " + callSiteMethodType.toString(), e);
    }

    return callSite;
  }

  /**
   * Runs for each instance after the superclass constructor returns. It obtains the member name
   * through linkSiteString, which links slot 0 on first use.
   */
  public Invoker invoker = bindMethod(linkSiteString(2110, 341154414149007L), true, void.class, float.class);

  public Linker() {
    super(TypeConstants.LINKER);
  }

  /**
   * T is inferred unchecked, so any Throwable escapes without being declared. The method never
   * returns, and its return type lets callers write throw rethrow(x).
   */
  private static<T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }

  /*
   * Lazily linked call sites and method handles, one cell per slot.
   */
  private static final class Linkage {

    /**
     * Slots 0, 1 and 2 are used by linkSiteString, bootstrapHandle and invokeBootstrapHandle
     * respectively.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs a cell only into an empty slot. The first writer wins, and every
     * racing caller gets back the same stored value or error.
     */
    static Linkage keep(int id, Object value, LinkageError error) {
      cells.compareAndSet(id, null, new Linkage(value, error));
      return cells.get(id);
    }

    /**
     * A cached error is thrown again on every call, so a failed link stays failed.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls bootstrap with (lookup, name, type). It requires a CallSite whose target type equals
     * args[2]. Errors pass through unchanged, and any other Throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, Object... args) {

      Object callSite;
      try {
        callSite = bootstrap.invokeWithArguments(args);

        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().
                type().equals((MethodType) args[2])) {
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return callSite;
    }

    /**
     * Requires a handle with at least two parameters, the first of type Lookup. It passes the
     * result through an identity handle of the class in args[2], which casts the result to that
     * class.
     */
    static Object constant(final MethodHandle bootstrap, Object... args) {
      try {
        if (!(bootstrap.type().parameterCount() >= 2
                && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object callSite = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class) args[2]).invoke(callSite);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a ReflectiveOperationException to a LinkageError. A LinkageError cause is reused as is.
     * Access, missing-method and missing-field exceptions map to their matching errors, and
     * anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(
            final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.
              getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // Chains the underlying cause when there is one, and otherwise chains the exception itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as rethrow, for use inside the nested class.
     */
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T) x;
    }

  }

  /**
   * Links slot 0 once to a call site created by Strings.bootstrap, then invokes it with s1 and s2
   * to produce a String.
   */
  private static String linkSiteString(int s1, long s2) {

    final String name = "";
    final int id = 0;

    Linkage linkage = Linkage.cells.get(id);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(id,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                name, siteType()),
                null);
      } catch (LinkageError e) {
        // A linkage failure is cached too, so later calls rethrow it instead of bootstrapping
        // again.
        linkage = Linkage.keep(id, null, e);
      }
    }

    try {
      // invokeExact needs the target type to be exactly (int,long)String, which siteType supplies
      // and site checks.
      return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().
              invokeExact(s1, s2);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Caches in slot 1 a static handle on Strings.bootstrap, with the type built by bootstrapType.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {

    final String name = "";
    final int id = 1;

    Linkage linkage = Linkage.cells.get(id);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(id,
                MethodHandles.lookup().
                        findStatic(Strings.class,
                                "bootstrap",
                                bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(id, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(id, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * The usual three-argument bootstrap shape: (Lookup, String, MethodType) returning CallSite.
   */
  private static java.lang.invoke.MethodType bootstrapType() {

    Class<?> cl0 = java.lang.invoke.MethodHandles.Lookup.class;
    Class<?> cl1 = java.lang.String.class;
    Class<?> cl2 = java.lang.invoke.MethodType.class;

    return MethodType.methodType(CallSite.class, cl0, cl1, cl2);
  }

  /**
   * Type of the slot-0 call site: (int, long) returning String.
   */
  private static java.lang.invoke.MethodType siteType() {
    Class<?> cl2 = int.class;
    Class<?> cl3 = long.class;

    return MethodType.methodType(java.lang.String.class, cl2, cl3);
  }

  /**
   * Caches in slot 2 a static handle on this class, with the signature from invokeBootstrapType.
   * Lookup failures are stored as LinkageErrors.
   */
  private static java.lang.invoke.MethodHandle invokeBootstrapHandle() {

    final String name = "";
    final int id = 2;

    Linkage linkage = Linkage.cells.get(id);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(id,
                MethodHandles.lookup().
                        findStatic(app.linkage.Linker.class,
                                name,
                                invokeBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(id, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(id, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * Matches invokeBootstrap's parameters, so the collector built in bootstrapCallSite fills the
   * trailing Object[].
   */
  private static java.lang.invoke.MethodType invokeBootstrapType() {

    Class<?> cl0 = java.lang.invoke.MethodHandles.Lookup.class;
    Class<?> cl1 = java.lang.invoke.MutableCallSite.class;
    Class<?> cl2 = java.lang.String.class;
    Class<?> cl3 = java.lang.invoke.MethodType.class;
    Class<?> cl4 = Object[].class;

    return MethodType.methodType(Object.class, cl0, cl1, cl2, cl3, cl4);
  }
}
