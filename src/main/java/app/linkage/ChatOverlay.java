/*
 * ChatOverlay is a floating window that takes a line of text and a color, parses the text into a
 * BlockInfo and, when that succeeds, lists it in a scroll pane and hands it to the TracerOverlay
 * module. update() clears the status text two seconds after idleTimer was last reset, and hides
 * the label while its text is empty. The static helpers resolve classes, fields and methods from
 * keyed string slots in resolvedCache. They also build MutableCallSite targets that replace
 * themselves on their first call. CallSiteCache cells keep each looked-up call site or handle, or
 * the LinkageError from the lookup, so every later call reuses that first outcome.
 */
package app.linkage;

import java.awt.Insets;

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

public class ChatOverlay extends FloatingWindow {

    private static final double EDGE_GAP = 20.0;
    private static final double ROW_GAP = 18.0;

    /**
     * Holds historyView and the handle side by side in a one-row grid.
     */
    private final Container messagePanel;
    private final Button historyView;
    /**
     * Shows feedback from submitMessage; update() decides its visibility from whether its text is
     * empty, not from direct calls elsewhere.
     */
    private final TextLabel2 statusLabel;
    /**
     * Gets one Container per ChatLine from addEntry; removeEntry takes that container back out of
     * its view.
     */
    private final ScrollPane entryList;
    /**
     * Supplies the color for the next accepted line and is re-randomized after each one, so the
     * next line gets a fresh random color.
     */
    private final ColorSetting colorBox;
    /**
     * Reset on every submit and every status clear; update() measures the two second display
     * window from the last reset.
     */
    private Timer idleTimer = new Timer();
    /**
     * Five slots, each holding either a keyed string not yet resolved or the Class, Field or
     * Method already resolved from it; the resolvers overwrite the string with their result.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry tells decodeEntry the slot is done, so each slot is
     * decoded at most once.
     */
    private static final String[] resolvedNames = new String[5];

    static {
        // Must run before any resolver, because decodeEntry and the resolvers read the slots it
        // fills.
        initCache();
    }

    public ChatOverlay() {
        // The window content is one grid column; root below adds its own column with a 2-pixel
        // inset on each side.
        super(Strings.get(1280), false);
        getContent().setLayout(new GridLayout(0.0, 1.0, 5, 1, new Insets(0, 0, 0, 0)));

        Container root = new Container(false);
        root.setLayout(new GridLayout(0.0, 3.0, 5000, 1, new Insets(0, 2, 0, 2)));
        addContent(root);
        messagePanel = new Container(false);
        // Starts from red but is randomized at once, so even the first line gets a random color.
        colorBox = ColorSetting.ofColor(this, decodeText0(1281, 318647328998170L), Color.RED);
        colorBox.getContext().setWidth(95.0);
        colorBox.randomize();
        root.addChild(colorBox.getContext());

        // Bound to the same TracerOverlay module that appendLine later feeds, so the toggle
        // controls where submitted lines appear.
        ModuleToggle tracerContainer = new ModuleToggle(App.instance.getRegistry().getModule(TracerOverlay.class));
        tracerContainer.setHeight(14.0);
        tracerContainer.setWidth(95.0);
        root.addChild(tracerContainer);

        LabelPanel handle = new LabelPanel(decodeText1(1282, 318647328998170L), false);
        handle.setHeight(12.0);
        handle.setWidth(20.0);
        // The listener receives this overlay; the package-level submit and getHistoryView
        // accessors give code outside the class access to the private members it would need.
        handle.addListener(new HandleListener(this));

        historyView = new ScrollingView(this, 64, handle);
        historyView.getLabel().setScale(0.8);
        historyView.setHeight(12.0);
        historyView.setWidth(73.0);
        historyView.setPlaceholder(decodeText2(1283, 318647328998170L));
        messagePanel.setLayout(new GridLayout(1.0, 1.0, 1, 2, new Insets(0, 0, 0, 0)));
        messagePanel.addChild(historyView);
        messagePanel.addChild(handle);

        root.addChild(messagePanel);
        statusLabel = new TextLabel2("", Font2.DEFAULT, 0.8);
        statusLabel.setHeight(10.0);
        statusLabel.setWidth(95.0);
        // Starts hidden; the first update() after text is set makes it visible.
        statusLabel.setVisible(false);
        root.addChild(statusLabel);
        entryList = new ScrollPane(false);
        entryList.setHeight(130.0);
        root.addChild(entryList);
        setWidth(100.0);
        setHeight(20.0);
    }

