/*
 * RangeOption is a configuration entry whose value is a low/high pair of doubles, stored in a
 * Slider that the entry reads and writes directly. The factory methods build the slider, set its
 * bounds and initial handles, and link slider and entry in both directions; the entry then
 * serializes the pair to and from a Gson object and can draw a random number inside the current
 * range. Every JSON key and some description prefixes come from the decodeText methods, which
 * lazily link method-handle call sites and cache each link, or its failure, in a fixed slot of
 * CallSiteLinkage. The rest of the class resolves classes, fields and methods from encoded keys,
 * caches them in resolvedCache, and turns them into method handles behind mutable call sites that
 * rebind themselves on first use.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The value type is a two-element DoubleWrapper array, with index 0 as the low handle and index 1
 * as the high handle, and the Slider is the context component that actually holds both numbers.
 */
public class RangeOption extends ConfigEntry<DoubleWrapper[], Slider> {

    /**
     * The component is passed to the superclass as is; the factories call setConfigEntry on it
     * afterwards so that the slider and the entry refer to each other.
     */
    public RangeOption(Object parent, String featurePath, Slider component) {
        super(parent,featurePath,component);
    }

    /**
     * One generator per instance, used only by randomValue.
     */
    private Random random = new Random();


    /**
     * Unlike the other overloads, this one takes the entry name separately from the slider path
     * and passes the description unchanged. The Slider constructor takes max before min. The
     * initial value is written after the slider's own low and high have been set, so both end up
     * equal: with low 2 and high 6, the slider holds 2 and 6 and getValue returns {2, 6}.
     */
    public static RangeOption create(Object parent, String name, String path, String label, String description, double min, double low, double high, double max, double dec) {
        Slider s = new Slider(max, min, dec,label,description,path);
        s.setHeight(7.0);
        s.setHighValue(high);
        s.setLowValue(low);
        RangeOption o = new RangeOption(parent, name, s);
        o.setValue(new DoubleWrapper[]{new DoubleWrapper(low),new DoubleWrapper(high)});
        s.setConfigEntry(o);
        return o;
    }

    /**
     * Uses a fixed step of 0.1 and the path as the entry name. The description gets a decoded
     * prefix that comes from call-site slot 0.
     */
    public static RangeOption create(Object parent, String path, String label, String description, double min, double low, double high, double max) {
        Slider s = new Slider(max, min, 0.1, label, app.linkage.RangeOption.decodeText0(2257, 337606678944513L) + description, path);
        s.setHeight(7.0);
        s.setHighValue(high);
        s.setLowValue(low);
        RangeOption slider = new RangeOption(parent, path, s);
        slider.setValue(new DoubleWrapper[]{new DoubleWrapper(low),new DoubleWrapper(high)});
        s.setConfigEntry(slider);
        return slider;
    }

    /**
     * Same as the overload above, but the step is supplied by the caller and the description
     * prefix is decoded through call-site slot 2.
     */
    public static RangeOption create(Object parent, String path, String label, String description, double min, double low, double high, double max, double dec) {
        Slider s = new Slider(max, min, dec, label, app.linkage.RangeOption.decodeText1(2258, 337606678944513L) + description, path);
        s.setHeight(7.0);
        s.setHighValue(high);
        s.setLowValue(low);
        RangeOption slider = new RangeOption(parent, path, s);
        slider.setValue(new DoubleWrapper[]{new DoubleWrapper(low),new DoubleWrapper(high)});
        s.setConfigEntry(slider);
        return slider;
    }

