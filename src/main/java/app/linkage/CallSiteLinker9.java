/*
 * Updates a text label from a model and enables or disables it, and carries the machinery that
 * fetches the label's text pieces and links members through call sites built on first use. handle
 * gets each text piece from a CallSite created once by a bootstrap method and cached in a
 * LinkageCell slot, then appends the model's scale values. bootstrapCallSite installs on a
 * MutableCallSite a handle from invokeLinkedHandle with the caller, site, descriptor and type
 * bound in front of the collected arguments. invokeLinked, which has that same shape, resolves a
 * field or method from a long id, retargets the site to a direct handle and runs the call. Ids map
 * to slots of the shared resolved and decoded tables, whose entries are decoded once and then
 * replaced by the Class, Field or Method they name.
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

class CallSiteLinker9 implements Listener2
{

    final TextLabel2 output;
    final Module3 model;
    final SettingsPanel context;
    /**
     * Per-slot table: an entry starts as a String, or a preset Class, and resolveClass,
     * resolveField or resolveMethod replaces it with the object it names, so later lookups of that
     * slot return the cached object.
     */
    private final static Object resolved[] = new Object[5];
    /**
     * Decoded text for each slot, filled by resolveSlot the first time a slot is used; a non-null
     * entry makes resolveSlot return at once.
     */
    private final static String decoded[] = new String[5];

    static {
        // The tables must be filled before any static lookup runs, so they are set in the static
        // initializer.
        initTables();
    }

    CallSiteLinker9(final SettingsPanel context, final TextLabel2 output, final Module3 model)
    {
        this.context = context;
        this.output = output;
        this.model = model;
    }

    @Override
    public void handle(final Element element)
    {
        // Builds the label text from two fetched text pieces, each followed by one of the scale's
        // values, first value then second.
        output.setText(linkText0(633, 309398666176738L)
                 + model.getScale().getFirstValue()
                 + linkText1(634, 309398666176738L)
                 + model.getScale().getSecondValue());
        // The label is enabled exactly when the model's children flag is true; a null flag would
        // fail on unboxing.
        output.setEnabled2(model.getChildren().getFlag().booleanValue());
    }

  // Decodes the encrypted entry for the slot encoded in the id, once, and returns the slot.
  private static int resolveSlot(long id) {
      // The slot index comes from the bits above bit 45, so an id of 3L << 46 selects slot 3; the
      // index must fall inside the five-entry tables.
      int slot = (int)(id >>> 46);
      // Slots already decoded, including the preset slot 1, skip all work.
      if (decoded[slot] != null)
          return slot;
      Object ref = resolved[slot];
      // An entry that is already a resolved object has nothing to decode.
      if (!(ref instanceof String))
          return slot;
      int key = 0;
      // Six bits starting at bit 42 choose a key from the table below, with the value 63 falling
      // to the default.
      switch ((int)(id >>> 42 & 63)) {
        case 0: key = 21; break;
        case 1: key = 31; break;
        case 2: key = 57; break;
        case 3: key = 24; break;
        case 4: key = 59; break;
        case 5: key = 63; break;
        case 6: key = 39; break;
        case 7: key = 18; break;
        case 8: key = 47; break;
        case 9: key = 11; break;
        case 10: key = 3; break;
        case 11: key = 28; break;
        case 12: key = 33; break;
        case 13: key = 30; break;
        case 14: key = 55; break;
        case 15: key = 1; break;
        case 16: key = 45; break;
        case 17: key = 6; break;
        case 18: key = 25; break;
        case 19: key = 17; break;
        case 20: key = 32; break;
        case 21: key = 61; break;
        case 22: key = 0; break;
        case 23: key = 51; break;
        case 24: key = 13; break;
        case 25: key = 48; break;
        case 26: key = 12; break;
        case 27: key = 44; break;
        case 28: key = 9; break;
        case 29: key = 26; break;
        case 30: key = 46; break;
        case 31: key = 34; break;
        case 32: key = 56; break;
        case 33: key = 58; break;
        case 34: key = 8; break;
        case 35: key = 37; break;
        case 36: key = 62; break;
        case 37: key = 43; break;
        case 38: key = 54; break;
        case 39: key = 53; break;
        case 40: key = 41; break;
        case 41: key = 5; break;
        case 42: key = 14; break;
        case 43: key = 10; break;
        case 44: key = 23; break;
        case 45: key = 50; break;
        case 46: key = 4; break;
        case 47: key = 49; break;
        case 48: key = 15; break;
        case 49: key = 16; break;
        case 50: key = 35; break;
        case 51: key = 2; break;
        case 52: key = 40; break;
        case 53: key = 19; break;
        case 54: key = 22; break;
        case 55: key = 27; break;
        case 56: key = 52; break;
        case 57: key = 42; break;
        case 58: key = 7; break;
        case 59: key = 29; break;
        case 60: key = 38; break;
        case 61: key = 60; break;
        case 62: key = 20; break;
        default: key = 36; break;
      }
      final int[] stream = new int[6];
      // Each of the six stream values comes from one 7-bit group of the low 42 bits, highest group
      // first, minus the key and wrapped into 0..127; a group of 10 with key 21 gives 10 - 21 +
      // 128 = 117.
      for (int i = 0; i < 6; i++) {
          int v = (int)(id >>> (7 * (5 - i)) & 127) - key;
          if (v < 0) v += 128;
          stream[i] = v;
      }
      final char[] str = ((String)ref).toCharArray();
      // Characters are XORed with the stream values in turn, repeating every six characters; a
      // zero stream value ends the loop and leaves the rest of the text unchanged.
      for (int i = 0; i < str.length; i++) {
          int v = stream[i % stream.length];
          if (v == 0) break;
          str[i] ^= v;
      }
    // Only the decoded copy is stored here; resolved keeps the original entry until a resolver
    // replaces it.
    decoded[slot] = new String(str);
    return slot;
  }

  private static void initTables() {
      resolved[0] = "";
      // Slot 1 holds the primitive int class directly along with preset decoded text, so
      // resolveSlot and resolveClass return it without parsing or class loading.
      resolved[1] = Integer.TYPE;
      decoded[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
  }

    private static Class resolveClass(long id) {
        int slot = resolveSlot(id);
        Object ref = resolved[slot];
        Class ret;
        try {
            if (ref instanceof String) {
                // Class.forName takes the decoded text as the class name, and the result replaces
                // the string so the slot loads only once.
                ret = Class.forName(decoded[slot]);
                resolved[slot] = ret;
                return ret;
            }
        }
        catch (Exception ex) {
            // Any loading failure surfaces as an unchecked exception carrying only the original
            // exception's text.
            throw new RuntimeException(ex.toString());
        }
        ret = (Class)ref;
        return ret;
    }

  /**
   * Matches on both the exact name and the exact field type, and only among fields declared by
   * this class itself, not inherited ones.
   */
  private static Field findDeclaredField(Class clazz, String name, Class type) {
    Field[] list = clazz.getDeclaredFields();
    for (int i = 0; i < list.length; i += 1) {
      Field field = list[i];
      if (!field.getName().equals(name) || field.getType() != type)
        continue;
      return field;
    }
    return null;
  }

  /**
   * Searches the class itself, then each superinterface depth first, returning the first match;
   * superclasses are not walked here.
   */
  private static Field findField(Class clazz, String name, Class type) {
    Field field = findDeclaredField(clazz, name, type);
    if (field != null)
      return field;
    Class[] list = clazz.getInterfaces();
    if (list != null) {
      for (int j = 0; j < list.length; j += 1) {
        field = findField(list[j], name, type);
        if (field != null)
          return field;
      }
    }
    return null;
  }

    // The decoded entry holds the owner class id, the field name and the type id, separated by char 8.
    private static Field resolveField(long id) {
        int slot = resolveSlot(id);
        // A slot already holding a Field is returned as cached.
        if (!(resolved[slot] instanceof String))
            return (Field)resolved[slot];
        final String dir = decoded[slot];
        // Both ids are base-36 longs fed back into resolveClass, so "2s" parses as 2 * 36 + 28 =
        // 100; the type id runs to the end of the entry.
        int at = dir.indexOf(8);
        Class clazz = resolveClass(Long.parseLong(dir.substring(0, at), 36));
        int at2 = at + 1;
        at = dir.indexOf(8, at2);
        String name = dir.substring(at2, at);
        at2 = at + 1;
        Class type = resolveClass(Long.parseLong(dir.substring(at2), 36));
        Field field = null;
        Class clazz2 = clazz;
        // Walks the owner, then its interfaces, then each superclass in turn, caching the first
        // field found in the slot.
        while (true) {
            field = findDeclaredField(clazz2, name, type);
            if (field != null) {
                resolved[slot] = field;
                return field;
            }
            Class[] list = clazz2.getInterfaces();
            if (list != null) {
                for (int i = 0; i < list.length; i += 1) {
                    field = findField(list[i], name, type);
                    if (field != null) {
                        resolved[slot] = field;
                        return field;
                    }
                }
            }
            // Object is the last class checked, so reaching it with no match ends the search with
            // an exception naming owner, type and field.
            if (clazz2.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(buffer.toString());
            }
            clazz2 = clazz2.getSuperclass();
            // An interface or primitive owner has no superclass, so the walk continues from the
            // class resolved from a fixed id.
            if (clazz2 == null) {
                clazz2 = resolveClass(216575508046024L);
            }
        }
    }

  /**
   * Requires the same name, the same return type and exactly psize parameters matching list2
   * position by position; only methods declared by this class are examined.
   */
  private static Method findDeclaredMethod(Class clazz, String name, Class rtype, int psize, Class[] list2) {
    Method[] list = clazz.getDeclaredMethods();
    for (int i = 0; i < list.length; i += 1) {
      Method method = list[i];
      if (!method.getName().equals(name) || method.getReturnType() != rtype)
        continue;
      Class[] ptypes = method.getParameterTypes();
      if (ptypes.length != psize)
        continue;
      boolean same = true;
      for (int p = 0; p < psize && same; p += 1) {
        same = ptypes[p] == list2[p];
      }
      if (!same)
        continue;
      return method;
    }
    return null;
  }

  /**
   * Tries the class's own methods first and then recurses into each superinterface in declaration
   * order.
   */
  private static Method findMethod(Class clazz, String name, Class rtype, int psize, Class[] list2) {
    Method method = findDeclaredMethod(clazz, name, rtype, psize, list2);
    if (method != null)
      return method;
    Class[] list = clazz.getInterfaces();
    if (list != null) {
      for (int j = 0; j < list.length; j += 1) {
        method = findMethod(list[j], name, rtype, psize, list2);
        if (method != null)
          return method;
      }
    }
    return null;
  }

    // The decoded entry holds the owner class id, the method name, the parameter type ids
    // and finally the return type id, separated by char 8.
    private static Method resolveMethod(long id) {
        int slot = resolveSlot(id);
        // Cached Method objects are returned without reparsing.
        if (!(resolved[slot] instanceof String))
            return (Method)resolved[slot];
        final String dir = decoded[slot];
        int at = dir.indexOf(8);
        Class clazz = resolveClass(Long.parseLong(dir.substring(0, at), 36));
        int at2 = at + 1;
        at = dir.indexOf(8, at2);
        String name = dir.substring(at2, at);

        // Counts the separators after the one ending the name, which equals the number of type ids
        // because every type id, the last included, is followed by char 8: owner, name, one
        // parameter and the return type yield pcount 2.
        int pcount = -1;
        int i = at;
        do {
            pcount += 1;
            i += 1;
            i = dir.indexOf(8, i);
        }
        while (i > -1);
            

        // All ids but the last are parameter types; with no parameters the array is empty.
        Class[] list2 = new Class[pcount - 1];

        Class rtype = null;
        at2 = at + 1;
        // Each pass parses one id; the final pass leaves the return type in rtype, while earlier
        // passes also store parameters.
        for (i = 0; i < pcount; i += 1) {
            at = dir.indexOf(8, at2);
            rtype = resolveClass(Long.parseLong(dir.substring(at2, at), 36));
            if (i < pcount - 1)
                list2[i] = rtype;
            at2 = at + 1;
        }
        Class clazz2 = clazz;
        Method method;
        // The first pass looks only at methods declared along the superclass chain up to Object,
        // so a class method wins over an interface method with the same signature.
        while (true) {
            method = findDeclaredMethod(clazz2, name, rtype, pcount - 1,
                                        list2);
            if (method != null) {
                resolved[slot] = method;
                return method;
            }
            if (clazz2.getName().equals("java.lang.Object")) {
                break;
            }
            clazz2 = clazz2.getSuperclass();
            if (clazz2 == null) {
                clazz2 = resolveClass(216575508046024L);
                continue;
            }
        }
        // The second pass restarts at the owner and searches each class's superinterfaces,
        // climbing the superclass chain in the same way.
        clazz2 = clazz;
        while (true) {
            Class[] list = clazz2.getInterfaces();
            if (list != null) {
                for (i = 0; i < list.length; i += 1) {
                    method = findMethod(list[i], name, rtype, pcount - 1,
                                        list2);
                    if (method != null) {
                        resolved[slot] = method;
                        return method;
                    }
                }
            }
            if (clazz2.getName().equals("java.lang.Object")) {
                break;
            }
            clazz2 = clazz2.getSuperclass();
            if (clazz2 == null) {
                clazz2 = resolveClass(216575508046024L);
            }
        }
        // The failure message lists owner, return type, name and parameter class names in order.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
        for (i = 0; i < pcount - 1; i += 1) {
            buffer.append(list2[i].getName());
            if (i < pcount - 2)
                buffer.append(", ");
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    // The first character of the descriptor selects the kind of member handle to create.
    static private MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String descr, MethodType type, long id) {
        // Char codes 226, 121, 204 and 218 select instance getter, instance setter, static getter
        // and static setter on the resolved field; 198 selects a virtual method, 106 a static one,
        // and any other char a special call with the lookup class as caller.
        final char ftype = descr.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            Class clazz = null;
            String name = null;
            Class rtype = null;
            if (ftype == 226 || ftype == 121 || ftype == 204 || ftype == 218) {
                field = resolveField(id);
                clazz = field.getDeclaringClass();
                name = field.getName();
                rtype = field.getType();
                if (ftype == 226)
                    handle = caller.findGetter(clazz, name, rtype);
                else if (ftype == 121)
                    handle = caller.findSetter(clazz, name, rtype);
                else if (ftype == 204)
                    handle = caller.findStaticGetter(clazz, name, rtype);
                else
                    handle = caller.findStaticSetter(clazz, name, rtype);
            }
            else {
                method = resolveMethod(id);
                clazz = method.getDeclaringClass();
                name = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (ftype == 198)
                    handle = caller.findVirtual(clazz, name, mtype);
                else if (ftype == 106)
                    handle = caller.findStatic(clazz, name, mtype);
                else
                    handle = caller.findSpecial(clazz, name, mtype, caller.lookupClass());
            }
            // Inserts an ignored long at the site type's last position, so a getter of type
            // (Owner)T becomes (Owner, long)T and matches a site whose final argument is the id.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            StringBuilder buffer = new StringBuilder();
            // The error text names the exception class, the field or method involved if resolution
            // got that far, and the exception itself.
            buffer.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(buffer.toString());
        }
    }

    static private Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String descr, MethodType type, Object args[]) {
        try {
            // The last collected argument is the boxed long id that picks the member to link.
            MethodHandle handle = createHandle(caller, site, descr, type, ((Long)args[args.length - 1]).longValue());
            // Retargeting the site sends later calls straight to the resolved member, skipping
            // this resolution step.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Runs the current call through the new handle, spreading the collected arguments back
            // out, the id among them.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (final Throwable t) {
            // Throwables, checked ones included, leave unchanged through rethrow.
            throw rethrow(t);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String descr, MethodType type) {
        MutableCallSite callsite = new MutableCallSite(type);
        try {
            // Collects every call argument into one Object[], matching the last parameter of the
            // type from invokeLinkedType.
            MethodHandle boot = invokeLinkedHandle().asCollector(Object[].class, type.parameterCount());
            // Binds caller, the site itself, descriptor and type as leading arguments, then casts
            // to the site type so the handle can be installed as the first target.
            callsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(boot, 0, caller, callsite, descr, type), type));
            return callsite;
        }
        catch (final Exception e) {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("").append(" : ").append(descr).append(" : ").append(type.toString());
            throw new RuntimeException(buffer.toString(), e);
        }
    }

    /**
     * The unchecked cast to an inferred throwable type lets a checked throwable escape without
     * being declared; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T
    {
        throw (T)t;
    }

    private static String linkText0(final int index, final long identifier)
    {
        // Slot 0 of the cell array caches this text's call site, built on first use.
        LinkageCell linkage = LinkageCell.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives this class's lookup, an empty name and type (int, long)
                // String; a LinkageError is cached instead, so later calls fail the same way.
                linkage = LinkageCell.keep(0, LinkageCell .site(bootstrapHandle(), MethodHandles.lookup(), "", linkTextType()), null);
            }
            catch (final LinkageError error) {
                linkage = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match the site type exactly, hence the int and long
            // arguments and the String cast.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, identifier);
        }
        catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the bootstrap handle shared by both text sites.
        LinkageCell linkage = LinkageCell.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up a static bootstrap on Strings with type (Lookup, String, MethodType)
                // CallSite; failure turns reflective exceptions into their linkage error forms.
                linkage = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                linkage = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            }
            catch (final LinkageError error) {
                linkage = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType()
    {
        final Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType linkTextType()
    {
        final Class<?>[] parameterTypes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkText1(final int index, final long identifier)
    {
        // Same steps as linkText0, but the site lives in slot 2, giving this text a call site of
        // its own.
        LinkageCell linkage = LinkageCell.cells.get(2);
        if (linkage == null) {
            try {
                linkage = LinkageCell.keep(2, LinkageCell .site(bootstrapHandle(), MethodHandles.lookup(), "", linkTextType()), null);
            }
            catch (final LinkageError error) {
                linkage = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, identifier);
        }
        catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle invokeLinkedHandle()
    {
        // Slot 3 caches the handle bootstrapCallSite uses for every new site.
        LinkageCell linkage = LinkageCell.cells.get(3);
        if (linkage == null) {
            try {
                // The lookup asks for a static method of this class with the type built by
                // invokeLinkedType.
                linkage = LinkageCell.keep(3, MethodHandles.lookup().findStatic(CallSiteLinker9.class, "", invokeLinkedType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                linkage = LinkageCell.keep(3, null, LinkageCell.failure(ex));
            }
            catch (final LinkageError error) {
                linkage = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeLinkedType()
    {
        final Class<?>[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Holds either a linked object or the LinkageError raised while linking it, so a single
     * failure is replayed by every later get.
     */
    private static final class LinkageCell
    {
        final Object object;
        final LinkageError error;
        static final AtomicReferenceArray<LinkageCell> cells;
        
        LinkageCell(final Object object, final LinkageError error) {
            this.object = object;
            this.error = error;
        }
        
        static LinkageCell keep(final int index, final Object object, final LinkageError error) {
            // Only the first cell stored for an index sticks; a thread that loses the race gets
            // the winner's cell back, so all callers share one object.
            LinkageCell.cells.compareAndSet(index, null, new LinkageCell(object, error));
            return LinkageCell.cells.get(index);
        }
        
        Object get() {
            if (this.error != null) {
                // Rethrows the same cached error instance on each access.
                throw this.error;
            }
            return this.object;
        }

        static Object site(final MethodHandle bootstrap, final Object... callSiteDescriptor) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(callSiteDescriptor);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The result must be a CallSite whose target type equals the requested type in
                // descriptor position 2; otherwise a type error is raised.
                if (!((CallSite)callSite).getTarget().type().equals(callSiteDescriptor[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... constantDescriptor) {
            try {
                // Needs a bootstrap taking at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through an identity handle of the class in descriptor position
                // 2, so a value of another type fails in the conversion.
                return MethodHandles.identity((Class)constantDescriptor[2]).invoke(bootstrap.invokeWithArguments(constantDescriptor));
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it with the error
            // matching an access, missing-method or missing-field failure.
            LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ret = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            ret.initCause((e.getCause() == null) ? e : e.getCause());
            return ret;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T
        {
            throw (T)t;
        }
        
        static {
            // Four cells, one for each slot index 0 to 3 used above.
            cells = new AtomicReferenceArray<LinkageCell>(4);
        }
    }
}