    /**
     * Package-level static accessor so helper classes in this package can reach the private
     * history view.
     */
    static Button getHistoryView(ChatOverlay t) {
        return t.historyView;
    }

    /**
     * Static entry point that forwards to the private submitMessage.
     */
    static void submit(ChatOverlay t, String text) {
        t.submitMessage(text);
    }

    /** Validates the entered text and, if accepted, adds it as a new line. */
    private void submitMessage(String text) {
        // The text is normalized first, and when it contains the marker only the piece before the
        // first split match (split uses a regular expression) is passed to the parser.
        String sent = text.replace(decodeText3(1284, 318647328998170L), decodeText4(1285, 318647328998170L));
        if (sent.contains(decodeText5(1286, 318647328998170L)))
            sent = sent.split(decodeText6(1287, 318647328998170L))[0];
        BlockInfo block = BlockInfo.parse(sent);
        // The timer is reset before the null check, so both the error text and the success text
        // get the full two seconds.
        idleTimer.reset();
        if (block == null) {
            statusLabel.setText(decodeText7(1288, 318647328998170L));
            return;
        }
        // The color is read before randomize() so the stored line keeps the color the user saw
        // when submitting.
        Color color = colorBox.getColor();
        colorBox.randomize();
        historyView.getLabel().setText("");
        // The original text, not the trimmed sent value, is both echoed in the status and stored
        // as the line.
        statusLabel.setText(decodeText8(1289, 318647328998170L) + text);
        appendLine(text, color);
    }

    @Override
    public void update() {
        super.update();
        // Clear the status text once it has been shown for two seconds.
        if (statusLabel.isVisible() && idleTimer.hasElapsed(2000L)) {
            statusLabel.setText("");
            idleTimer.reset();
        }
        // Visibility follows the text on every frame. For example, a submit at t=0 sets the text
        // and resets the timer, the next update shows the label, and the first update at 2000 ms
        // or later clears the text and hides it in the same pass.
        if (statusLabel.getText().isEmpty()) {
            statusLabel.setVisible(false);
        } else {
            statusLabel.setVisible(true);
        }
    }

    @Override
    public void setWidth(double fs) {
        super.setWidth(fs);
    }

    private void appendLine(String line, Color c) {
        // getRGB packs the color as one ARGB int; the same ChatLine object goes to both the list
        // and the tracer module.
        ChatLine l = new ChatLine(line, c.getRGB());
        addEntry(l);
        App.instance.getRegistry().getModule(TracerOverlay.class).addEntity(l);
    }

    public void addEntry(ChatLine line) {
        Container cm = new Container(false);
        cm.setWidth(76.0);
        cm.setLayout(new GridLayout(1.0, 1.0, 2, 2, new Insets(0, 0, 0, 0)));
        // The marker links the 76-wide container and the line, and setMarker stores the marker
        // back on the line so the host can later be found from it.
        OverlayMarker marker = new OverlayMarker(cm, line);
        line.setMarker(marker);
        entryList.addEntry(cm);
    }

    public void removeEntry(OverlayMarker m) {
        // Only the host container leaves the list; this method does not touch the entity added to
        // TracerOverlay.
        entryList.getView().getChildren().remove(m.getHost());
    }