    /**
     * Also sets the slider's tooltip text. Here setConfigEntry runs before setValue, the reverse
     * of the other overloads, so the slider already knows its entry when the first value is
     * written.
     */
    public static RangeOption create(Object parent, String path, String label, String description, double min, double low, double high, double max, double dec, String caption) {
        Slider slider = new Slider(max, min, dec, label, app.linkage.RangeOption.decodeText2(2259, 337606678944513L) + description, path);
        slider.setHeight(7.0);
        slider.setHighValue(high);
        slider.setLowValue(low);
        RangeOption s = new RangeOption(parent, path, slider);
        slider.setConfigEntry(s);
        s.setValue(new DoubleWrapper[]{new DoubleWrapper(low),new DoubleWrapper(high)});
        slider.setTooltipText(caption);
        return s;
    }


    @Override
    public DoubleWrapper[] getValue() {
        // Builds a new array of new wrappers from the slider on every call, so changing the
        // returned wrappers never moves the slider; call setValue to change it.
        return new DoubleWrapper[]{new DoubleWrapper(getContext().getLowValue().doubleValue()),new DoubleWrapper(getContext().getHighValue().doubleValue())};
    }

    @Override
    public void setValue(DoubleWrapper[] key) {
        if (getValue() == null)
            setValue(key);
        // key must hold at least two elements: key[0] becomes the slider's low value and key[1]
        // its high value. No ordering between them is checked here.
        getContext().setLowValue(key[0].doubleValue());
        getContext().setHighValue(key[1].doubleValue());
    }

    /**
     * Ignores the label; the slider keeps the label it was created with.
     */
    @Override
    public void setLabel(String label) {

    }

    @Override
    public JsonObject toJson() {
        // Starts from the superclass's JSON, then drops one key and adds two. Each addProperty
        // call passes a DoubleWrapper, which resolves to Gson's Number overload, so the low and
        // high values are written as numbers.
        JsonObject object = super.toJson();
        object.remove(app.linkage.RangeOption.decodeText3(2260, 337606678944513L));
        object.addProperty(app.linkage.RangeOption.decodeText4(2261, 337606678944513L), getValue()[0]);
        object.addProperty(app.linkage.RangeOption.decodeText5(2262, 337606678944513L), getValue()[1]);
        return object;
    }

    @Override
    public boolean fromJson(JsonObject o) {
        // The name key must be present, because Gson's get returns null for a missing key and
        // getAsString would then throw. The name is compared without regard to case, so "Range"
        // and "range" both match.
        String n = o.get(app.linkage.RangeOption.decodeText6(2263, 337606678944513L)).getAsString();
        if (!n.equalsIgnoreCase(getName()))
            return false;
        // The object is rejected, and nothing is changed, when this key is missing. The two keys
        // read next are not checked separately, so each must also be present.
        if (!o.has(app.linkage.RangeOption.decodeText7(2264, 337606678944513L)))
            return false;
        double v1 = o.get(app.linkage.RangeOption.decodeText8(2265, 337606678944513L)).getAsDouble();
        double v2 = o.get(app.linkage.RangeOption.decodeText9(2266, 337606678944513L)).getAsDouble();
        // Goes through setValue, so the loaded numbers move the slider handles directly; the
        // method returns true only after they have been applied.
        setValue(new DoubleWrapper[]{new DoubleWrapper(v1),new DoubleWrapper(v2)});
        return true;
    }

    /**
     * Both label methods format the current handle value through the slider's title object, index
     * 0 for the low handle and index 1 for the high one.
     */
    public String getMinLabel() {
        return (getContext().getTitle().format(getValue()[0]));
    }

    public String getMaxLabel() {
        return (getContext().getTitle().format(getValue()[1]));
    }

    public double randomValue() {
        double min = getValue()[0].doubleValue(), max = getValue()[1].doubleValue();
        // Linear interpolation across the current selection: with min 2, max 6 and nextDouble
        // 0.25, the result is 2 + 4 × 0.25 = 3.0. The result is at least min and below max,
        // because nextDouble is never 1.0; if both handles are equal, it always returns that
        // value.
        return min+((max-min)*random.nextDouble());
    }

    public double getMin() {
        return getValue()[0].doubleValue();
    }
    public double getMax() {
        return getValue()[1].doubleValue();
    }


