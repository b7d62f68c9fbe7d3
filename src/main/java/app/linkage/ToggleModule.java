/*
 * Disables every other active module in the application registry when this module is enabled, and
 * can optionally remember them so that the next enable turns them back on. Its setting labels come
 * from string lookups that run through a call site built once and cached. Static helpers decode
 * keyed table entries and resolve classes, fields and methods by reflection, walking superclasses
 * and interfaces. They then build method handles that retarget a mutable call site on its first
 * call. LinkageCell keeps each lookup result, or its linkage error, in a shared slot array so
 * later calls reuse it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.ArrayList;
import java.util.List;

public class ToggleModule extends Module3 {
	/**
	 * When true, enabling acts as a two-step toggle: the first enable switches modules off and
	 * records them, and the next enable switches the recorded ones back on. Defaults to false.
	 */
	private BooleanSetting toggleKey = BooleanSetting.createWithNote(this, nameText(277, 327005500740034L), false, noteText(278, 327005500740034L));
	/**
	 * Modules switched off by the last recording enable. It is emptied on restore and whenever
	 * another module is toggled.
	 */
	private List<Module3> toggledModules = new ArrayList<>();
    /**
     * True while a restore is pending, meaning the next enable with toggleKey set will re-enable
     * toggledModules instead of disabling again.
     */
    private boolean active = false;

	public ToggleModule() {
		super(Strings.get(275), Strings.get(276));
        addSettings(new ConfigEntry[]{toggleKey});
	}    

	@Override
	public void onEnable() {
		// Turns itself straight back off, so each enable runs once as an action rather than
		// leaving this module on.
		setActive(false);
		if (toggleKey.getValue()) {
            // The flag alternates on each enable. From false it becomes true and falls through to
            // the disable loop, which records modules. From true it becomes false, and the branch
            // below restores the modules and returns.
            active = !active;
            if (!active) {
                for (var module : toggledModules)
                    module.setActive(true);
                toggledModules.clear();
                return;
            }
        } else {
            // Without the toggle setting no restore is ever pending, so a stale flag from an
            // earlier mode is dropped.
            active = false;
        }
        // Skips this module itself so the loop never disables the module that is running it.
        // Modules are only recorded when the toggle setting is on.
        for (var module : App.instance.getRegistry().getModules()) {
            if (module.isActive() && module != this) {
                module.setActive(false);
                if (toggleKey.getValue())
                    toggledModules.add(module);
            }
        }
	}
	
	@Override
	public void onModuleToggled(Module3 module) {
		// A change to any other module makes the recorded list stale, so the pending restore is
		// cancelled and the next enable starts a fresh disable pass.
		if (module != this) {
			active = false;
			toggledModules.clear();
		}
	}

    //CHECKSTYLE.OFF: MethodLength
    // Decodes the table entry selected by the key in place and returns its index.
    private static int decodeString(final long l)
    {
        // The top 18 bits of the key select the table slot, and the decoded text for that slot is
        // cached in decodedNames after the first call.
        final int idx = ((int) (l >>> 46));
        if (decodedNames[idx] != null)
			return idx;
		final Object o = resolvedCache[idx];
		// Slots already holding a resolved Class, Field or Method are left as they are and just
		// return their index.
		if (!(o instanceof String))
			return idx;
		final int decoderMagic;
		// Bits 42 to 47 of the key pick one offset from this fixed table, and that offset is
		// subtracted from every key byte below.
		switch ((int) ((l >>> 42) & 63))
		{
	        case 0: decoderMagic =  13; break;
	        case 1: decoderMagic =  44; break;
	        case 2: decoderMagic =  41; break;
	        case 3: decoderMagic =  47; break;
	        case 4: decoderMagic =  25; break;
	        case 5: decoderMagic =  29; break;
	        case 6: decoderMagic =  52; break;
	        case 7: decoderMagic =  61; break;
	        case 8: decoderMagic =  40; break;
	        case 9: decoderMagic =  55; break;
	    	case 10: decoderMagic =  60; break;
	    	case 11: decoderMagic =  20; break;
	    	case 12: decoderMagic =  62; break;
	    	case 13: decoderMagic =  11; break;
	    	case 14: decoderMagic =  53; break;
	    	case 15: decoderMagic =  28; break;
	    	case 16: decoderMagic =  18; break;
	    	case 17: decoderMagic =  17; break;
	    	case 18: decoderMagic =  32; break;
	    	case 19: decoderMagic =  1; break;
	    	case 20: decoderMagic =  19; break;
	    	case 21: decoderMagic =  34; break;
	    	case 22: decoderMagic =  10; break;
	    	case 23: decoderMagic =  22; break;
	    	case 24: decoderMagic =  51; break;
	    	case 25: decoderMagic =  59; break;
	    	case 26: decoderMagic =  31; break;
	    	case 27: decoderMagic =  8; break;
	    	case 28: decoderMagic =  57; break;
	    	case 29: decoderMagic =  49; break;
	    	case 30: decoderMagic =  21; break;
	    	case 31: decoderMagic =  4; break;
	    	case 32: decoderMagic =  24; break;
	    	case 33: decoderMagic =  14; break;
	    	case 34: decoderMagic =  39; break;
	    	case 35: decoderMagic =  30; break;
	    	case 36: decoderMagic =  46; break;
	    	case 37: decoderMagic =  56; break;
	    	case 38: decoderMagic =  3; break;
	    	case 39: decoderMagic =  33; break;
	    	case 40: decoderMagic =  48; break;
	    	case 41: decoderMagic =  2; break;
	    	case 42: decoderMagic =  36; break;
	    	case 43: decoderMagic =  54; break;
	    	case 44: decoderMagic =  12; break;
	    	case 45: decoderMagic =  23; break;
	    	case 46: decoderMagic =  26; break;
	    	case 47: decoderMagic =  50; break;
	    	case 48: decoderMagic =  45; break;
	    	case 49: decoderMagic =  9; break;
	    	case 50: decoderMagic =  63; break;
	    	case 51: decoderMagic =  35; break;
	    	case 52: decoderMagic =  37; break;
	    	case 53: decoderMagic =  38; break;
	    	case 54: decoderMagic =  15; break;
	    	case 55: decoderMagic =  27; break;
	    	case 56: decoderMagic =  6; break;
	    	case 57: decoderMagic =  16; break;
	    	case 58: decoderMagic =  0; break;
	    	case 59: decoderMagic =  43; break;
	    	case 60: decoderMagic =  5; break;
	    	case 61: decoderMagic =  7; break;
	    	case 62: decoderMagic =  42; break;
			default: decoderMagic =  58; break;
		}
		// Six 7-bit groups are taken from the low 42 bits, highest first, each reduced by the
		// offset modulo 128. With offset 13, a group of 100 gives 87 and a group of 5 gives 5 - 13
		// + 128 = 120.
		final int[] key = new int[6];
        for (int i = 0; i < 6; ++i) {
            key[i] = (int) ((l >>> (7 * (5 - i))) & 127L) - decoderMagic;
            if (key[i] < 0)
                key[i] += 128;
        }
        final char[] chars = ((String) o).toCharArray();
        for (int i = 0; i < chars.length; ++i)
        {
            final int with = key[(i % key.length)];
			// A zero key value stops decoding at that character, and the rest of the text is kept
			// unchanged.
			if (with == 0)
				break;
			// The key repeats every six characters, so character 7 uses key[0] again.
			chars[i] ^= with;
        }
		decodedNames[idx] = new String(chars);
		return idx;
    }
    /**
     * Parallel tables indexed by slot: resolvedCache starts with the raw entry and is replaced by
     * the resolved Class, Field or Method, while decodedNames holds the decoded text of each
     * entry.
     */
    private static final Object[] resolvedCache = new Object[5];
    private static final String[] decodedNames = new String[5];
    static {
        initTables();
    }
    private static void initTables()
    {
        resolvedCache[0] = "";
        // Slot 1 is preset both as resolved and as decoded, so decodeString and resolveClass
        // return it without any lookup.
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    private static java.lang.Class resolveClass(final long l)
    {
		// Decodes the slot, then loads the class by the decoded name on the first call and
		// replaces the cached entry with the Class, so later calls just return it.
		final int idx = decodeString(l);
		final Object o = resolvedCache[idx];
		try
		{
			if (o instanceof String)
			{
				final java.lang.Class clazz = java.lang.Class.forName(decodedNames[idx]);
				resolvedCache[idx] = clazz;
				return clazz;
			}
		}
		catch (Exception e)
		{
			// Only the exception text is kept; the original exception is not attached as a cause.
			throw new RuntimeException(e.toString());
		}
		return (java.lang.Class) o;
    }
    private static java.lang.reflect.Field findDeclaredField(final java.lang.Class c, final String name, final java.lang.Class t)
    {
        // Only fields declared directly on c are searched, and a match needs both the same name
        // and the identical type. It returns null when nothing matches.
        final java.lang.reflect.Field fields[] = c.getDeclaredFields();
        java.lang.reflect.Field f;
        for (int i = 0; i < fields.length; i++)
        {
            f = fields[i];
            if (f.getName().equals(name) && f.getType() == t)
            {
                return f;
            }
        }
        return null;
    }
    private static java.lang.reflect.Field findFieldInHierarchy(final java.lang.Class c, final String name, final java.lang.Class t)
    {
        // Tries the class's own fields first, then searches its superinterfaces depth-first, but
        // not its superclasses. It returns null when nothing is found.
        java.lang.reflect.Field f = findDeclaredField(c, name, t);
        if (f != null)
        {
            return f;
        }
        java.lang.Class i[] = c.getInterfaces();
        if (i != null)
        {
            for (int j = 0; j < i.length; j++)
            {
                f = findFieldInHierarchy(i[j], name, t);
                if (f != null)
                {
                    return f;
                }
            }
        }
        return null;
    }
    // Entry format: owner class key, name, field type key, separated by '\b'.
    private static java.lang.reflect.Field resolveField(final long l)
    {
		final int idx = decodeString(l);
		final Object o = resolvedCache[idx];
		if (o instanceof String)
		{
			java.lang.String c = decodedNames[idx];
            // Character 8 is the separator. The first and last parts are base-36 keys that are fed
            // back into resolveClass to get the owner and field type.
            int i = c.indexOf(8);
            java.lang.Class x = resolveClass(java.lang.Long.parseLong(c.substring(0, i), 36));
            int j = i + 1;
            i = c.indexOf(8, j);
            final java.lang.String name = c.substring(j, i);
            j = i + 1;
            final java.lang.Class t = resolveClass(java.lang.Long.parseLong(c.substring(j), 36));
			// At each level of the class chain it checks the declared fields first, then the
			// interfaces of that level. A hit is cached in place of the entry string.
			java.lang.Class cls = x;
			do
			{
                final java.lang.reflect.Field f = findDeclaredField(cls, name, t);
				if (f != null)
				{
					resolvedCache[idx] = f;
					return f;
				}
                final java.lang.Class k[] = cls.getInterfaces();
                if (k != null)
                {
                    for (int b = 0; b < k.length; b++)
                    {
                        final java.lang.reflect.Field f1 = findFieldInHierarchy(k[b], name, t);
                        if (f1 != null)
                        {
                            resolvedCache[idx] = f1;
                            return f1;
                        }
                    }
                }
				// Reaching Object without a match ends the search with an error naming the owner,
				// type and field.
				if (cls.getName().equals("java.lang.Object"))
				{
					final java.lang.StringBuffer b = new java.lang.StringBuffer();
                    b.append("NoSuchFieldException in ").append(x.getName()).append(' ').append(t.getName()).append(' ').append(name);
					throw new RuntimeException(b.toString());
				}
				cls = cls.getSuperclass();
				// A class with no superclass, such as an interface, continues the walk from the
				// class resolved from a fixed key.
				if (cls == null)
				{
					cls = resolveClass(240983387610488L);
				}
			}
			while(true);
		}
		return (java.lang.reflect.Field) o;
    }
    private static java.lang.reflect.Method findDeclaredMethod(final java.lang.Class c, final String name, final java.lang.Class r, final int n, final java.lang.Class p[])
    {
        // A method matches only with the same name, the identical return type, exactly n
        // parameters and identical parameter classes in order.
        final java.lang.reflect.Method methods[] = c.getDeclaredMethods();
        java.lang.reflect.Method m;
        for (int i = 0; i < methods.length; i++)
        {
            m = methods[i];
            if (!(m.getName().equals(name) && m.getReturnType() == r))
            {
                continue;
            }
            java.lang.Class params[] = m.getParameterTypes();
            if (params.length != n)
            {
                continue;
            }
            boolean b = true;
            for (int j = 0; j < n; j++)
            {
                if (params[j] != p[j])
                {
                    b = false;
                    break;
                }
            }
            if (b)
            {
                return m;
            }
        }
        return null;
    }
    private static java.lang.reflect.Method findMethodInHierarchy(final java.lang.Class c, final String name, final java.lang.Class r, final int n, final java.lang.Class p[])
    {
        // Checks the declared methods first, then recurses through superinterfaces depth-first. It
        // returns null when nothing matches.
        java.lang.reflect.Method m = findDeclaredMethod(c, name, r, n, p);
        if (m != null)
        {
            return m;
        }
        java.lang.Class i[] = c.getInterfaces();
        if (i != null)
        {
            for (int j = 0; j < i.length; j++)
            {
                m = findMethodInHierarchy(i[j], name, r, n, p);
                if (m != null)
                {
                    return m;
                }
            }
        }
        return null;
    }
    // Entry format: owner class key, name, parameter type keys, return type key, separated by '\b'.
    private static java.lang.reflect.Method resolveMethod(final long l)
    {
    	final int idx = decodeString(l);
    	final Object o = resolvedCache[idx];
    	if (o instanceof String)
    	{
        	java.lang.String c = decodedNames[idx];
    		int i = c.indexOf(8);
			java.lang.Class x = resolveClass(java.lang.Long.parseLong(c.substring(0, i), 36));
			int j = i + 1;
        	i = c.indexOf(8, j);
        	java.lang.String m = c.substring(j, i);
        	java.lang.Class r = null;
        	// Counts the parts after the name, each of which must end with a separator. For two
        	// parameters and a return type there are three parts: n reaches 3, p gets length 2,
        	// and the loop below stores the first two parts in p while the third becomes the
        	// return type r.
        	int n = -1;
        	int scan = i;
        	do
        	{
        		++n;
        		++scan;
        	}
        	while ((scan = c.indexOf(8, scan)) > -1);
        	java.lang.Class[] p = new java.lang.Class[--n];
        	i++;
        	for (int b = 0; b < n + 1; b++)
        	{
            	j = c.indexOf(8, i);
            	r = resolveClass(java.lang.Long.parseLong(c.substring(i, j), 36));
            	if (b < n)
            	{
                	p[b] = r;
            	}
                i = j + 1;
        	}
			// The first pass walks only the declared methods up the class chain to Object. The
			// second pass below then checks the interfaces of each level.
			java.lang.Class cls = x;
			java.lang.reflect.Method x2;
			do
			{
				x2 = findDeclaredMethod(cls, m, r, n, p);
				if (x2 != null)
				{
					resolvedCache[idx] = x2;
					return x2;
				}
				if (cls.getName().equals("java.lang.Object"))
				{
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null)
				{
					// An interface or primitive has no superclass, so the walk moves on to the
					// class resolved from a fixed key instead of stopping.
					cls = resolveClass(240983387610488L);
					continue;
				}
			}
			while(true);
			cls = x;
			java.lang.Class[] k;
			do
			{
				k = cls.getInterfaces();
				if (k != null)
				{
					for (int b = 0; b < k.length; b++)
					{
						x2 = findMethodInHierarchy(k[b], m, r, n, p);
						if (x2 != null)
						{
							resolvedCache[idx] = x2;
							return x2;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object"))
				{
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null)
				{
					cls = resolveClass(240983387610488L);
				}
			}
			while(true);
			// Neither pass found a match, so it throws with the full signature, for example
			// "NoSuchMethodException in A int m(long, int)".
			final java.lang.StringBuffer b = new java.lang.StringBuffer();
			b.append("NoSuchMethodException in ").append(x.getName()).append(' ').append(r.getName()).append(' ').append(m).append('(');
        	for (int k2 = 0; k2 < n; )
        	{
        		b.append(p[k2].getName());
        		if (++k2 < n)
        		{
        			b.append(", ");
        		}
        	}
        	b.append(')');
			throw new RuntimeException(b.toString());
    	}
        return (java.lang.reflect.Method) o;
    }
    // The first character of the invoked name selects the kind of handle to look up.
    private static MethodHandle createHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite target, java.lang.String invokedName, java.lang.invoke.MethodType invokedType, long value)
    {
		final char index = invokedName.charAt(0);
    	java.lang.reflect.Field f = null;
    	java.lang.reflect.Method m = null;
		try
		{
			MethodHandle mh;
			// Four markers mean field access: 'h' is an instance getter, 'a' an instance setter,
			// 'º' a static getter and 'û' a static setter. Any other first character means a
			// method.
			if (index == 'h' || index == 'a' || index == 'º' || index == 'û')
			{
		        f = resolveField(value);
		        java.lang.Class fc = f.getDeclaringClass();
		        java.lang.String fn = f.getName();
		        java.lang.Class ft = f.getType();
				if (index == 'h')
				{
					mh = lookup.findGetter(fc, fn, ft);
				}
				else if (index == 'a')
				{
					mh = lookup.findSetter(fc, fn, ft);
				}
				else if (index == 'º')
				{
					mh = lookup.findStaticGetter(fc, fn, ft);
				}
				else
				{
					mh = lookup.findStaticSetter(fc, fn, ft);
				}
			}
			else
			{
		        m = resolveMethod(value);
		        java.lang.Class fc = m.getDeclaringClass();
		        java.lang.String fn = m.getName();
		        java.lang.invoke.MethodType ft = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				// 'y' gives a virtual call and '¢' a static call. Any other character gives a
				// special call checked against the lookup's own class.
				if (index == 'y')
				{
					mh = lookup.findVirtual(fc, fn, ft);
				}
				else if (index == '¢')
				{
					mh = lookup.findStatic(fc, fn, ft);
				}
				else
				{
					mh = lookup.findSpecial(fc, fn, ft, lookup.lookupClass());
				}
			}
	        // The call site passes the key as a trailing long argument, so that argument is
	        // dropped here to make the handle fit the invoked type.
	        return java.lang.invoke.MethodHandles.dropArguments(mh, invokedType.parameterCount() - 1, java.lang.Long.TYPE);
		}
		catch (Exception e)
		{
	    	final java.lang.StringBuilder b = new java.lang.StringBuilder();
	    	// The message names the field or method that had been resolved before the failure, or
	    	// " null " if none had been.
	    	b.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
			throw new java.lang.RuntimeException(b.toString());
		}
    }
    private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite target, java.lang.String invokedName, java.lang.invoke.MethodType invokedType, Object[] args)
    {
        try
        {
            // The key is always the last argument of the call.
            final MethodHandle mh = createHandle(lookup, target, invokedName, invokedType, ((Long) args[args.length - 1]).longValue());
            // Retargets the site so later calls go straight to the member handle and skip
            // resolution.
            target.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, invokedType));
            // Completes the first call itself by spreading the collected arguments into the new
            // handle.
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    private static java.lang.invoke.CallSite createCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String invokedName, java.lang.invoke.MethodType invokedType)
    {
        java.lang.invoke.MutableCallSite target = new java.lang.invoke.MutableCallSite(invokedType);
        try
        {
            // The initial target is the handle from invokeHandle with the lookup, site, name and
            // type bound in front. The call's own arguments are collected into one Object array,
            // which matches the parameter list of invokeBootstrap.
            java.lang.invoke.MethodHandle invoke = java.lang.invoke.MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, invokedType.parameterCount()), 0, lookup, target, invokedName, invokedType);
            target.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(invoke, invokedType));
        }
        catch (Exception e)
        {
            // The wrapped error carries the invoked name and type in its message and keeps the
            // original exception as its cause.
            throw new java.lang.RuntimeException(new java.lang.Object()
            {
                public java.lang.String toString()
                {
					final java.lang.StringBuilder b = new java.lang.StringBuilder();
					b.append("").append(" : ").append(invokedName).append(" : ").append(invokedType.toString());
					return b.toString();
                }
            }.toString(), e);
        }
        return target;
    }
    /**
     * Throws any throwable, including checked ones, unchanged and without declaring them. It never
     * returns, so callers write "throw rethrow(e)" to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        throw (T) e;
    }
    //CHECKSTYLE.ON: MethodLength

    private static final class LinkageCell {
        /**
         * Slot 0 holds the call site for nameText, slot 1 the bootstrap handle, slot 2 the call
         * site for noteText and slot 3 the invoke handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int slot, final Object value, final LinkageError error) {
            // Only the first writer to an empty slot wins. Returning the stored cell means threads
            // that race share one result.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A failed lookup is cached too, so every later use throws the same error again rather
            // than retrying.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite callSite) {
                    // The bootstrap must return a CallSite whose target type equals the requested
                    // type in args[2]; otherwise a type or cast error is raised.
                    if (!callSite.getTarget().type().equals(args[2])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return callSite;
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // The bootstrap must take at least two parameters and have Lookup as its first.
                // The result is converted to the expected class given in args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrap.invokeWithArguments(args);
                final Class<?> expected = (Class<?>) args[2];
                return MethodHandles.identity(expected).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as is. Otherwise each
            // reflective exception maps to the matching error, with IncompatibleClassChangeError
            // as the default when no later check applies.
            if (thrown.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError next = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                next = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                next = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                next = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the underlying cause if there is one, or the reflective
            // exception itself.
            next.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return next;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodType callSiteType() {
        // The standard call-site bootstrap shape: lookup, name and type in, CallSite out.
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    private static MethodType invokeType() {
        // Matches the parameter list of invokeBootstrap, with the call arguments collected into
        // the trailing Object array.
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class);
    }

    private static MethodType stringType() {
        // The call type of both text call sites: a slot number and a site key in, text out. The
        // exact match checked in LinkageCell.site is what lets the invokeExact calls below
        // succeed.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cached = LinkageCell.cells.get(1);
        if (cached == null) {
            try {
                // Looks up the static bootstrap on Strings once and caches the handle or its
                // failure in slot 1.
                MethodHandle target = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", callSiteType());
                cached = LinkageCell.keep(1, target, null);
            } catch (ReflectiveOperationException thrown) {
                cached = LinkageCell.keep(1, null, LinkageCell.failure(thrown));
            } catch (LinkageError error) {
                cached = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cached = LinkageCell.cells.get(3);
        if (cached == null) {
            try {
                // The handle or its failure is cached in slot 3, so a failing lookup is not
                // repeated.
                MethodHandle target = MethodHandles.lookup().findStatic(ToggleModule.class, "", invokeType());
                cached = LinkageCell.keep(3, target, null);
            } catch (ReflectiveOperationException thrown) {
                cached = LinkageCell.keep(3, null, LinkageCell.failure(thrown));
            } catch (LinkageError error) {
                cached = LinkageCell.keep(3, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static String nameText(final int slot, final long site)
    {
        LinkageCell cached = LinkageCell.cells.get(0);
        if (cached == null) {
            try {
                // The call site is built once and kept in slot 0, and each later call only invokes
                // its current target.
                Object made = LinkageCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType());
                cached = LinkageCell.keep(0, made, null);
            } catch (LinkageError error) {
                cached = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which LinkageCell.site
            // verified. Throwables pass through unchanged.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(slot, site);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String noteText(final int slot, final long site)
    {
        LinkageCell cached = LinkageCell.cells.get(2);
        if (cached == null) {
            try {
                // Works like nameText but uses its own slot, 2, so the two lookups have
                // independent call sites.
                Object made = LinkageCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType());
                cached = LinkageCell.keep(2, made, null);
            } catch (LinkageError error) {
                cached = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(slot, site);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
}