    // Decodes the table entry selected by the key in place and returns its slot.
    private static int decodeEntry(long key) {
        // The top 18 bits pick the slot, which must be 0 to 4 or the array access throws.
        int index = (int) (key >>> 46);
        if (resolvedNames[index] != null) {
            return index;
        }
        Object raw = resolvedCache[index];
        // Slots that already hold a resolved object, such as slot 1 with int.class, are returned
        // without any decoding.
        if (!(raw instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 select a shift from this fixed table; selector 63 falls to the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 32; break;
            case 1: shift = 45; break;
            case 2: shift = 61; break;
            case 3: shift = 40; break;
            case 4: shift = 8; break;
            case 5: shift = 57; break;
            case 6: shift = 43; break;
            case 7: shift = 59; break;
            case 8: shift = 47; break;
            case 9: shift = 0; break;
            case 10: shift = 53; break;
            case 11: shift = 33; break;
            case 12: shift = 15; break;
            case 13: shift = 44; break;
            case 14: shift = 28; break;
            case 15: shift = 17; break;
            case 16: shift = 42; break;
            case 17: shift = 55; break;
            case 18: shift = 7; break;
            case 19: shift = 10; break;
            case 20: shift = 27; break;
            case 21: shift = 4; break;
            case 22: shift = 5; break;
            case 23: shift = 13; break;
            case 24: shift = 37; break;
            case 25: shift = 56; break;
            case 26: shift = 60; break;
            case 27: shift = 50; break;
            case 28: shift = 21; break;
            case 29: shift = 22; break;
            case 30: shift = 46; break;
            case 31: shift = 30; break;
            case 32: shift = 39; break;
            case 33: shift = 18; break;
            case 34: shift = 38; break;
            case 35: shift = 62; break;
            case 36: shift = 20; break;
            case 37: shift = 52; break;
            case 38: shift = 19; break;
            case 39: shift = 54; break;
            case 40: shift = 29; break;
            case 41: shift = 58; break;
            case 42: shift = 14; break;
            case 43: shift = 16; break;
            case 44: shift = 35; break;
            case 45: shift = 63; break;
            case 46: shift = 31; break;
            case 47: shift = 51; break;
            case 48: shift = 25; break;
            case 49: shift = 34; break;
            case 50: shift = 6; break;
            case 51: shift = 11; break;
            case 52: shift = 36; break;
            case 53: shift = 9; break;
            case 54: shift = 26; break;
            case 55: shift = 24; break;
            case 56: shift = 1; break;
            case 57: shift = 2; break;
            case 58: shift = 49; break;
            case 59: shift = 23; break;
            case 60: shift = 48; break;
            case 61: shift = 41; break;
            case 62: shift = 3; break;
            default: shift = 12; break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit fields are read from bits 35-41 down to bits 0-6, and the shift is
            // subtracted modulo 128. For example, a field of 10 with shift 32 gives 10 - 32 + 128
            // = 106.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) raw).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            // A zero mask value stops the XOR, so the remaining characters stay as stored.
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Only the decoded name is stored; the raw string stays in resolvedCache until a resolver
        // replaces it with the resolved object.
        resolvedNames[index] = new String(chars);
        return index;
    }

    private static void initCache() {
        Object[] cache = resolvedCache;
        cache[0] = "2\\`";
        cache[1] = int.class;
        // Slot 1 is filled with both an object and a name, so decodeEntry returns early for it and
        // never decodes it.
        resolvedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

private static Class resolveClass(long code) {
// On first use the class is loaded by name and cached in the slot; later calls return the cached
// Class, and any loading failure becomes a RuntimeException that carries only the exception's
// text.
int type = decodeEntry(code);
Object cached = resolvedCache[type];
Class cls;
try {
  if (cached instanceof String) {
    cls = Class.forName(resolvedNames[type]);
    resolvedCache[type] = cls;
    return cls;
  }
} catch (Exception e) {
  throw new RuntimeException(e.toString());
}
cls = (Class) cached;
return cls;
}

private static Field findDeclaredField(Class cls, String name, Class type) {
// Matches by name and exact type identity among this class's own fields of any visibility; returns
// null when none match.
Field[] fields = cls.getDeclaredFields();
for (int i = 0; i < fields.length; i++) {
  if (fields[i].getName().equals(name) && fields[i].getType() == type) {
    return fields[i];
  }
}
return null;
}

private static Field findField(Class cls, String name, Class type) {
// Searches the class, then its superinterfaces depth-first; superclasses are not visited here.
Field field = findDeclaredField(cls, name, type);
if (field != null) {
  return field;
}
Class[] interfaces = cls.getInterfaces();
if (interfaces != null) {
  for (int i = 0; i < interfaces.length; i++) {
    field = findField(interfaces[i], name, type);
    if (field != null) {
      return field;
    }
  }
}
return null;
}

private static Field resolveField(long code) {
// The decoded text has three parts split by character code 8: a base-36 class code, the field name
// and a base-36 type code, and each code is itself resolved through resolveClass.
int type = decodeEntry(code);
Object cached = resolvedCache[type];
if (cached instanceof String) {
  String s = resolvedNames[type];
  Field field = null;
  int p1 = s.indexOf(8);
  Class cls = resolveClass(Long.parseLong(s.substring(0, p1), 36));
  int p2 = s.indexOf(8, ++p1);
  String name = s.substring(p1, p2);
  Class type1 = resolveClass(Long.parseLong(s.substring(p2 + 1), 36));
  Class classCursor = cls;
  // Walks up the superclass chain and checks each level's interfaces before going higher; the
  // first match is cached in the slot.
  do {
    field = findDeclaredField(classCursor, name, type1);
    if (field != null) {
      resolvedCache[type] = field;
      return field;
    }
    Class[] interfaces = classCursor.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findField(interfaces[i], name, type1);
        if (field != null) {
          resolvedCache[type] = field;
          return field;
        }
      }
    }
    // The walk stops after checking java.lang.Object.
    if (classCursor.getName().equals("java.lang.Object"))
      break;
    classCursor = classCursor.getSuperclass();
    // getSuperclass() returns null for interfaces, so the walk continues from a fixed class
    // resolved through the same cache.
    if (classCursor == null)
      classCursor = resolveClass(264551099171258L);
  } while (true);
  // Reports the starting class, the field type and the name in the failure message.
  StringBuffer sb = new StringBuffer();
  sb.append("NoSuchFieldException").append(" in ").append(cls.getName()).append(' ')
      .append(type1.getName()).append(' ').append(name);
  throw new RuntimeException(sb.toString());
} else {
  return (Field) cached;
}
}

private static Method findDeclaredMethod(Class cls, String name, Class type, int np, Class[] p) {
// A match needs the same name, the identical return type, the same parameter count and the
// identical type at each position.
Method[] methods = cls.getDeclaredMethods();
for (int i = 0; i < methods.length; i++) {
  if (methods[i].getName().equals(name) && methods[i].getReturnType() == type) {
    Class[] params = methods[i].getParameterTypes();
    if (params.length == np) {
      boolean match = true;
      for (int j = 0; j < np; j++) {
        if (params[j] != p[j]) {
          match = false;
          break;
        }
      }
      if (match) {
        return methods[i];
      }
    }
  }
}
return null;
}

private static Method findMethod(Class cls, String name, Class type, int np, Class[] p) {
Method method = findDeclaredMethod(cls, name, type, np, p);
if (method != null) {
  return method;
}
Class[] interfaces = cls.getInterfaces();
if (interfaces != null) {
  for (int i = 0; i < interfaces.length; i++) {
    method = findMethod(interfaces[i], name, type, np, p);
    if (method != null) {
      return method;
    }
  }
}
return null;
}

private static Method resolveMethod(long code) {
// Each type code after the name ends with character code 8, and the last one is the return type.
// For example, two parameter codes and one return code give count = 3 and np = 2; the first two
// classes fill p1t and the third becomes type1.
int type = decodeEntry(code);
Object cached = resolvedCache[type];
if (cached instanceof String) {
  String s = resolvedNames[type];
  Method method = null;
  int p1 = s.indexOf(8);
  Class cls = resolveClass(Long.parseLong(s.substring(0, p1), 36));
  int p2 = s.indexOf(8, ++p1);
  String name = s.substring(p1, p2);
  // Count the separated type entries: parameter types followed by the return type.
  int count = -1;
  int p3 = p2;
  do { count++; p3++; } while ((p3 = s.indexOf(8, p3)) > -1);
  int np = count - 1;
  Class[] p1t = new Class[np];
  Class type1 = null;
  p1 = p2 + 1;
  for (int i = 0; i < count; i++) {
    p2 = s.indexOf(8, p1);
    type1 = resolveClass(Long.parseLong(s.substring(p1, p2), 36));
    if (i < np) {
      p1t[i] = type1;
    }
    p1 = p2 + 1;
  }
  // The first pass checks only declared methods up the superclass chain, so a method in the class
  // hierarchy always wins over one found in an interface.
  Class classCursor = cls;
  do {
    method = findDeclaredMethod(classCursor, name, type1, np, p1t);
    if (method != null) {
      resolvedCache[type] = method;
      return method;
    }
    if (classCursor.getName().equals("java.lang.Object"))
      break;
    classCursor = classCursor.getSuperclass();
    if (classCursor == null) {
      classCursor = resolveClass(264551099171258L);
      continue;
    }
  } while (true);
  classCursor = cls;
  // The second pass repeats the walk and searches each level's interfaces depth-first.
  do {
    Class[] interfaces = classCursor.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethod(interfaces[i], name, type1, np, p1t);
        if (method != null) {
          resolvedCache[type] = method;
          return method;
        }
      }
    }
    if (classCursor.getName().equals("java.lang.Object"))
      break;
    classCursor = classCursor.getSuperclass();
    if (classCursor == null)
      classCursor = resolveClass(264551099171258L);
  } while (true);
  // Reports the class, return type, name and comma-separated parameter types.
  StringBuffer sb = new StringBuffer();
  sb.append("NoSuchMethodException").append(" in ").append(cls.getName()).append(' ')
      .append(type1.getName()).append(' ').append(name).append('(');
  for (int i = 0; i < p1t.length; i++) {
    sb.append(p1t[i].getName());
    if (i + 1 < p1t.length) {
      sb.append(", ");
    }
  }
  sb.append(')');
  throw new RuntimeException(sb.toString());
} else {
  return (Method) cached;
}
}