    /**
     * Each slot starts out holding an encoded String and is replaced by the Class, Field or Method
     * it resolves to, so instanceof String means that slot is not resolved yet.
     */
    private static final Object[] resolvedCache = new Object[5];  // initialize using the string list
    /**
     * Holds the decoded text for each slot, filled in once by decodeString; a non-null entry
     * short-circuits any later decoding of that slot.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        // Must run before any resolve method, because the cache arrays start out empty.
        initStrings();
    }
    
    /** Called just after class load to generate the string init list */
    private static void initStrings()
    {
        // construct the cache
        resolvedCache[0] = "";
        // Slot 1 is stored already resolved, with its name text filled in, so decodeString returns
        // immediately for it and resolveClass returns int.class without calling Class.forName.
        resolvedCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }
    
    /** Decodes the cached entry at the index encoded in NAME and returns that index. */
    private static int decodeString(final long NAME)
    {
        // The slot index is the part of the key above bit 46; a key whose top bits equal 1 selects
        // slot 1.
        final int I   = (int)(NAME >>> 46);

        if (decodedStrings[I] != null) return I;

        Object obj = resolvedCache[I];

        // Slots that already hold a resolved member have nothing left to decode.
        if (! (obj instanceof String)) return I;

        // The six bits starting at bit 42 pick a base from the fixed table below; any value the
        // table does not list (63) uses the default branch.
        final int LEN = (int)((NAME >>> 42) & 0x3FL);
        int base;

        switch (LEN)
        {
            case 0: base = 27; break;
            case 1: base = 10; break;
            case 2: base = 23; break;
            case 3: base = 58; break;
            case 4: base = 35; break;
            case 5: base = 26; break;
            case 6: base = 29; break;
            case 7: base = 61; break;
            case 8: base = 40; break;
            case 9: base = 34; break;
            case 10: base = 3; break;
            case 11: base = 51; break;
            case 12: base = 7; break;
            case 13: base = 53; break;
            case 14: base = 24; break;
            case 15: base = 6; break;
            case 16: base = 60; break;
            case 17: base = 25; break;
            case 18: base = 14; break;
            case 19: base = 22; break;
            case 20: base = 38; break;
            case 21: base = 43; break;
            case 22: base = 41; break;
            case 23: base = 44; break;
            case 24: base = 5; break;
            case 25: base = 59; break;
            case 26: base = 15; break;
            case 27: base = 28; break;
            case 28: base = 46; break;
            case 29: base = 47; break;
            case 30: base = 48; break;
            case 31: base = 11; break;
            case 32: base = 57; break;
            case 33: base = 17; break;
            case 34: base = 36; break;
            case 35: base = 1; break;
            case 36: base = 16; break;
            case 37: base = 30; break;
            case 38: base = 21; break;
            case 39: base = 9; break;
            case 40: base = 37; break;
            case 41: base = 20; break;
            case 42: base = 33; break;
            case 43: base = 19; break;
            case 44: base = 54; break;
            case 45: base = 55; break;
            case 46: base = 0; break;
            case 47: base = 45; break;
            case 48: base = 18; break;
            case 49: base = 50; break;
            case 50: base = 32; break;
            case 51: base = 63; break;
            case 52: base = 31; break;
            case 53: base = 13; break;
            case 54: base = 2; break;
            case 55: base = 8; break;
            case 56: base = 56; break;
            case 57: base = 12; break;
            case 58: base = 4; break;
            case 59: base = 42; break;
            case 60: base = 49; break;
            case 61: base = 39; break;
            case 62: base = 62; break;
            default: base = 52; break;
        }

        // Six 7-bit keys are taken from the low 42 bits of the key, the most significant group
        // first.
        int[] buf = new int[6];
        
        for (int i = 0; i < 6; i++)
        {
            int code = (int)((NAME >>> (7 * (5 - i))) & 127L);

            // The subtraction wraps modulo 128: with a code of 5 and a base of 10, the result is
            // -5, which becomes 123.
            code = code - base;

            if (code < 0)
            {
                code = code + 128;
            }

            buf[i] = code;
        }

        // The keys are XORed onto the characters in a repeating cycle: key 0 for character 0, key
        // 1 for character 1, and so on, with character 6 using key 0 again.
        final char[] chars = ((String)obj).toCharArray();
        final int KLEN = buf.length;

        for (int i = 0; i < chars.length; i++)
        {
            int key = buf[i % KLEN];

            // A zero key stops decoding, leaving the remaining characters as they were stored.
            if (key == 0) 
                break;

            chars[i] ^= key;
        }

        // The decoded text is stored once; resolvedCache still holds the encoded String until a
        // resolve method replaces it.
        decodedStrings[I] = new String(chars);

        return I;
    }
    
