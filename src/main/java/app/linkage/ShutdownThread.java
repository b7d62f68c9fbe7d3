/*
 * Runs application teardown on a background thread. It waits one second, stops the session if the
 * app is closing, and releases callbacks, caches, the item registry and the session's state in a
 * fixed order. It then clears the global singletons and makes a final call, with the restart flag
 * and a key, through a dynamically linked call site. The rest of the class builds that linkage. A
 * bootstrap creates a MutableCallSite, and the site's first invocation resolves a field or method
 * from a packed long key through reflection. That member is turned into a MethodHandle and
 * installed as the site's target. Lookup tables are filled lazily and cached in two parallel slot
 * arrays. LinkageCell stores each lazily built handle or site once.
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

class ShutdownThread extends Thread {
  final boolean restartRequested;
  final App owner;

  ShutdownThread(App app, boolean restart) {
    owner = app;
    restartRequested = restart;
  }

  @Override
  public void run() {
    try {
      // Teardown starts only after a one-second delay.
      Thread.sleep(1000);

      // The session is stopped only when the app is marked as closing.
      if (App.closing)
        owner.stopSession();

      Callback.release();
      ClassCache.cache.clear();
      // The map is cleared before the field is nulled, so anything still holding a reference sees
      // an empty map.
      ClassCache.cache = null;
      ItemRegistry.items.clear();

      // The session is torn down in this exact order, and the two loader-specific calls use the
      // loader that loaded AppClassLoader.
      owner.session.shutdown();
      owner.session.saveAll();
      owner.session.clearAll();
      owner.session.clearLoader(AppClassLoader.class.getClassLoader());
      owner.session.flushAll();
      owner.session.clearLoaderSet(AppClassLoader.class.getClassLoader());
      owner.session.finishAll();
      owner.session.clearCaches();
      PoolCleaner.clean();

      // The globals are cleared only after the steps above, which reach the session through owner
      // rather than through these fields.
      SessionHolder.session = null;
      App.instance = null;

      // The last step is a call through the linked site with the restart flag and a fixed key. Any
      // exception thrown by it or by an earlier step ends the thread silently.
      linkSite(restartRequested, 341755321085083L);
    } catch (Exception ignored) {}
  }


  /**
   * Holds one entry per slot. An entry is a String until it is resolved, after which it is
   * replaced by the resolved Class, Field or Method.
   */
  private static final Object[] cachedValues = new Object[5];
  /**
   * Holds the decoded text for each slot, parallel to cachedValues. A null entry means the slot
   * has not been decoded yet.
   */
  private static final String[] cachedNames = new String[5];


  static {initTables();
    }





  // Derives six XOR deltas from the packed key and caches the decoded string for the slot.
  private static int decodeSlot(long meta) {
    // The top 18 bits of the key select the slot, so they must be below 5 to stay within the
    // tables.
    int index = (int)(meta >>> 46);
    // A decoded slot is returned at once, so each string is decoded at most once.
    if (cachedNames[index] != null) return index;
    Object source = cachedValues[index];
    // Entries that are no longer strings, such as the preset primitive classes, need no decoding.
    if (!(source instanceof String)) return index;
    int padding = 0;
    int resolved;

    // Bits 42 to 47 select an offset from a fixed 64-entry table, and that offset is subtracted
    // from every delta.
    switch ((int)(meta >>> 42 & 0x3fL)) {
      case 0: resolved = 13; break;
      case 1: resolved = 54; break;
      case 2: resolved = 35; break;
      case 3: resolved = 29; break;
      case 4: resolved = 7; break;
      case 5: resolved = 9; break;
      case 6: resolved = 30; break;
      case 7: resolved = 62; break;
      case 8: resolved = 53; break;
      case 9: resolved = 40; break;
      case 10: resolved = 2; break;
      case 11: resolved = 46; break;
      case 12: resolved = 24; break;
      case 13: resolved = 25; break;
      case 14: resolved = 58; break;
      case 15: resolved = 49; break;
      case 16: resolved = 12; break;
      case 17: resolved = 32; break;
      case 18: resolved = 59; break;
      case 19: resolved = 34; break;
      case 20: resolved = 28; break;
      case 21: resolved = 4; break;
      case 22: resolved = 19; break;
      case 23: resolved = 23; break;
      case 24: resolved = 3; break;
      case 25: resolved = 51; break;
      case 26: resolved = 17; break;
      case 27: resolved = 41; break;
      case 28: resolved = 45; break;
      case 29: resolved = 52; break;
      case 30: resolved = 33; break;
      case 31: resolved = 18; break;
      case 32: resolved = 56; break;
      case 33: resolved = 57; break;
      case 34: resolved = 44; break;
      case 35: resolved = 37; break;
      case 36: resolved = 5; break;
      case 37: resolved = 39; break;
      case 38: resolved = 10; break;
      case 39: resolved = 27; break;
      case 40: resolved = 50; break;
      case 41: resolved = 20; break;
      case 42: resolved = 48; break;
      case 43: resolved = 60; break;
      case 44: resolved = 11; break;
      case 45: resolved = 1; break;
      case 46: resolved = 43; break;
      case 47: resolved = 47; break;
      case 48: resolved = 36; break;
      case 49: resolved = 8; break;
      case 50: resolved = 16; break;
      case 51: resolved = 42; break;
      case 52: resolved = 21; break;
      case 53: resolved = 6; break;
      case 54: resolved = 14; break;
      case 55: resolved = 31; break;
      case 56: resolved = 55; break;
      case 57: resolved = 22; break;
      case 58: resolved = 38; break;
      case 59: resolved = 63; break;
      case 60: resolved = 0; break;
      case 61: resolved = 61; break;
      case 62: resolved = 15; break;
      default: resolved = 26; break;
    }

    int paddingDelta = resolved;
    int[] deltas = new int[6];
    // The inner loop always breaks after one pass. Delta i therefore comes from the 7-bit field at
    // shift 5 - i, which means bits 35 to 41 for delta 0 and bits 0 to 6 for delta 5. Each field
    // has the offset subtracted and is wrapped into 0 to 127. For example, a field of 10 with an
    // offset of 13 gives -3, which becomes 125.
    for (int position = 0; position < 6; position++)
      {for (int shift = 5 - position; true; shift = position) {
          int delta = (int)(meta >>> 7 * shift & 0x7fL) - paddingDelta;
          if (delta < 0) delta += 128;

          deltas[position] = delta;

          break;
        }
      }
    char[] buffer = ((String)source).toCharArray();

    // Characters are XORed with the six deltas in turn. The first zero delta stops the loop and
    // leaves the remaining characters unchanged.
    for (int position = 0; position < buffer.length; position++) {
      int key = deltas[position % deltas.length];
      if (key == 0) break;

      buffer[position] = (char)(buffer[position] ^ key);
    }

    cachedNames[index] = new String(buffer);
    return index;
  }

  /**
   * Slots 1 and 2 are preset with primitive class objects and their names, so resolveClass returns
   * them without a lookup. Slots 0, 3 and 4 start as String entries that are resolved on first
   * use.
   */
  private static void initTables() {
    cachedValues[0] = "";
    cachedValues[1] = boolean.class;

    cachedNames[1] = "java/lang/Boolean";
    cachedValues[2] = void.class;

    cachedNames[2] = "java/lang/Void";

    cachedValues[3] = "";

    cachedValues[4] = "";
  }

  private static Class resolveClass(long meta) {
    Class resolved = null;
    int slot = decodeSlot(meta);

    Object entry = cachedValues[slot];

    // A String entry is loaded by its decoded name, and the Class replaces it in the table so
    // later calls skip the lookup. On failure only the exception's text is kept, in a
    // RuntimeException.
    try {if (entry instanceof String) {
          resolved = Class.forName(cachedNames[slot]);
          cachedValues[slot] = resolved;
          return resolved;
        }
    } catch (Exception exception) {throw new RuntimeException(exception.toString());
      }

    return (Class)entry;
  }

  /**
   * Returns the first declared field whose name matches and whose type is exactly the given class,
   * or null if there is none.
   */
  private static Field findDeclaredField(Class c, String name, Class type) {
    for (Field field : c.getDeclaredFields()) {
      if (!field.getName().equals(name)) continue;
      if (field.getType() != type) continue;
      return field;
    }

    return null;
  }

  /**
   * Checks the class's own declared fields first, then searches each interface and its
   * superinterfaces depth-first.
   */
  private static Field findField(Class c, String name, Class type) {
    Field field = findDeclaredField(c, name, type);
    if (field != null) return field;

    Class[] interfaces = c.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        field = findField(interfaces[i], name, type);
        if (field != null) return field;
      }
    return null;
  }

  private static Field resolveField(long meta) {
    int slot = decodeSlot(meta);
    Object entry = cachedValues[slot];
    if (entry instanceof String) {
      String spec = cachedNames[slot];
      // The spec holds three parts separated by char 8: a base-36 key for the owner class, the
      // field name, and a base-36 key for the field type. For example, an owner part of "abc"
      // parses to 10·1296 + 11·36 + 12 = 13368.
      int sep1 = spec.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
      int sep2 = spec.indexOf(8, sep1 + 1);
      String name = spec.substring(sep1 + 1, sep2);
      Class<?> type = resolveClass(Long.parseLong(spec.substring(sep2 + 1), 36));
      Class<?> search = owner;
      // Walks from the owner up the superclass chain, checking declared fields and then interfaces
      // at each level. The found field replaces the String in the table.
      while (true)
        {Field field = findDeclaredField(search, name, type);
        if (field != null) {
          cachedValues[slot] = field;
          return field;
        }

        Class<?>[] interfaces = search.getInterfaces();
        if (interfaces != null)
          for (int i = 0; i < interfaces.length; i++) {
            field = findField(interfaces[i], name, type);
            if (field != null) {
              cachedValues[slot] = field;
              return field;
            }
          }
        // Reaching java.lang.Object without a match ends the search with a RuntimeException that
        // names the owner, the type and the field.
        if (search.getName().equals("java.lang.Object")) {
          StringBuffer message = new StringBuffer();
          message.append("NoSuchFieldException in ")
            .append(owner.getName())
            .append(' ')
            .append(type.getName())
            .append(' ')
            .append(name);

          throw new RuntimeException(message.toString());
        }

        search = search.getSuperclass();
        if (search != null) continue;
        // A class without a superclass continues from the class resolved from this fixed key.
        search = resolveClass(219549028971679L);
      }
    }

    return (Field)entry;
  }

  private static Method findDeclaredMethod(Class c, String name, Class ret, int argc, Class[] types) {
    methods:
    for (Method method : c.getDeclaredMethods()) {
      if (!method.getName().equals(name)) continue;
      if (method.getReturnType() != ret) continue;
      Class[] parameters = method.getParameterTypes();
      if (parameters.length != argc) continue;
      for (int index = 0; index < argc; index++) {
        // A single parameter mismatch skips to the next method, because the check is on exact
        // class identity.
        if (parameters[index] == types[index])
          continue;
        continue methods;
      }

      return method;
    }

    return null;
  }

  /**
   * Checks the class's own declared methods first, then searches each interface and its
   * superinterfaces depth-first.
   */
  private static Method findMethod(Class c, String name, Class ret, int argc, Class[] types) {
    Method method = findDeclaredMethod(c, name, ret, argc, types);
    if (method != null) return method;

    Class[] interfaces = c.getInterfaces();
    if (interfaces != null)
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethod(interfaces[i], name, ret, argc, types);
        if (method != null) return method;
      }
    return null;
  }

  private static Method resolveMethod(long meta) {
    int slot = decodeSlot(meta);
    Object index = cachedValues[slot];
    if (index instanceof String) {
      String signature = cachedNames[slot];
      int sep1 = signature.indexOf(8);
      Class<?> owner = resolveClass(Long.parseLong(signature.substring(0, sep1), 36));
      int sep2 = signature.indexOf(8, sep1 + 1);
      String name = signature.substring(sep1 + 1, sep2);

      // Counts the char-8 separators after the name, and every type, including the last, must end
      // with one. For example, the tail "p1\bp2\br\b" gives a sepCount of 3, an argc of 2,
      // parameters p1 and p2, and a return type of r.
      int sepCount = -1;
      int sepIndex = sep2;
      do {
        sepCount++;
        sepIndex++;
      } while ((sepIndex = signature.indexOf(8, sepIndex)) > -1);

      int argc = sepCount - 1;
      Class[] parameters = new Class[argc];
      int cursor = sep2 + 1;

      // The last encoded type is the return type; the ones before it are the parameters.
      Class<?> returnType = null;
      for (int i = 0; i < sepCount; i++) {
        sepIndex = signature.indexOf(8, cursor);
        returnType = resolveClass(Long.parseLong(signature.substring(cursor, sepIndex), 36));
        if (i < argc) {
          parameters[i] = returnType;
        }
        cursor = sepIndex + 1;
      }

      Method method = null;
      Class<?> search = owner;
      // The first pass checks only the declared methods of the owner and its superclasses.
      // Interfaces are searched in a second pass, so a method declared on a class wins over one
      // found through an interface.
      while (true)
        {method = findDeclaredMethod(search, name, returnType, argc, parameters);
        if (method != null) {
          cachedValues[slot] = method;
          return method;
        }
        if (search.getName().equals("java.lang.Object"))
          break;
        search = search.getSuperclass();
        if (search == null) {
          search = resolveClass(219549028971679L);
          continue;
        }

      }

      // The second pass searches the interfaces of each class in the same superclass chain. The
      // first method found is cached in the slot.
      search = owner;
      while (true)
        {Class<?>[] interfaces = search.getInterfaces();
        if (interfaces != null)
          for (int i = 0; i < interfaces.length; i++) {
            method = findMethod(interfaces[i], name, returnType, argc, parameters);
            if (method != null) {
              cachedValues[slot] = method;
              return method;
            }
          }
        if (search.getName().equals("java.lang.Object"))
          break;
        search = search.getSuperclass();
        if (search == null) search = resolveClass(219549028971679L);

      }

      // When both passes fail, the RuntimeException message gives the full signature: owner,
      // return type, name and parameter type names.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ")
        .append(owner.getName())
        .append(' ')
        .append(returnType.getName())
        .append(' ')
        .append(name)
        .append('(');
      for (int i = 0; i < argc; ) {
        message.append(parameters[i].getName());
        if (++i < argc)
          message.append(", ");
      }
      message.append(')');

      throw new RuntimeException(message.toString());
    }

    return (Method)index;
  }

  private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long meta) {
    // The first character of the call-site name selects the kind. Four characters map to field
    // access: instance getter, instance setter, static getter and static setter. Otherwise 'ø'
    // means a virtual method, 'å' a static method, and anything else a special invocation using
    // the lookup's own class.
    char opcode = name.charAt(0);
    MethodHandle handle = null;

    Field field = null;
    Method method = null;
    try {
      if (opcode == 'ë' || opcode == 's' ||
        opcode == '£' || opcode == 'Ô') {

        field = resolveField(meta);
        Class<?> owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();

        if (opcode == 'ë') {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (opcode == 's') {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (opcode == '£') {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);

      } else {
        method = resolveMethod(meta);
        Class<?> owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (opcode == 'ø') {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if (opcode == 'å') {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else
          handle = lookup.findSpecial(owner, methodName, methodType, lookup.lookupClass());
      }
      // Call sites pass the key as their last argument. A trailing long is therefore added and
      // ignored so that the handle's parameter count matches the site type.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {StringBuilder message = new StringBuilder();
      message.append(exception.getClass().getName())
        .append(" : ")
        .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
        .append(" : ");
      message.append(exception.toString());

      throw new RuntimeException(message.toString());
    }
  }

  // First call through a site: resolves the real target, installs it and invokes it.
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) {

    // The first call through a site arrives here with all its arguments collected, and the last
    // argument is the long key.
    try {MethodHandle targetHandle = createMethodHandle(lookup, callSite, name, type, ((Long)arguments[arguments.length - 1]).longValue());
      // Replacing the target means later calls go straight to the resolved member and skip this
      // bootstrap path.
      callSite.setTarget(MethodHandles.explicitCastArguments(targetHandle, type));
      // This first call is completed by spreading the collected arguments into the resolved
      // handle.
      return targetHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Creates a site whose initial target is the generic bootstrap handle with lookup, site, name
   * and type bound in front. The site's own arguments are collected into an Object array.
   * explicitCastArguments adapts the generic types to the exact type of the site.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {MethodHandle factory = invokeHandle();
      MethodHandle generic = factory.asCollector(Object[].class, type.parameterCount());
      generic = MethodHandles.insertArguments(generic, 0, new Object[] { lookup, callSite, name, type });
      callSite.setTarget(MethodHandles.explicitCastArguments(generic, type));
    } catch (Exception exception) {throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
    return callSite;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw (T)exception;
  }

  private static final class LinkageCell {
    /**
     * Cell 0 holds the linked site used by linkSite, cell 1 the bootstrap handle, and cell 2 the
     * generic invoke handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int index, Object value, LinkageError error) {
      // Compare-and-set lets only the first writer win. Returning the stored cell makes every
      // racing thread use the same outcome.
      cells.compareAndSet(index, null, new LinkageCell(value, error));

      return cells.get(index);
    }

    Object get() {
      // A cached failure is thrown again on each access, so a failed linkage fails the same way
      // every time.
      if (error != null) throw error;
      return value;
    }

    /**
     * Invokes the bootstrap and requires a CallSite whose target type equals the requested
     * MethodType in arguments[2]. Errors pass through unchanged, and other throwables are wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {Object call = bootstrap.invokeWithArguments(arguments);
        if (!(call instanceof CallSite))
          throw new ClassCastException();
        MethodHandle exact = ((CallSite)call).getTarget();
        if (!exact.type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return call;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap that takes at least two parameters with a Lookup first. The result goes
     * through an identity handle of the requested class, so a value of the wrong type fails and is
     * wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {MethodHandle check = bootstrap;
        if (check.type().parameterCount() < 2 ||
          check.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> type = (Class)arguments[2];
        MethodHandle identity = MethodHandles.identity(type);
        Object value = check.invokeWithArguments(arguments);
        return identity.invoke(value);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Returns a LinkageError cause as it is. Otherwise the reflective exception becomes the
     * matching error, with IncompatibleClassChangeError as the default, and the cause is set to
     * the underlying cause or to the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        error = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        error = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        error = new NoSuchFieldError(exception.getMessage());
      error.initCause((exception.getCause() == null) ? exception : exception.getCause());

      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T)exception;
    }
  }

  // Links the call site once, then invokes its current target.
  private static void linkSite(boolean restart, long seed) {
    // The site is linked once and cached in cell 0, and a linkage error is cached as well.
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null)
      try {
        // The site is requested with an empty name and runType(), which matches the (boolean,
        // long) arguments passed below.
        Object site = LinkageCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", runType() });
        cell = LinkageCell.keep(0, site, null);
      } catch (LinkageError err) {
        cell = LinkageCell.keep(0, null, err);
      } 
    // invokeExact needs the static argument types to be exactly boolean and long, as in runType().
    // Changing the parameter types breaks the call.
    try {
      ((CallSite)cell.get()).getTarget().invokeExact(restart, seed);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    } 
  }

  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null)
      try {
        // Looks up a static method named "bootstrap" on Strings with the bootstrap type. A lookup
        // failure is converted to a LinkageError and cached in cell 1.
        MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType());
        cell = LinkageCell.keep(1, handle, null);
      } catch (ReflectiveOperationException ex) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
      } catch (LinkageError err) {
        cell = LinkageCell.keep(1, null, err);
      } 
    return (MethodHandle)cell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parts = {
        MethodHandles.Lookup.class, String.class, MethodType.class
        };
    return MethodType.methodType(CallSite.class, parts);
  }

  private static MethodType runType() {
    Class<?>[] parts = { boolean.class, long.class };
    return MethodType.methodType(void.class, parts);
  }

  private static MethodHandle invokeHandle() {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null)
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(ShutdownThread.class, "", invokeType());
        cell = LinkageCell.keep(2, handle, null);
      } catch (ReflectiveOperationException ex) {
        cell = LinkageCell.keep(2, null, LinkageCell.failure(ex));
      } catch (LinkageError err) {
        cell = LinkageCell.keep(2, null, err);
      } 
    return (MethodHandle)cell.get();
  }

  private static MethodType invokeType() {
    // This parameter list and the Object return type match bootstrapInvoke's signature.
    Class<?>[] parts = {
        MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
    return MethodType.methodType(Object.class, parts);
  }
}