private static MethodHandle createHandle(MethodHandles.Lookup lookup,MutableCallSite cs,String tag, MethodType mt, long c) {
Field f  = null;
Method m = null;
MethodHandle mh = null;
char type = tag.charAt(0);
try {
  if (type == '\u00d0' || type == '\u00ef' || type == '\u00fa' || type == 'S') {
    f = resolveField(c);
    Class frc = f.getDeclaringClass();
    String nm = f.getName();
    Class tpe = f.getType();
    if (type == '\u00d0') mh = lookup.findGetter(frc, nm, tpe);
    else if (type == '\u00ef') mh = lookup.findSetter(frc, nm, tpe);
    else if (type == '\u00fa') mh = lookup.findStaticGetter(frc, nm, tpe);
    else mh = lookup.findStaticSetter(frc, nm, tpe);
  } else {
    m = resolveMethod(c);
    Class frc = m.getDeclaringClass();
    String nm = m.getName();
    MethodType tpe = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
    if (type == '\u00cb') mh = lookup.findVirtual(frc, nm, tpe);
    else if (type == 'e') mh = lookup.findStatic(frc, nm, tpe);
    else mh = lookup.findSpecial(frc, nm, tpe, lookup.lookupClass());
  }
  // A trailing long parameter is added and ignored, because call sites pass the key as their last
  // argument.
  return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
} catch (Exception e) {
  StringBuilder sb = new StringBuilder();
  sb.append(e.getClass().getName())
    .append(" : ").append((f!=null)?f.toString():((m!=null)?m.toString():" null ")).append(" : ").append(e.toString());
  throw new RuntimeException(sb.toString());
}
}

