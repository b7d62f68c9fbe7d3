/*
 * Draws a 16-unit-high status box that takes its colour and alpha from the first StyleWindow among
 * the client windows, and skips the frame when there is none. Its text gets a suffix from
 * decryptSite. That call links a call site through a bootstrap found on Strings, with type (int,
 * long) -> String. The rest of the class resolves packed long keys into classes, fields and
 * methods through two shared five-slot arrays, then builds method handles for them. The bootstrap
 * installs a MutableCallSite whose first call resolves the member from its trailing long argument
 * and relinks the site. LinkageCell memoizes the three lazily built linkage objects, or the error
 * from building them.
 */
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class InfoBox extends FloatingWindow2 {

  /**
   * These are parallel slots indexed by bits 46 and up of a packed key, so that index must be 0 to
   * 4. cacheObjects starts with encoded text or a Class, and that text is replaced by the resolved
   * Class, Field or Method. cacheNames holds the decoded text once it is computed.
   */
  private final static Object[] cacheObjects = new Object[5];
  private final static String[] cacheNames = new String[5];

  static {
    // The slots must be filled before any resolve call reads them.
    initCache();
  }

  public InfoBox() {
    super(Strings.get(2573), 62.0, 16.0);
  }

  @Override
  public void draw(boolean hud) {
    // Only the first StyleWindow counts. If there is none, the method returns before drawing
    // anything, and super.draw is skipped for that frame as well.
    StyleWindow style = null;
    for (FloatingWindow window : Client2.getWindows()) {
      if (window instanceof StyleWindow) {
        style = (StyleWindow) window;
        break;
      }
    }
    if (style == null) {
      return;
    }
    Color color = style.getColor();
    GL11.glPushMatrix();
    // The background is always black, and only its alpha comes from the style.
    RectRenderer.drawRect(getX(), getY(), getX() + getWidth(), getY() + getHeight(), new Color(0, 0, 0, style.getAlpha()));
    String text = StatusText.current() + decryptSite(2574, 285625017804778L);
    double textHeight = getRenderer().getStringHeight(text);
    if (!Client2.enabled) {
      RectRenderer.drawRect(0.0, 0.0, 0.0, 0.0, color);
    }
    // The text is centred horizontally, and vertically by moving up half its measured height from
    // the box's centre line.
    getRenderer().drawCentered(text, getX() + getWidth() / 2.0, getY() + getHeight() / 2.0 - textHeight / 2.0, color);
    if (!Client2.enabled) {
      getRenderer().drawCenteredRgb("", 0.0, 0.0, -1);
    }
    // The height is reset to 16 on every frame, the same value the constructor gives.
    setHeight(16.0);
    // The matrix is popped before super.draw, so the base drawing does not run inside this push.
    GL11.glPopMatrix();
    super.draw(hud);
  }

  // Decodes the cached string for the index packed into the top bits of data.
  private static int resolveString(long data) {
    int index = (int) (data >>> 46);
    // Each slot is decoded at most once, and later calls return its index at once.
    if (cacheNames[index] != null) {
      return index;
    }
    Object cached = cacheObjects[index];
    // A slot that already holds a resolved object, such as the Class in slot 1, has no text to
    // decode.
    if (!(cached instanceof String)) {
      return index;
    }
    int unused = 0;
    int shift;
    // Six bits starting at bit 42 pick a shift from a fixed table of 64 cases, and the default
    // case covers 63. These bits overlap the low bits of the index.
    switch ((int) (data >>> 42 & 0x3fL)) {
      case 0:
        shift = 50;
        break;
      case 1:
        shift = 57;
        break;
      case 2:
        shift = 45;
        break;
      case 3:
        shift = 21;
        break;
      case 4:
        shift = 27;
        break;
      case 5:
        shift = 62;
        break;
      case 6:
        shift = 48;
        break;
      case 7:
        shift = 42;
        break;
      case 8:
        shift = 9;
        break;
      case 9:
        shift = 14;
        break;
      case 10:
        shift = 37;
        break;
      case 11:
        shift = 46;
        break;
      case 12:
        shift = 26;
        break;
      case 13:
        shift = 35;
        break;
      case 14:
        shift = 52;
        break;
      case 15:
        shift = 61;
        break;
      case 16:
        shift = 53;
        break;
      case 17:
        shift = 1;
        break;
      case 18:
        shift = 17;
        break;
      case 19:
        shift = 41;
        break;
      case 20:
        shift = 13;
        break;
      case 21:
        shift = 0;
        break;
      case 22:
        shift = 8;
        break;
      case 23:
        shift = 59;
        break;
      case 24:
        shift = 32;
        break;
      case 25:
        shift = 11;
        break;
      case 26:
        shift = 29;
        break;
      case 27:
        shift = 38;
        break;
      case 28:
        shift = 25;
        break;
      case 29:
        shift = 34;
        break;
      case 30:
        shift = 40;
        break;
      case 31:
        shift = 4;
        break;
      case 32:
        shift = 24;
        break;
      case 33:
        shift = 20;
        break;
      case 34:
        shift = 43;
        break;
      case 35:
        shift = 2;
        break;
      case 36:
        shift = 44;
        break;
      case 37:
        shift = 7;
        break;
      case 38:
        shift = 23;
        break;
      case 39:
        shift = 22;
        break;
      case 40:
        shift = 55;
        break;
      case 41:
        shift = 18;
        break;
      case 42:
        shift = 56;
        break;
      case 43:
        shift = 5;
        break;
      case 44:
        shift = 3;
        break;
      case 45:
        shift = 30;
        break;
      case 46:
        shift = 36;
        break;
      case 47:
        shift = 16;
        break;
      case 48:
        shift = 54;
        break;
      case 49:
        shift = 51;
        break;
      case 50:
        shift = 33;
        break;
      case 51:
        shift = 15;
        break;
      case 52:
        shift = 49;
        break;
      case 53:
        shift = 47;
        break;
      case 54:
        shift = 12;
        break;
      case 55:
        shift = 6;
        break;
      case 56:
        shift = 10;
        break;
      case 57:
        shift = 63;
        break;
      case 58:
        shift = 39;
        break;
      case 59:
        shift = 58;
        break;
      case 60:
        shift = 60;
        break;
      case 61:
        shift = 19;
        break;
      case 62:
        shift = 31;
        break;
      default:
        shift = 28;
        break;
    }
    int key = shift;
    int[] keys = new int[6];
    // Six 7-bit groups are read from high to low, starting with bits 35 to 41, and the shift is
    // subtracted from each. Any result below zero wraps into 0..127. For example, a group of 5
    // with a shift of 9 gives -4, which becomes 124.
    for (int k = 0; k < 6; k++) {
      int value = (int) (data >>> 7 * (5 - k) & 0x7fL) - key;
      if (value < 0) {
        value += 128;
      }
      keys[k] = value;
    }
    char[] chars = ((String) cached).toCharArray();
    // Characters are XORed with the six keys in turn. The first zero key ends decoding, and the
    // remaining characters are left as they are.
    for (int k = 0; k < chars.length; k++) {
      int value = keys[k % keys.length];
      if (value == 0) {
        break;
      }
      chars[k] ^= value;
    }
    // cacheObjects still holds the source String. That is how loadClass, resolveField and
    // resolveMethod tell that a slot has not been resolved yet.
    cacheNames[index] = new String(chars);
    return index;
  }

  private static void initCache() {
    Object[] cacheObjects = InfoBox.cacheObjects;
    cacheObjects[0] = "";
    // Slot 1 is pre-resolved with both a Class and a name, so resolveString skips it and loadClass
    // returns int.class directly.
    cacheObjects[1] = int.class;
    cacheNames[1] = "java/lang/Integer";
    cacheObjects[2] = "";
    cacheObjects[3] = "";
    cacheObjects[4] = "";
  }

  /**
   * The first call runs Class.forName on the decoded name and replaces the slot's String with the
   * Class, so later calls skip the lookup. A failure is rethrown as a RuntimeException that
   * carries only the exception's text.
   */
  private static Class loadClass(long data) {
    Object pending = null;
    int index = resolveString(data);
    Object cached = cacheObjects[index];
    Class type;
    try {
      if (cached instanceof String) {
        type = Class.forName(cacheNames[index]);
        cacheObjects[index] = type;
        return type;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    // A slot that is not a String is taken to be a Class, so a Field or Method stored there would
    // throw ClassCastException.
    type = (Class) cached;
    return type;
  }

  /**
   * This checks only the fields declared by this one class, matching the name and the exact type
   * by identity. It returns null when none matches.
   */
  private static Field findField(Class owner, String name, Class type) {
    for (Field field : owner.getDeclaredFields()) {
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  /**
   * This searches the class's declared fields first, then each superinterface depth-first in
   * declaration order, and returns the first match.
   */
  private static Field findFieldInInterfaces(Class owner, String name, Class type) {
    Field field = findField(owner, name, type);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int k = 0; k < interfaces.length; k++) {
        Field found = findFieldInInterfaces(interfaces[k], name, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  // Entries are "owner\bname\btype", with owner and type as base-36 cache keys.
  private static Field resolveField(long data) {
    int index = resolveString(data);
    Object cached = cacheObjects[index];
    if (cached instanceof String) {
      String entry = cacheNames[index];
      // The separator is character 8 (backspace). The owner and type parts are base-36 numbers
      // that are used as packed keys for loadClass.
      int start = entry.indexOf(8);
      Class owner = loadClass(Long.parseLong(entry.substring(0, start), 36));
      start++;
      int end = entry.indexOf(8, start);
      String name = entry.substring(start, end);
      end++;
      Class type = loadClass(Long.parseLong(entry.substring(end), 36));
      Class current = owner;
      // At each level of the superclass chain, declared fields are checked before interfaces. The
      // search ends with a RuntimeException once java.lang.Object has been checked without a
      // match.
      while (true) {
        Field field = findField(current, name, type);
        if (field != null) {
          cacheObjects[index] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int k = 0; k < interfaces.length; k++) {
            Field found = findFieldInInterfaces(interfaces[k], name, type);
            if (found != null) {
              cacheObjects[index] = found;
              return found;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
              .append(' ').append(name);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        // A class with no superclass, such as an interface, continues the walk from the class
        // loaded with a fixed packed key.
        if (current == null) {
          current = loadClass(279832444645871L);
        }
      }
    }
    return (Field) cached;
  }

  /**
   * Return and parameter types must match exactly by identity. Only the first paramCount entries
   * of params are read.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
    for (Method method : owner.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == paramCount) {
          int k = 0;
          while (true) {
            if (k >= paramCount) {
              return method;
            }
            if (parameterTypes[k] != params[k]) {
              break;
            }
            k++;
          }
        }
      }
    }
    return null;
  }

  /**
   * This checks declared methods first, then recurses depth-first into the superinterfaces.
   */
  private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] params) {
    Method method = findMethod(owner, name, returnType, paramCount, params);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int k = 0; k < interfaces.length; k++) {
        Method found = findMethodInInterfaces(interfaces[k], name, returnType, paramCount, params);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  // Entries are "owner\bname\bparam...\breturn\b", with classes as base-36 cache keys.
  private static Method resolveMethod(long data) {
    int index = resolveString(data);
    Object cached = cacheObjects[index];
    if (cached instanceof String) {
      String entry = cacheNames[index];
      int start = entry.indexOf(8);
      Class owner = loadClass(Long.parseLong(entry.substring(0, start), 36));
      start++;
      int end = entry.indexOf(8, start);
      String name = entry.substring(start, end);
      // This counts the class parts after the name. For "A\bm\bP1\bP2\bR\b", the separators after
      // P1, P2 and R give count 3. P1 and P2 become parameters, so paramCount is 2, and R is the
      // return type. A zero-parameter entry "A\bm\bR\b" gives count 1.
      int count = -1;
      int pos = end;
      do {
        count++;
        pos++;
      } while ((pos = entry.indexOf(8, pos)) > -1);
      int paramCount;
      Class[] params = new Class[paramCount = count - 1];
      Class returnType = null;
      int partStart = end + 1;
      // Every part is loaded, and the last one loaded becomes the return type. Each part ends at
      // the next separator, so the entry needs a trailing separator or substring is called with
      // -1.
      for (int k = 0; k < count; k++) {
        int next = entry.indexOf(8, partStart);
        returnType = loadClass(Long.parseLong(entry.substring(partStart, next), 36));
        if (k < paramCount) {
          params[k] = returnType;
        }
        partStart = next + 1;
      }
      Class current = owner;
      // The first pass checks only declared methods up the superclass chain, so a superclass
      // method is found before any interface method. The second pass, below, tries the interfaces
      // at each level.
      while (true) {
        Method method = findMethod(current, name, returnType, paramCount, params);
        if (method != null) {
          cacheObjects[index] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        if ((current = current.getSuperclass()) == null) {
          current = loadClass(279832444645871L);
          continue;
        }
      }
      Class searched = owner;
      while (true) {
        Class[] interfaces;
        if ((interfaces = searched.getInterfaces()) != null) {
          for (int k = 0; k < interfaces.length; k++) {
            Method method = findMethodInInterfaces(interfaces[k], name, returnType, paramCount, params);
            if (method != null) {
              cacheObjects[index] = method;
              return method;
            }
          }
        }
        if (searched.getName().equals("java.lang.Object")) {
          break;
        }
        if ((searched = searched.getSuperclass()) == null) {
          searched = loadClass(279832444645871L);
        }
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
          .append(name).append('(');
      int k = 0;
      while (k < paramCount) {
        buffer.append(params[k].getName());
        if (++k < paramCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method) cached;
  }

  // The first character of the call site name selects the kind of handle.
  private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long data) {
    char kind = name.charAt(0);
    Object pending = null;
    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      if (kind != 'o' && kind != 'w' && kind != '\u00da' && kind != 'e') {
        method = resolveMethod(data);
        Class declaringClass = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00d0') {
          handle = lookup.findVirtual(declaringClass, memberName, methodType);
        } else if (kind == 'c') {
          handle = lookup.findStatic(declaringClass, memberName, methodType);
        } else {
          handle = lookup.findSpecial(declaringClass, memberName, methodType, lookup.lookupClass());
        }
      } else {
        field = resolveField(data);
        Class declaringClass = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'o') {
          handle = lookup.findGetter(declaringClass, memberName, fieldType);
        } else if (kind == 'w') {
          handle = lookup.findSetter(declaringClass, memberName, fieldType);
        } else if (kind == '\u00da') {
          handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        }
      }
      // The site's last parameter is the packed long key, so it is dropped to make the handle fit
      // the call site's argument list.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // The message names the exception class, the member resolved so far, and the cause text.
      StringBuilder builder = new StringBuilder();
      builder.append(e.getClass().getName()).append(" : ")
          .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
          .append(" : ").append(e.toString());
      throw new RuntimeException(builder.toString());
    }
  }

  /**
   * The site's first call gets here with all its arguments collected, the packed key last.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      MethodHandle handle = createHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
      // The site is relinked before the handle is invoked, so later calls go straight to the
      // resolved member even if this call throws.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The handle is invoked with every collected argument, and dropArguments has already made
      // the handle ignore the trailing key.
      return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable thrown) {
      // The original throwable, checked ones included, is thrown as it is, without wrapping.
      throw rethrow(thrown);
    }
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // The initial target collects every argument into an Object[] and passes it to
      // invokeBootstrap, with lookup, site, name and type bound in front. explicitCastArguments
      // adapts the Object result to the site's type.
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
          .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
          .append(type.toString()).toString(), e);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String decryptSite(int id, long data) {
    // Cell 0 holds the linked call site. A LinkageError raised while linking is stored as well, so
    // later calls rethrow it instead of linking again.
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) -> String shape, which is why the result is cast
      // to String at the call.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, data);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to Strings.bootstrap. A reflective failure is turned into a
    // LinkageError by failure and stored.
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle invokeBootstrapHandle() {
    // Cell 2 holds the handle to a static method on InfoBox with invokeBootstrapType. Failures are
    // stored the same way as in cell 1.
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(InfoBox.class, "", invokeBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType invokeBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
        Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class LinkageCell {
    /**
     * There is one slot per lazily built value.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first value stored, so threads racing on one slot all get back the
      // same cell.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    /**
     * A cell that stored an error throws that same error on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The result must be a CallSite whose target type equals arguments[2], the requested
     * MethodType. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take at least two parameters, with a Lookup first. Its result is passed
     * through an identity handle for the class in arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError that is the cause is returned as it is. Otherwise the exception is mapped to
     * the matching error subtype, and a later check replaces an earlier one. The new error's cause
     * is the exception's own cause, or the exception itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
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

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