    /**
     * Loads a class by name the first time a slot is used and caches the Class in that slot, so
     * later calls skip Class.forName.
     */
    private static Class resolveClass(long NAME)
    {
        int I = decodeString(NAME);
        Object obj = resolvedCache[I];
        try
        {
            if (obj instanceof String)
            {
                obj = Class.forName(decodedStrings[I]);
                resolvedCache[I] = obj;
            }
        }
        catch(Exception e)
        {
            // Any lookup failure becomes an unchecked exception that keeps only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        return (Class)obj;
    }
    
    /**
     * Looks only at fields this class declares itself, and the type must match exactly (==), so a
     * subtype or boxed type does not match.
     */
    private static Field findField(Class clz, String name, Class type)
    {
        Field[] fields = clz.getDeclaredFields();

        for (Field field: fields)
        {
            if (field.getName().equals(name) && field.getType() == type)
                return field;
        }

        return null;
    }
    
    /**
     * Searches depth-first: this type first, then each super-interface in declaration order,
     * recursively.
     */
    private static Field findFieldInInterfaces(Class clz, String name, Class type)
    {
        Field field = findField(clz, name, type);
        
        if (field != null) 
            return field;
        
        Class[] intfcs = clz.getInterfaces();
        
        if (intfcs != null)
        {
            for (int i = 0; i < intfcs.length; i++)
            {
                field = findFieldInInterfaces(intfcs[i], name, type);
                
                if (field != null) 
                    return field;
            }
        }
        
        return null;
    }
    
    /**
     * The decoded text for a field has the form owner, a backspace separator, the field name,
     * another separator and the type, where owner and type are base-36 keys that are resolved
     * through resolveClass.
     */
    private static Field resolveField(final long NAME) 
    {
        final int I = decodeString(NAME);
        Object obj = resolvedCache[I];

        if (obj instanceof String) 
        {
            int ix, ix2;

            final String encodedType = decodedStrings[I];

            // The two separators split the text into three parts: the text before the first
            // separator, the text between the two separators, and the rest up to the end.
            ix         = encodedType.indexOf('\b');
            final long fowner = Long.parseLong(encodedType.substring(0, ix), 36);
            Class owner = resolveClass(fowner);

            ix2        = encodedType.indexOf('\b', ix + 1);
            final String fname = encodedType.substring(ix + 1, ix2);
            final long ftype = Long.parseLong(encodedType.substring(ix2 + 1), 36);
            Class type = resolveClass(ftype);

            Class startClass = owner;
            Field field = null;
            
            // Walks up from the owner: at each level it checks the declared fields, then that
            // level's interfaces, and then moves to the superclass.
            while (true)
            {
                field = findField(startClass, fname, type);
                
                if (field != null) 
                    break;
                
                Class[] intfcs = startClass.getInterfaces();
                
                if (intfcs != null)
                {
                    for (int i = 0; i < intfcs.length; i++)
                    {
                        field = findFieldInInterfaces(intfcs[i], fname, type);
                        
                        if (field != null) 
                            break;
                    }
                }

                if (field != null) 
                    break;
                
                // Reaching the root class without a match ends the search with an exception that
                // names the owner, type and field.
                if (startClass.getName().equals("java.lang.Object"))
                {
                    throw new RuntimeException("NoSuchFieldException in " + owner.getName() + " " + type.getName() + " " + fname);
                }
     
                startClass = startClass.getSuperclass();
                
                // getSuperclass returns null for interfaces and primitive types, so the walk
                // continues from the class resolved for this fixed key.
                if (startClass == null)
                    startClass = resolveClass(279698253540293L);
            }

            // The Field replaces the encoded text, so later calls return it straight from the
            // cache.
            resolvedCache[I] = field;

            return field;
        }

        return (Field)obj;
    }
    
    /**
     * Matches declared methods by name, exact return type and exact parameter types in order;
     * inherited methods are found only by the callers' walk up the hierarchy.
     */
    private static Method findMethod(Class clz, String name, Class ret, int parmcnt, Class[] parms)
    {
        Method[] methods = clz.getDeclaredMethods();
        
        for (Method m : methods)
        {
            if (! m.getName().equals(name) || m.getReturnType() != ret)
                continue;
            
            Class[] mparms = m.getParameterTypes();
      
            if (mparms.length != parmcnt) 
                continue;
            
            boolean good = true;

            for (int i = 0; i < parmcnt; i++)
            {
                if (mparms[i] != parms[i]) 
                {
                    good = false;
                    break;
                }
            }
            
            if (good) return m;
        }

        return null;
    }
    
    /**
     * The same depth-first interface search as findFieldInInterfaces, applied to methods.
     */
    private static Method findMethodInInterfaces(Class clz, String name, Class ret, int parmcnt, Class[] parms)
    {
        Method m = findMethod(clz, name, ret, parmcnt, parms);
        
        if (m != null)
            return m;
        
        Class[] intfcs = clz.getInterfaces();

        if (intfcs != null)
        {
            for (int i = 0; i < intfcs.length; i++)
            {
                m = findMethodInInterfaces(intfcs[i], name, ret, parmcnt, parms);
                
                if (m != null)
                    return m;
            }
        }

        return null;
    }
    
    /**
     * The decoded text for a method has the form owner, name, then one base-36 type key per
     * parameter followed by the return type's key, each part ending in a backspace separator.
     */
    private static Method resolveMethod(final long NAME)
    {
        final int I = decodeString(NAME);
        Object obj = resolvedCache[I];

        if (obj instanceof String) 
        {
            int ix, ix0;

            String encodedType = decodedStrings[I];

            // ix ends on the separator after the method name, and ix0 keeps that position as the
            // start of the type list.
            ix      = encodedType.indexOf('\b');
            final long owner_long = Long.parseLong(encodedType.substring(0, ix), 36);
            Class owner = resolveClass(owner_long);
            ix0     = ix;
            ix      = encodedType.indexOf('\b', ix0 + 1);
            final String mname = encodedType.substring(ix0 + 1, ix);
            ix0     = ix;

            int parmcnt = -1;
            
            // Counts the separators after the name: for the text "O\bN\bA\bR\b", the loop counts
            // 2, and the decrement below leaves 1 parameter (A) plus the return type R.
            do  
            {
                ++parmcnt;
                ++ix;
            } while ((ix = encodedType.indexOf('\b', ix)) > -1);

            // One counted separator belongs to the return type, so it is not a parameter.
            --parmcnt;

            Class[] parms = new Class[parmcnt];
            Class ret = null;

            // Each type token runs up to its own separator; ret is overwritten on every pass, so
            // after the last pass it holds the return type.
            ix = ix0 + 1;

            // the last encoded type is the return type
            for (int i = 0; i < parmcnt + 1; i++) 
            {
                ix0 = encodedType.indexOf('\b', ix);
                final long parmType_long = Long.parseLong(encodedType.substring(ix, ix0), 36);

                ret = resolveClass(parmType_long);

                if (i < parmcnt)
                    parms[i] = ret;

                ix = ix0 + 1;
            }

            // The first pass searches declared methods along the superclass chain only; interfaces
            // are tried in the second pass below.
            Class startClass = owner;
            Method method;
            
            while (true)
            {
                method = findMethod(startClass, mname, ret, parmcnt, parms);
                
                if (method != null)
                { 
                    resolvedCache[I] = method;
                    
                    return method;
                }
                
                if (startClass.getName().equals("java.lang.Object"))
                {
                    break;
                }

                startClass = startClass.getSuperclass();
                
                if (startClass == null)
                {
                    startClass = resolveClass(279698253540293L);
                    continue;
                }
            }

            // check the interfaces

            startClass = owner;
            
            // The second pass goes up the same chain and searches each level's interfaces
            // depth-first, so a superclass method always wins over an interface method with the
            // same signature.
            while (true)
            {
                Class[] intfcs = startClass.getInterfaces();
                if (intfcs != null)
                {
                    for (int i = 0; i < intfcs.length; i++)
                    {
                        method = findMethodInInterfaces(intfcs[i], mname, ret, parmcnt, parms);
                        
                        if (method != null)
                        {
                            resolvedCache[I] = method;                           
                            return method;
                        }
                    }
                }
                
                if (startClass.getName().equals("java.lang.Object"))
                {
                    break;
                }
                
                startClass = startClass.getSuperclass();
                if (startClass == null)
                    startClass = resolveClass(279698253540293L);
            }

            // Neither pass found a match, so the exception message spells out the full signature
            // that was looked for.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(mname);
            buf.append('(');
           
            for (int i = 0; i < parmcnt; i++)
            {
                buf.append(parms[i].getName());
                if (i + 1 < parmcnt)
                    buf.append(", ");
            }
            buf.append(')');
            
            throw new RuntimeException(buf.toString());
        }

        return (Method)obj;
    }
    
    // the first character of the kind string selects field access or the kind of invocation
    private static MethodHandle createHandle(MethodHandles.Lookup lk, MutableCallSite mcs, String className, MethodType mtype, final long NAME)
    {
        MethodHandle mh = null;
        char ikind = className.charAt(0);
        Method method = null;
        Field field = null;

        try 
        {
            // The first character of className picks the operation: four values select a field
            // getter, a setter, a static getter or a static setter, and any other value selects a
            // method.
            if (ikind == 0xd4 || ikind == 0xfe || ikind == 's' || ikind == 0xf2)
            {
                field = resolveField(NAME);

                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();

                if (ikind == 0xd4)
                {
                    mh = lk.findGetter(owner, name, type);
                } else if (ikind == 0xfe)
                {
                    mh = lk.findSetter(owner, name, type);
                } else if (ikind == 's')
                {
                    mh = lk.findStaticGetter(owner, name, type);
                } else
                {
                    mh = lk.findStaticSetter(owner, name, type);
                }
            } else
            {
                method = resolveMethod(NAME);

                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                // For methods, one value selects virtual dispatch and 'U' selects a static call;
                // every other value falls through to findSpecial with the lookup's own class as
                // the caller.
                if (ikind == 0xfa)
                {
                    mh = lk.findVirtual(owner, name, mt);
                } else if (ikind == 'U')
                {                    
                    mh = lk.findStatic(owner, name, mt);
                } else
                {
                    mh = lk.findSpecial(owner, name, mt, lk.lookupClass());
                }
            }
            
            // The call-site type ends with the long key, so that trailing argument is dropped from
            // the handle, and the resolved member never sees it.
            mh = MethodHandles.dropArguments(mh, mtype.parameterCount()-1, long.class);

            return mh;
        } catch(Exception e2)
        {
            StringBuilder es = new StringBuilder();
            es.append(e2.getClass().getName()).append(" : ");
            es.append((field != null ? field.toString() : ((method != null) ? method.toString() : " null "))).append(" : ");
            es.append(e2.toString());
            // The rethrown message names the member that was being linked, or " null " if
            // resolution failed before a member was found.
            throw new RuntimeException(es.toString());
        } 
    }

    
    /** Target of the call sites made by createCallSite: resolves the member, relinks the site and invokes it */
    private static Object invokeBootstrap(MethodHandles.Lookup lk, MutableCallSite mcs, String className, MethodType mtype, Object[] args) 
    {
        MethodHandle target;
        
        try 
        {
            // The member key is the last argument of the call. It is resolved only on the first
            // call, because setTarget below rebinds the site.
            target = createHandle(lk, mcs, className, mtype, ((Long)args[args.length-1]).longValue());
            // After this, calls on the call site go straight to the member handle, cast to the
            // site's type, instead of coming back here.
            mcs.setTarget(MethodHandles.explicitCastArguments(target, mtype));
            // The first call is still served here: the arguments are spread back out from the
            // array and passed to the new handle.
            target = target.asSpreader(Object[].class, args.length);
             
            return target.invoke(args);
            
        } catch(Throwable t)
        {
            throw rethrow(t);
        }
    }  

    /**
     * The initial target passes the lookup, the call site, the kind string and the type in front
     * of the call's own arguments, which are gathered into an Object[] for invokeBootstrap.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lk, String className, MethodType type)
    {
        MethodHandle mh;
        
        MutableCallSite cs = new MutableCallSite(type);
        
        try {
           mh = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lk, cs, className, type);

           // explicitCastArguments converts the generic Object signature to the site's exact type,
           // which setTarget requires.
           mh = MethodHandles.explicitCastArguments(mh, type);

           cs.setTarget(mh);

        } catch(Exception e)
        {
           throw new RuntimeException("" + " : " + className + " : " + type.toString(), e);
        }

        return cs;
    }

    /**
     * The unchecked cast lets a checked Throwable pass without being declared. The
     * RuntimeException return type exists only so callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
    {
        throw (T)e;
    }


    /**
     * Each instance records the outcome of one link, either the linked object or the LinkageError
     * that stopped it, and is stored in one of the fixed slots in cells.
     */
    private final static class CallSiteLinkage
    {
        /**
         * Slot numbers used in this class: 0 and 2 to 10 for the decodeText call sites, 1 for
         * bootstrapHandle0 and 11 for bootstrapHandle1.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int id, Object value, LinkageError error)
        {
            // compareAndSet keeps only the first result stored in a slot; a thread that loses the
            // race gets the stored result back from get, so all callers see the same link.
            cells.compareAndSet(id, null, new CallSiteLinkage(value,error));
            return cells.get(id);
        }

        /**
         * Throws a stored error again on every use, so a link that failed keeps failing with the
         * same error instead of being retried.
         */
        Object get()
        {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap method with the arguments as given and checks that it returned a
         * CallSite whose type equals args[2]. Errors pass through unchanged; any other Throwable
         * is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle bsmMethod, Object... args)
        {
            try {
                Object site = bsmMethod.invokeWithArguments(args);

                if (! (site instanceof CallSite))
                    throw new ClassCastException();

                if (! ((CallSite)site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle that takes at least two parameters, the first of them a
         * Lookup. Its result is passed through an identity handle for the class in args[2], so a
         * value of the wrong type fails as a cast.
         */
        static Object constant(final MethodHandle bsmMethod, Object... args)
        {
            try {
                if (bsmMethod.type().parameterCount() < 2 
                    || bsmMethod.type().parameterType(0) != MethodHandles.Lookup.class) 
                    {
                    throw new BootstrapMethodError();
                }
                
                MethodHandle mh = MethodHandles.identity((Class<?>)args[2]);
                
                return mh.invoke(bsmMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError that is already the cause is returned as is. Otherwise the exception type
         * is mapped to the matching error, with IncompatibleClassChangeError for any other type.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());

            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself, so the stack trace leads back to the reflective failure.
            error.initCause((e.getCause() != null) ? e.getCause() : e);
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class, used by the decodeText methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T
        {
            throw (T)e;
        }
    }

    /**
     * Looks up the static bootstrap method on Strings with the (Lookup, String, MethodType) type,
     * once; the handle, or the failure to find it, is kept in slot 1.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(1);
        
        if (cl == null)
        {
            try {
                final MethodHandle mh = MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType0());
                cl = CallSiteLinkage.keep(1, mh, null);
            } catch(ReflectiveOperationException ex) {
                cl = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch(LinkageError error) {
                cl = CallSiteLinkage.keep(1, null, error);
            }
        }
        
        return (MethodHandle)cl.get();
    }

    /**
     * The call-site type given to the bootstrap method for every decodeText site is decodeType,
     * which takes (int, long) and returns String.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] bsmParms = { MethodHandles.Lookup.class, String.class, MethodType.class };

        return MethodType.methodType(CallSite.class, bsmParms);
    }

    private static MethodType decodeType() {
        Class<?>[] dparms = { int.class, long.class };
        return MethodType.methodType(String.class, dparms);
    }

    /**
     * The first call links a call site through bootstrapHandle0 and stores it, or the LinkageError
     * it raised, in slot 0; later calls reuse that stored result.
     */
    private static String decodeText0(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(0);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(0, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(0, null, error);
            } 
        }
        // invokeExact needs the exact (int, long)String signature, which the int and long
        // parameters and the String cast supply. Throwables from the target are rethrown
        // unwrapped.
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    /**
     * The same pattern as decodeText0, but linked in slot 2. decodeText2 to decodeText9 use slots
     * 3 to 10 in order, so each method has its own call site.
     */
    private static String decodeText1(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(2);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(2, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(2, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText2(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(3);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(3, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(3, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText3(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(4);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(4, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(4, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText4(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(5);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(5, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(5, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText5(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(6);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(6, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(6, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText6(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(7);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(7, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(7, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText7(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(8);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(8, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(8, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText8(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(9);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(9, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(9, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); } }

    private static String decodeText9(int ix, long seed) {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(10);
        if (cl == null) {
            try {
                final CallSite cs = (CallSite)CallSiteLinkage.site(app.linkage.RangeOption.bootstrapHandle0(), MethodHandles.lookup(), "", decodeType());

                cl = CallSiteLinkage.keep(10, cs, null);
            } catch (LinkageError error) {
                cl = CallSiteLinkage.keep(10, null, error);
            } 
        }
        try { return (String)((CallSite)cl.get()).getTarget().invokeExact(ix, seed); } catch (Throwable ex) { throw CallSiteLinkage.pass(ex); }
    }

    /**
     * Looks up the static method of this class with the bootstrapType2 type, under the name given
     * in the call, once; the handle, or the failure to find it, is kept in slot 11.
     */
    private static MethodHandle bootstrapHandle1()
    {
        CallSiteLinkage cl = CallSiteLinkage.cells.get(11);
      
        if (cl == null)
        {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(app.linkage.RangeOption.class, "", bootstrapType2());
  
                cl = CallSiteLinkage.keep(11, mh, null);
            }
            catch (ReflectiveOperationException ex) {
                cl = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError errReal)
            {
                cl = CallSiteLinkage.keep(11, null, errReal);
            }
        }
      
        return (MethodHandle)cl.get();
    }

    /**
     * The type matches invokeBootstrap's parameters: lookup, call site, kind string, site type,
     * and the collected arguments.
     */
    private static MethodType bootstrapType2() {
        Class<?>[] bsmParms = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };

        return MethodType.methodType(Object.class, bsmParms);
    }

}