private static Object invokeAndLink(MethodHandles.Lookup lookup, MutableCallSite callSite,
  String string, MethodType methodType, Object[] params) {
try {
  // The last argument is always the Long key that selects the member to link.
  long id = ((Long) params[params.length - 1]).longValue();
  MethodHandle mh = createHandle(lookup, callSite, string, methodType, id);
  // The call site is relinked first, so later calls go straight to the member; the spread invoke
  // then performs this first call with the same arguments.
  callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
  mh = mh.asSpreader(Object[].class, params.length);
  return (Object) mh.invoke(params);
} catch (Throwable e) {
  // Exceptions are rethrown unchanged through rethrow rather than wrapped.
  throw rethrow(e);
}
}

private static CallSite createCallSite(MethodHandles.Lookup lookup, String tag, MethodType methodType) {
// The initial target binds lookup, call site, tag and type ahead of the other arguments and
// collects the rest into an Object[], so the first call reaches invokeAndLink's shape and replaces
// the target.
MutableCallSite cs = new MutableCallSite(methodType);
try {
  MethodHandle mh = invokeBootstrap();
  mh = mh.asCollector(Object[].class, methodType.parameterCount());
  mh = MethodHandles.insertArguments(mh, 0, lookup, cs, tag, methodType);
  mh = MethodHandles.explicitCastArguments(mh, methodType);
  cs.setTarget(mh);
} catch (Exception ex) {
  StringBuilder sb = new StringBuilder();
  sb.append("").append(" : ")
    .append(tag)
    .append(" : ").append(methodType.toString());
  throw new RuntimeException(sb.toString(),ex);
}
return cs;
}

