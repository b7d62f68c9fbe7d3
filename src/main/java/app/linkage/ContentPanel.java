/*
 * Builds a fixed-width panel that stacks a slider, a list view and a scroll pane, adding the
 * slider only in icon mode. Its text labels come from four decodeString methods; each lazily links
 * a call site from a bootstrap handle cached in CallLinkage.cells and then calls it with an int
 * and a long key. A second linking path is backed by the static slots and names tables. bootstrap
 * installs a MutableCallSite whose first call goes through invokeLinked, which resolves a field or
 * method by key, builds a handle and retargets the site to it. Resolved members replace their
 * string slot entries, so later lookups of the same index reuse them.
 */
package app.linkage;

import java.awt.Insets;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ContentPanel extends Container
{
  /**
   * Gets its value from the constructor argument even when it is not added as a child.
   */
  NumberSlider slider;

  /**
   * Holds the ListView built in the constructor, seen through its Button type.
   */
  Button list;

  /**
   * Handed to the host as its owner before being sized and added.
   */
  ScrollPane button;

  // Encoded entries, replaced by the resolved class, field or method once looked up
  private static final Object[] slots = new Object[5];

  // Decoded lookup signatures, filled lazily by decodeIndex
  private static final String[] names = new String[5];

  static {
    // Fills the tables before any static method can run, because decodeIndex, findClass and the
    // resolvers all read slots and names without checking for null.
    initTables();
  }

  public ContentPanel(Container5 host, int sliderVal, boolean isIconModeInterface)
  {
    super(true);
    // Each decodeString call passes a number and a shared long key to its own linked call site.
    this.setTooltipText(decodeString0(562,299376680941838L));
    setInteractive(false);
    setColor(Widget.DEFAULT_COLOR);
    this.setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 0, 0, 0)));

    // The width must be set before the children are built, since each child copies getWidth(),
    // which is 120 here.
    this.setWidth(120.0D);

    setVisible(true);

    this.slider = new NumberSlider(10.0D, 1.0D, "", decodeString1(563,299376680941838L), decodeString2(564,299376680941838L));

    this.slider.setValue(sliderVal);

    this.slider.setWidth(this.getWidth());
    this.slider.setHeight(8.0D);
    // In non-icon mode the slider is still built, but it never joins the child list.
    if (isIconModeInterface) {
      addChild(this.slider);
    }
    // The icon-mode flag and the host are also passed on, so the list view can act on the same
    // mode.
    this.list = new ListView(this, 64, isIconModeInterface, host);

    this.list.setText(decodeString3(565,299376680941838L));
    this.list.setWidth(this.getWidth());
    this.list.setHeight(12.0D);

    this.list.setVisible(true);
    addChild(this.list);

    this.button = new ScrollPane(true);

    // Registers the scroll pane with the host before its border and size are set.
    host.setOwner(this.button);
    this.button.setBorderColor(Widget.DEFAULT_BORDER_COLOR);
    this.button.setWidth(this.getWidth());
    this.button.setHeight(60.0D);
    addChild(this.button);
    // Registers a handler over the panel's bounds as they stand after all three children are
    // added.
    addHandler(this.getBounds(), null);
  }

  /**
   * These overrides only forward to Container. Logic added here would also run for the
   * constructor's setWidth(120.0D) call, because that call dispatches to the override.
   */
  @Override
  public void setWidth(double s)
  {
    super.setWidth(s);
  }

  @Override
  public void setHeight(double v)
  {
    super.setHeight(v);
  }

  // Decodes the table entry selected by the key in place and returns its index
  private static int decodeIndex(long k) {
    // The top 18 bits give the index, so it is never negative, but only 0 to 4 fit the tables and
    // any larger value throws ArrayIndexOutOfBoundsException.
    int idx = (int)(k >>> 46);
    // An entry that was already decoded is returned at once, so decoding happens at most once per
    // filled name.
    if (names[idx] != null) return idx;
    Object slot = slots[idx];
    // A slot that already holds a resolved Class, Field or Method needs no decoding.
    if (!(slot instanceof String)) return idx;
    int b;
    // Bits 42 to 47 pick a subtraction offset b from a fixed table, and the default case covers
    // selector 63.
    switch ((int)(k >>> 42 & 0x3FL))
    {
    case 0: b = 55; break;
    case 1: b = 47; break;
    case 2: b = 58; break;
    case 3: b = 61; break;
    case 4: b = 29; break;
    case 5: b = 60; break;
    case 6: b = 51; break;
    case 7: b = 27; break;
    case 8: b = 37; break;
    case 9: b = 34; break;
    case 10: b = 39; break;
    case 11: b = 42; break;
    case 12: b = 46; break;
    case 13: b = 48; break;
    case 14: b = 21; break;
    case 15: b = 59; break;
    case 16: b = 19; break;
    case 17: b = 11; break;
    case 18: b = 50; break;
    case 19: b = 4; break;
    case 20: b = 54; break;
    case 21: b = 56; break;
    case 22: b = 52; break;
    case 23: b = 10; break;
    case 24: b = 25; break;
    case 25: b = 9; break;
    case 26: b = 28; break;
    case 27: b = 26; break;
    case 28: b = 31; break;
    case 29: b = 0; break;
    case 30: b = 17; break;
    case 31: b = 6; break;
    case 32: b = 38; break;
    case 33: b = 18; break;
    case 34: b = 2; break;
    case 35: b = 8; break;
    case 36: b = 32; break;
    case 37: b = 7; break;
    case 38: b = 12; break;
    case 39: b = 36; break;
    case 40: b = 30; break;
    case 41: b = 16; break;
    case 42: b = 43; break;
    case 43: b = 3; break;
    case 44: b = 13; break;
    case 45: b = 22; break;
    case 46: b = 23; break;
    case 47: b = 35; break;
    case 48: b = 40; break;
    case 49: b = 1; break;
    case 50: b = 41; break;
    case 51: b = 49; break;
    case 52: b = 53; break;
    case 53: b = 63; break;
    case 54: b = 5; break;
    case 55: b = 33; break;
    case 56: b = 14; break;
    case 57: b = 15; break;
    case 58: b = 57; break;
    case 59: b = 20; break;
    case 60: b = 62; break;
    case 61: b = 45; break;
    case 62: b = 24; break;
    default: b = 44;
    }

    // Six 7-bit groups are taken from bits 35 to 41 down to bits 0 to 6.
    int[] ksel = new int[6];
    for (int i = 0; i < ksel.length; i++) {
      // Each group is shifted down by b and wrapped into 0 to 127. For example, a group of 10 with
      // b = 29 gives -19, which wraps to 109.
      int kv = (int)(k >>> 7 * (5 - i) & 0x7FL) - b;
      if (kv < 0) kv += 128;
      ksel[i] = kv;
    }

    char[] ch = ((String)slot).toCharArray();
    for (int i = 0; i < ch.length; i++) {
      int kv = ksel[(i % ksel.length)];
      // Characters are XORed with the six values in turn. A zero value stops decoding, and the
      // characters after it stay unchanged.
      if (kv != 0) ch[i] = ((char)(ch[i] ^ kv)); else break;
    }
    // The decoded text goes to names while the slot keeps its string, so the callers' instanceof
    // String test still triggers resolution.
    names[idx] = new String(ch);
    return idx;
  }

  private static void initTables() {
    // Entry 1 starts out resolved as the int class with its name already filled in, so decodeIndex
    // and findClass return it directly. The other entries start as strings.
    Object[] sArr = slots; sArr[0] = ""; sArr[1] = Integer.TYPE; 
    names[1] = "java/lang/Integer"; sArr[2] = ""; sArr[3] = ""; sArr[4] = "";
  }
  /**
   * On first use the decoded name is loaded with Class.forName and cached in the slot. Any failure
   * is rethrown as a RuntimeException that carries only the message text.
   */
  private static Class findClass(long k) { Class c = null; int idx = decodeIndex(k);
    Object slot = slots[idx]; 
    try { if ((slot instanceof String))
        slots[idx] = (c = Class.forName(names[idx]));
      else
        c = (Class)slot;
    } catch (Exception e) { throw new RuntimeException(e.toString());
    }return c;
  }

  /**
   * Searches declared fields only and matches the exact name and type identity. It returns null
   * when nothing matches.
   */
  private static Field findField(Class startCls, String name, Class type) {
    for (Field f : startCls.getDeclaredFields())
      if ((f.getName().equals(name)) && (f.getType() == type))
        return f;
    return null;
  }

  /**
   * Checks the class's own declared fields, then each superinterface depth-first in declaration
   * order. Superclasses are not walked here.
   */
  private static Field findFieldInHierarchy(Class startCls, String name, Class type) {
    Field field = findField(startCls, name, type);
    Class[] ifcs;
    if (field != null)
      return field;
    if ((ifcs = startCls.getInterfaces()) != null) { 
      for (int i = 0; i < ifcs.length; i++) {
        Field field1;
        if ((field1 = findFieldInHierarchy(ifcs[i], name, type)) != null)
          return field1;
      }
    }

    return null;
  }

  // Signature format: owner class key, field name and field type key, separated by '\b'
  private static Field resolveField(long k) { int idx = decodeIndex(k);
    // Class keys are base-36 numbers; for example, an owner key "1z" parses to 1*36+35 = 71, which
    // then goes through findClass.
    Object slot = slots[idx];
    if ((slot instanceof String)) {
      String sig = names[idx];
      int i0 = sig.indexOf('\b');
      Class startCls = findClass(Long.parseLong(sig
        .substring(0, i0), 36));
      int i0b = sig.indexOf('\b', i0 + 1);
      String name = sig.substring(i0 + 1, i0b);
      Class type = findClass(Long.parseLong(sig.substring(i0b + 1), 36));
      Class currCls = startCls;
      // Each class is checked for a declared field, then for fields on its interfaces, before
      // moving up to the superclass. The search ends with an exception once java.lang.Object has
      // been checked.
      while (true) {
        Field field;
        if ((field = findField(currCls, name, type)) != null) {
          slots[idx] = field;
          return field;
        }
        Class[] ifcs;
        if ((ifcs = currCls.getInterfaces()) != null) {
          for (int i = 0; i < ifcs.length; i++) {
            Field field1;
            if ((field1 = findFieldInHierarchy(ifcs[i], name, type)) != null) {
              slots[idx] = field1;
              return field1;
            }
          }
        }
        if (currCls.getName().equals("java.lang.Object")) {
          StringBuffer sb = new StringBuffer();
          sb.append("NoSuchFieldException in ").append(startCls.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(sb.toString());
        }
        currCls = currCls.getSuperclass();
        // When there is no superclass, as for an interface, the search carries on from the class
        // stored under a fixed key.
        if (currCls == null)
          currCls = findClass(256166177939243L);
      }
    }

    return (Field)slot;
  }

  /**
   * Returns the first declared method that matches the name, the return type identity, the
   * parameter count and each parameter type by identity. A mismatch moves on to the next
   * candidate.
   */
  private static Method findMethod(Class startCls, String name, Class ret, int pc, Class[] pt) {
    for (Method m : startCls.getDeclaredMethods())
      if ((m.getName().equals(name)) && (m.getReturnType() == ret)) {
        Class[] cpt = m.getParameterTypes();
        if (cpt.length == pc) {
          boolean chk = true;
          for (int m2 = 0; m2 < pc; m2++)
            if (cpt[m2] != pt[m2]) {
              chk = false;
              break;
            }
          if (!chk)
            continue;
          return m;
        } }
    return null;
  }

  private static Method findMethodInHierarchy(Class startCls, String name, Class ret, int pc, Class[] pt)
  {
    Method method = findMethod(startCls, name, ret, pc, pt);
    Class[] ifcs;
    if (method != null)
      return method;
    if ((ifcs = startCls.getInterfaces()) != null) { 
      for (int i = 0; i < ifcs.length; i++) {
        Method method1;
        if ((method1 = findMethodInHierarchy(ifcs[i], name, ret, pc, pt)) != null)
          return method1;
      }
    }

    return null;
  }

  // Signature format: owner class key, method name, parameter type keys and return type key, separated by '\b'
  private static Method resolveMethod(long k) { int idx = decodeIndex(k);
    Object slot = slots[idx]; 
    if ((slot instanceof String)) {
      String sig = names[idx];
      int i0 = sig.indexOf('\b');
      Class<?> startCls = findClass(Long.parseLong(sig.substring(0, i0), 36));
      int i0b = sig.indexOf('\b', i0 + 1);
      String name = sig.substring(i0 + 1, i0b);
      // Counts the separators after the name. The type keys must end with a separator, because
      // each one is cut with indexOf. Tracing "o\bm\bp1\bp2\br\b": pc reaches 3, --pc leaves 2
      // parameters, and the loop puts p1 and p2 into pt and leaves r in ret.
      int pc = -1; int i0c = i0b;
      do pc++; 
      while ((i0c = sig.indexOf('\b', i0c + 1)) > -1);

      Class[] pt = new Class[--pc];
      Class ret = null; int i0e = i0b + 1;
      for (int i = 0; i < pc + 1; i++) {
        int i2e = sig.indexOf('\b', i0e);
        ret = findClass(Long.parseLong(sig.substring(i0e, i2e), 36));

        if (i < pc) pt[i] = ret;
        i0e = i2e + 1;
      }
      Method method;
      Class currCls = startCls;
      // The first pass walks the superclass chain looking only at declared methods, so a
      // superclass method wins over an interface method with the same signature.
      while (true) {
        if ((method = findMethod(currCls, name, ret, pc, pt)) != null) {
          slots[idx] = method;
          return method;
        }
        if (currCls.getName().equals("java.lang.Object"))
          break;
        if ((currCls = currCls.getSuperclass()) == null) {
          currCls = findClass(256166177939243L);
          continue;
        }
      }
      // The second pass restarts from the start class and searches the interfaces of each class in
      // the chain.
      currCls = startCls;
      while (true) {
        Class[] ifcs;
        if ((ifcs = currCls.getInterfaces()) != null) {
          for (int i = 0; i < ifcs.length; i++) {
            if ((method = findMethodInHierarchy(ifcs[i], name, ret, pc, pt)) != null) {
              slots[idx] = method;
              return method;
            }
          }
        }
        if (currCls.getName().equals("java.lang.Object"))
          break;
        if ((currCls = currCls.getSuperclass()) == null)
          currCls = findClass(256166177939243L);
      }

      // Lists the start class, return type, name and parameter types so that a failed lookup can
      // be identified.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(startCls.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < pc; i++) {
        sb.append(pt[i].getName());
        if (i + 1 < pc) sb.append(", ");
      }
      sb.append(')');
      throw new RuntimeException(sb.toString());
    }

    return (Method)slot;
  }

  // The first character of sig selects the kind of member handle to create
  private static MethodHandle linkMember(MethodHandles.Lookup lookup, MutableCallSite site, String sig, MethodType mt, long k) {
    // 'g', 'V', 'ò' and 'R' select an instance getter, instance setter, static getter and static
    // setter. 'î' selects a virtual method and '¤' a static one. Any other character gives a
    // special call with the lookup class as caller.
    char c0 = sig.charAt(0);
    Field field = null; Method method = null; try {
      MethodHandle mh = null;
      if ((c0 == 'g') || (c0 == 'V') || (c0 == 'ò') || (c0 == 'R')) {
        field = resolveField(k);
        Class declCls = field.getDeclaringClass();
        String name = field.getName();
        Class type = field.getType();
        if (c0 == 'g')
          mh = lookup.findGetter(declCls, name, type);
        else if (c0 == 'V')
          mh = lookup.findSetter(declCls, name, type);
        else if (c0 == 'ò')
          mh = lookup.findStaticGetter(declCls, name, type);
        else
          mh = lookup.findStaticSetter(declCls, name, type);
      }
      else {
        method = resolveMethod(k);
        Class declCls = method.getDeclaringClass();
        String name = method.getName();
        MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (c0 == 'î')
          mh = lookup.findVirtual(declCls, name, type);
        else if (c0 == '¤')
          mh = lookup.findStatic(declCls, name, type);
        else
          mh = lookup.findSpecial(declCls, name, type, lookup.lookupClass());
      }
      // Adds a trailing long parameter that is ignored, so the handle accepts the key that every
      // call site passes last. For example, a getter (Object)T becomes (Object,long)T.
      mh = MethodHandles.dropArguments(mh, mt.parameterCount() - 1, Long.TYPE); 
      return mh;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      // Names the resolved member when there is one, so the failure can be traced to its field or
      // method.
      sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String sig, MethodType mt, Object[] args) { try {
      // The last argument of every call is the boxed long key that selects the member.
      MethodHandle mh = linkMember(lookup, site, sig, mt, ((Long)args[(args.length - 1)]).longValue());
      // Retargets the site so that later calls go straight to the member handle and skip
      // resolution.
      site.setTarget(MethodHandles.explicitCastArguments(mh, mt));
      // The current call still has to be served, so its collected arguments are spread back into
      // the handle.
      return mh.asSpreader(Object[].class, args.length).invoke(args); } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String sig, MethodType mt)
  {
    // A mutable site is needed because invokeLinked replaces its target after the first call.
    MutableCallSite site = new MutableCallSite(mt);
    try {
      // Collects every call argument into an Object[] and prepends the lookup, site, signature and
      // type. This matches the parameter order of invokeLinked given by invokeType.
      MethodHandle mh = invokeHandle().asCollector(Object[].class, mt.parameterCount());

      mh = MethodHandles.insertArguments(mh, 0, 
        new Object[] { lookup, site, sig, mt });
      // Adapts the Object-typed handle to the exact call-site type, which CallLinkage.site checks
      // afterwards.
      mh = MethodHandles.explicitCastArguments(mh, mt);
      site.setTarget(mh);
      return site;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + sig + " : " + mt.toString(), e);
    }
  }

  /**
   * Rethrows any Throwable, including checked ones, unwrapped. The return type lets callers write
   * throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String decodeString0(int v, long k) { // invokedynamic
    // Cell 0 lazily holds the linked call site. A LinkageError is cached as well, so every later
    // call rethrows it through get().
    CallLinkage link = (CallLinkage)CallLinkage.cells.get(0);
    if (link == null)
      try {
        link = CallLinkage.keep(
          0, 
          CallLinkage.site(
          bootstrapHandle(), 
          MethodHandles.lookup(), 
          "", 
          decodeType()), 
          null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(0, null, e);
      }
    try {
      // invokeExact needs the static types (int, long) and a String result to match decodeType
      // exactly, which is why the cast is there.
      return (String) ((CallSite) link.get()).getTarget().invokeExact(v, k);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    }
  }
  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static bootstrap handle looked up on Strings. Reflective failures are
    // turned into LinkageErrors by failure.
    CallLinkage link = (CallLinkage)CallLinkage.cells.get(1);
    if (link == null) {
      try {
        link = CallLinkage.keep(
          1, 
          MethodHandles.lookup().findStatic(
          Strings.class, 
          "bootstrap", 
          bootstrapType()), 
          null);
      }
      catch (ReflectiveOperationException e) {
        link = CallLinkage.keep(1, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        link = CallLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle)link.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] args = 
      { MethodHandles.Lookup.class, String.class, 
      MethodType.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType decodeType()
  {
    Class<?>[] args = 
      { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, args);
  }

  private static String decodeString1(int v, long k)
  {
    // Same scheme as decodeString0, using cell 2.
    CallLinkage link = (CallLinkage)CallLinkage.cells.get(2);
    if (link == null) try {
        link = CallLinkage.keep(
          2, 
          CallLinkage.site(
          bootstrapHandle(), 
          MethodHandles.lookup(), 
          "", 
          decodeType()), 
          null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(2, null, e);
      }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(v, k);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    } } 
  private static String decodeString2(int v, long k) {
    // Same scheme as decodeString0, using cell 3.
    CallLinkage link = (CallLinkage)CallLinkage.cells.get(3);
    if (link == null) try {
        link = CallLinkage.keep(
          3, 
          CallLinkage.site(
          bootstrapHandle(), 
          MethodHandles.lookup(), 
          "", 
          decodeType()), 
          null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(3, null, e);
      }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(v, k);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    } } 
  private static String decodeString3(int v, long k) {
    // Same scheme as decodeString0, using cell 4.
    CallLinkage link = (CallLinkage)CallLinkage.cells.get(4);
    if (link == null) try {
        link = CallLinkage.keep(
          4, 
          CallLinkage.site(
          bootstrapHandle(), 
          MethodHandles.lookup(), 
          "", 
          decodeType()), 
          null);
      } catch (LinkageError e) {
        link = CallLinkage.keep(4, null, e);
      }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(v, k);
    } catch (Throwable t) {
      throw CallLinkage.pass(t);
    } } 
  private static MethodHandle invokeHandle() {
    // Cell 5 caches the handle that bootstrap collects arguments into, using the type built by
    // invokeType.
    CallLinkage link = (CallLinkage)CallLinkage.cells.get(5);
    if (link == null) {
      try {
        link = CallLinkage.keep(
          5, 
          MethodHandles.lookup().findStatic(
          ContentPanel.class, 
          "", 
          invokeType()), 
          null);
      }
      catch (ReflectiveOperationException e) {
        link = CallLinkage.keep(5, null, CallLinkage.failure(e));
      } catch (LinkageError e) {
        link = CallLinkage.keep(5, null, e);
      }
    }
    return (MethodHandle)link.get();
  }
  private static MethodType invokeType() {
    // The parameter list mirrors invokeLinked exactly, with the call arguments packed into the
    // final Object[].
    Class<?>[] args = 
      { MethodHandles.Lookup.class, MutableCallSite.class, 
      String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, args);
  }
  private static final class CallLinkage {
    /**
     * Six cells: 0, 2, 3 and 4 hold call sites, 1 holds the bootstrap handle and 5 holds the
     * invoke handle.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) { this.value = value;
      this.error = error; }

    static CallLinkage keep(int i, Object v, LinkageError e)
    {
      // Only the first stored result wins, so threads that race all get back the same cell value.
      cells.compareAndSet(i, null, new CallLinkage(v, e));
      return (CallLinkage)cells.get(i); }
    /**
     * Throws the cached error on every access, so a failed link keeps failing the same way.
     */
    Object get() { if (this.error != null) throw this.error;
      return this.value;
    }
    static Object site(MethodHandle bsm, Object... args) {
      try {
        // The bootstrap result must be a CallSite whose target type equals args[2], the requested
        // MethodType. Errors pass through and other throwables are wrapped in
        // BootstrapMethodError.
        Object r = bsm.invokeWithArguments(args);
        if (!(r instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)r).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); return r; } catch (Error t) {
        throw t;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      // Requires at least two parameters with a Lookup first, then casts the bootstrap result to
      // the class in args[2] through an identity handle.
      try { if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args)); } 
      catch (Error t) {
        throw t;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      // Uses a LinkageError cause directly if there is one. Otherwise it maps access, method and
      // field failures to their matching errors, and anything else to
      // IncompatibleClassChangeError.
      if ((e.getCause() instanceof LinkageError)) return (LinkageError)e.getCause();
      LinkageError r = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) r = new IllegalAccessError(e.getMessage());
      if ((e instanceof NoSuchMethodException)) r = new NoSuchMethodError(e.getMessage());
      if ((e instanceof NoSuchFieldException)) r = new NoSuchFieldError(e.getMessage());
      r.initCause(e.getCause() == null ? e : e.getCause());
      return r;
    }
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      // Rethrows the Throwable unwrapped in the same way as rethrow.
      throw (T) t;
    }
  }
}