/**
 * The unchecked generic cast lets a checked Throwable escape undeclared; it never returns, and the
 * return type only lets callers write throw.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
throw (T) e;
}

private static final class CallSiteCache {

  /**
   * Eleven cells: decodeText0 uses 0, stringBootstrap uses 1, decodeText1 to decodeText8 use 2 to
   * 9, and invokeBootstrap uses 10.
   */
  static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);

  final Object value;
  final LinkageError error;

  CallSiteCache(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static CallSiteCache keep(int id, Object value, LinkageError error) {
    // compareAndSet from null means the first writer wins across threads; returning the stored
    // cell lets every caller see that same outcome.
    cells.compareAndSet(id, null, new CallSiteCache(value, error));
    return cells.get(id);
  }

  Object get() {
    // A stored lookup failure is thrown again on each call, so it fails the same way every time.
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target type
   * equals args[2]; Errors pass through and other throwables become BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... args) {
    try {
      Object result = bootstrap.invokeWithArguments(args);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) result).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return result;
    } catch (Error e) {
      throw e;
    }
    catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... args) {
    try {
      // Requires at least two parameters with Lookup first; the result is passed through an
      // identity handle for the class in args[2].
      if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2])
          .invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    }
    catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }

  static LinkageError failure(ReflectiveOperationException e) {
    // An existing LinkageError cause is returned as is; otherwise the exception type maps to the
    // matching error, defaulting to IncompatibleClassChangeError, with the original exception or
    // its cause attached.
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
   * Same unchecked rethrow as rethrow, used by the decodeText methods.
   */
  static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
    throw (T) e;
  }
}

private static String decodeText0(int id, long key) {
  // The first call builds and caches a call site from Strings.bootstrap; every call then invokes
  // its target with invokeExact, which needs the exact (int, long)String type set by
  // stringSiteType.
  CallSiteCache site = CallSiteCache.cells.get(0);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        0,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(0, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}


private static MethodHandle stringBootstrap() {
  // Looks up the static bootstrap method once; reflective failures become matching LinkageErrors
  // and are cached like successes.
  CallSiteCache site = CallSiteCache.cells.get(1);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        1,
        MethodHandles.lookup().findStatic(
          Strings.class,
          "bootstrap",
          bootstrapType()
        ),
        null
      );
    } catch (ReflectiveOperationException e) {
      site = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
    } catch (LinkageError e) {
      site = CallSiteCache.keep(1, null, e);
    }
  }
  return (MethodHandle) site.get();
}


/**
 * The standard bootstrap shape (Lookup, String, MethodType) returning CallSite, matching the three
 * arguments that CallSiteCache.site passes.
 */
private static MethodType bootstrapType() {
  return MethodType.methodType(
    CallSite.class,
    new Class[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    }
  );
}


/**
 * Must match the invokeExact call in each decodeText method exactly, or the call throws
 * WrongMethodTypeException.
 */
private static MethodType stringSiteType() {
  return MethodType.methodType(
    String.class,
    new Class[] {
      int.class,
      long.class
    }
  );
}

private static String decodeText1(int id, long key) {
  // Same pattern as decodeText0, with its own call site in cell 2.
  CallSiteCache site = CallSiteCache.cells.get(2);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        2,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(2, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText2(int id, long key) {
  // Same pattern, cell 3.
  CallSiteCache site = CallSiteCache.cells.get(3);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        3,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(3, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText3(int id, long key) {
  // Same pattern, cell 4.
  CallSiteCache site = CallSiteCache.cells.get(4);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        4,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(4, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText4(int id, long key) {
  // Same pattern, cell 5.
  CallSiteCache site = CallSiteCache.cells.get(5);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        5,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(5, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText5(int id, long key) {
  // Same pattern, cell 6.
  CallSiteCache site = CallSiteCache.cells.get(6);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        6,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(6, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText6(int id, long key) {
  // Same pattern, cell 7.
  CallSiteCache site = CallSiteCache.cells.get(7);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        7,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(7, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText7(int id, long key) {
  // Same pattern, cell 8.
  CallSiteCache site = CallSiteCache.cells.get(8);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        8,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(8, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}

private static String decodeText8(int id, long key) {
  // Same pattern, cell 9.
  CallSiteCache site = CallSiteCache.cells.get(9);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        9,
        CallSiteCache.site(
          stringBootstrap(),
          MethodHandles.lookup(),
          "",
          stringSiteType()
        ),
        null
      );
    } catch (LinkageError e) {
      site = CallSiteCache.keep(9, null, e);
    }
  }
  try {
    return (String) ((CallSite) site.get()).getTarget().invokeExact(id, key);
  } catch (Throwable e) {
    throw CallSiteCache.pass(e);
  }
}


private static MethodHandle invokeBootstrap() {
  // Cached in cell 10; createCallSite uses this handle as the unlinked target, so its type must be
  // invokeSiteType.
  CallSiteCache site = CallSiteCache.cells.get(10);
  if (site == null) {
    try {
      site = CallSiteCache.keep(
        10,
        MethodHandles.lookup().findStatic(
          ChatOverlay.class,
          "",
          invokeSiteType()
        ),
        null
      );
    } catch (ReflectiveOperationException e) {
      site = CallSiteCache.keep(10, null, CallSiteCache.failure(e));
    } catch (LinkageError e) {
      site = CallSiteCache.keep(10, null, e);
    }
  }
  return (MethodHandle) site.get();
}


/**
 * Matches invokeAndLink's parameters, which createCallSite depends on when it binds the first four
 * arguments and collects the rest into an Object[].
 */
private static MethodType invokeSiteType() {
  return MethodType.methodType(
    Object.class,
    new Class[] {
      MethodHandles.Lookup.class,
      MutableCallSite.class,
      String.class,
      MethodType.class,
      Object[].class
    }
  );
}

}
