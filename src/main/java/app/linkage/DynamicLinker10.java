/*
 * Resolves fields and methods of other classes at run time from compact long table rows, and binds
 * three instance fields of a target class through the `MemberBinding` superclass. A row's top bits
 * pick a slot in two parallel static tables: `targetCache` holds either undecoded text or the
 * resolved `Class`, `Field` or `Method`, and `nameCache10` holds the decoded text.
 * `decodeStringEntry` fills `nameCache10` on first use, and `loadClass`, `resolveField90` and
 * `resolveMethod90` then replace the `targetCache` slot with the resolved object.
 * `bootstrapCallSite` gives a `MutableCallSite` whose first call goes through `bootstrapInvoke37`,
 * which builds a direct handle via `createHandle43` and relinks the site. The nested `Linkage`
 * cells lazily cache the bootstrap handles and the string call sites the constructor uses for its
 * field names.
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
 * Instances only read three bound fields; all lookup and linking state is static and shared by
 * every instance.
 */
public class DynamicLinker10
    extends MemberBinding
{

	/**
	 * Bound as an object field or an int field depending on the game version, so only one of
	 * `readVersionInt` and `readVersionObject` matches the bound type.
	 */
	private final MemberAccessor versionAccessor;
	/**
	 * Slot per table index: a `String` means the entry is not yet resolved, otherwise it holds the
	 * cached `Class`, `Field` or `Method`.
	 */
	private static final Object targetCache[];
	/**
	 * Decoded text per table index, null until `decodeStringEntry` has run for that index; a
	 * non-null entry short-circuits later decodes.
	 */
	private static final String nameCache10[];
	/**
	 * Both tables have five slots, so every row passed to `decodeStringEntry` must give an index
	 * below five or the array access fails.
	 */
	static
	{
		targetCache = new Object[5];
		nameCache10 = new String[5];
		// Must run after both arrays exist, since it writes into them.
		initTables();
	}
	

    private final MemberAccessor intAccessor;

    /**
     * The three field names come from the string call sites rather than literals; the superclass
     * must be constructed first because `bindField` is called on this instance.
     */
    public DynamicLinker10() {
        super( TypeConstants.TARGET_CLASS );
        intAccessor = bindField(DynamicLinker10.decodeNameSite0(738, 290590103636080L), true, int.class);
        // `objectAccessor` is declared below the constructor, which Java allows for a final field
        // as long as it is assigned exactly once here.
        objectAccessor = bindField(DynamicLinker10.decodeNameSite1(739, 290590103636080L), true, TypeConstants.OBJECT_FIELD_TYPE);
        // From major version 23 onward the versioned field is bound with its object type, and
        // before that as an int.
        if( GameVersion.getMajorVersion() >= 23 ) {
            versionAccessor = bindField(DynamicLinker10.decodeNameSite2(740, 290590103636080L), true, TypeConstants.VERSIONED_FIELD_TYPE);
        } else {
            versionAccessor = bindField(DynamicLinker10.decodeNameSite3(741, 290590103636080L), true, int.class);
        }
    }
    private final MemberAccessor objectAccessor;

    private int readInt( Object unwrap ) {
        return intAccessor.getInt(unwrap);
    }

    private int readVersionInt( Object unwrap ) {
        return versionAccessor.getInt(unwrap);
    }

    private Object readVersionObject( Object unwrap ) {
        return versionAccessor.getObject(unwrap);
    }

    private Object readObject( Object unwrap ) {
        return objectAccessor.getObject(unwrap);
    }

    /**
     * Static forwarders so code holding a linker instance can use the private readers through a
     * plain static call.
     */
    static int readIntOf( DynamicLinker10 linker, Object unwrap ) {
        return linker.readInt(unwrap);
    }

    static Object readVersionObjectOf( DynamicLinker10 linker, Object unwrap ) {
        return linker.readVersionObject(unwrap);
    }

    static int readVersionIntOf( DynamicLinker10 linker, Object unwrap ) {
        return linker.readVersionInt(unwrap);
    }

    static Object readObjectOf( DynamicLinker10 linker, Object unwrap ) {
        return linker.readObject(unwrap);
    }

    /**
     * Returns the `Field` named by a table row, resolving and caching it on the first call. The
     * decoded descriptor holds three parts separated by char 8: a base-36 row for the receiver
     * class, the field name, and a base-36 row for the field type. For example "a", "foo", "b"
     * gives receiver row 10, name foo and type row 11. Search order per class: declared fields,
     * then superinterfaces recursively, then the superclass, stopping with a `RuntimeException`
     * once `java.lang.Object` has been searched without a match.
     */
    private static Field resolveField90(long tableRow)
    {
        int idx;
        Object result;
        label0:
        {
            idx = decodeStringEntry(tableRow);
            result = targetCache[idx];
            // Anything other than a `String` in the slot is an already resolved `Field`, so
            // control skips to the cast at the end.
            if(!(result instanceof String))
                break label0;
            String descRef = nameCache10[idx];
            int pos = descRef.indexOf(8);
            String recActor = descRef.substring(0, pos);
            Class recieverClass = loadClass(Long.parseLong(recActor, 36));
            int startPos = pos + 1;
            pos = descRef.indexOf(8, startPos);
            String name = descRef.substring(startPos, pos);
            startPos = pos + 1;
            int end = startPos;
            // The type part runs to the end of the descriptor with no trailing separator, unlike
            // method descriptors.
            Class f_type = loadClass(Long.parseLong(descRef.substring(end), 36));
            Class clazz = recieverClass;
            do
            {
                Field field = findDeclaredField51(clazz, name, f_type);
                if(field != null)
                {
                    // Caching the `Field` replaces the `String`, so later calls take the fast path
                    // at the end.
                    targetCache[idx] = field;
                    return field;
                }
                Class ifaces[] = clazz.getInterfaces();
                if(ifaces != null)
                {
                    for(int c = 0; c < ifaces.length; c++)
                    {
                        field = findFieldInHierarchy(ifaces[c], name, f_type);
                        if(field != null)
                        {
                            targetCache[idx] = field;
                            return field;
                        }
                    }

                }
                if(clazz.getName().equals("java.lang.Object"))
                {
                    StringBuffer buff = new StringBuffer();
                    buff.append("NoSuchFieldException in ").append(recieverClass.getName()).append(' ').append(f_type.getName()).append(' ').append(name);
                    throw new RuntimeException(buff.toString());
                }
                clazz = clazz.getSuperclass();
                // Interfaces have a null superclass; the walk then continues from the class loaded
                // from a fixed row instead of ending with a null pointer.
                if(clazz == null)
                    clazz = loadClass(216011786505353L);
            } while(true);
        }
        return (Field)result;
    }

    /**
     * Returns the `Method` named by a table row, resolving and caching it on first use. Its
     * descriptor is receiver row, name, then one base-36 class row per parameter and a final row
     * for the return type, each type entry followed by a char-8 separator. A match needs the exact
     * name, return type and parameter types. The superclass chain is searched for declared methods
     * first; only if that fails does a second walk over the same chain search superinterfaces. If
     * both fail, a `RuntimeException` lists the full signature.
     */
    private static Method resolveMethod90(long tableRow)
    {
        int idx;
        Object result;
        String descRef;
        label0:
        {
            idx = decodeStringEntry(tableRow);
            result = targetCache[idx];
            if(!(result instanceof String))
                break label0;
            descRef = nameCache10[idx];
            int pos = descRef.indexOf(8);
            String recActor = descRef.substring(0, pos);
            Class receiverClass = loadClass(Long.parseLong(recActor, 36));
            int endPos = pos + 1;
            pos = descRef.indexOf(8, endPos);
            String name = descRef.substring(endPos, pos);
            // count the type entries after the name; the last one is the return type
            int count = -1;
            int startPos = pos;
            do
            {
                count++;
                startPos++;
            } while((startPos = descRef.indexOf(8, startPos)) > -1);
            Class paramTypes[] = new Class[count - 1];
            endPos = pos + 1;
            Class returnType = null;
            int idy = 0;
            // Each pass loads one type into `returnType`; all but the last are also stored as
            // parameters, so after the loop `returnType` holds the final entry.
            do
            {
                if(idy >= count)
                    break;
                pos = descRef.indexOf(8, endPos);
                String paramType = descRef.substring(endPos, pos);
                returnType = loadClass(Long.parseLong(paramType, 36));
                if(idy < paramTypes.length)
                    paramTypes[idy] = returnType;
                endPos = pos + 1;
                idy++;
            } while(true);
            Class clazz = receiverClass;
            Method method;
            do
            {
                method = findDeclaredMethod51(clazz, name, returnType, paramTypes.length, paramTypes);
                if(method != null)
                {
                    targetCache[idx] = method;
                    return method;
                }
                // The first walk only checks declared methods of classes, so reaching `Object`
                // moves on to the interface search instead of failing.
                if(clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                if(clazz == null)
                {
                    clazz = loadClass(216011786505353L);
                    continue;
                }
            } while(true);
            // The interface search restarts at the receiver so interfaces of every class in the
            // chain are visited.
            clazz = receiverClass;
            do
            {
                Class ifaces[] = clazz.getInterfaces();
                if(ifaces != null)
                {
                    for(int c = 0; c < ifaces.length; c++)
                    {
                        method = findMethodInHierarchy(ifaces[c], name, returnType, paramTypes.length, paramTypes);
                        if(method != null)
                        {
                            targetCache[idx] = method;
                            return method;
                        }
                    }

                }
                if(clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                if(clazz == null)
                {
                    clazz = loadClass(216011786505353L);
                }
            } while(true);
            StringBuffer buff = new StringBuffer();
            buff.append("NoSuchMethodException in ").append(receiverClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for(int c = 0; c < paramTypes.length; c++)
            {
                buff.append(paramTypes[c].getName());
                if(c + 1 < paramTypes.length)
                    buff.append(", ");
            }

            buff.append(')');
            throw new RuntimeException(buff.toString());
        }
        return (Method)result;
    }
    /**
     * Builds a direct handle for the member named by the row, with the first character of
     * `nameAndType` choosing the access kind. The default branch resolves a method: 'Z' gives a
     * virtual handle, char 238 a static one, and any other key a special handle with the lookup
     * class as caller. Chars 202, 194, 'm' and 200 resolve a field and give an instance getter,
     * instance setter, static getter or static setter respectively. Any failure is rethrown as a
     * `RuntimeException` naming the member when one was resolved.
     */
    private static MethodHandle createHandle43(MethodHandles.Lookup lookup, MutableCallSite callSite, String nameAndType, MethodType type, long tableRow)
    {
        // the first character selects the kind of member the handle refers to
        char key = nameAndType.charAt(0);
        Field field = null;
        Method method = null;
        try
        {
            MethodHandle methodHandle = null;
            switch(key)
            {
            default:
            {
                method = resolveMethod90(tableRow);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(key == 'Z')
                    methodHandle = lookup.findVirtual(declaringClass, name, methodType);
                else
                    if(key == 238)
                        methodHandle = lookup.findStatic(declaringClass, name, methodType);
                    else
                        methodHandle = lookup.findSpecial(declaringClass, name, methodType, lookup.lookupClass());
                break;
            }

            case 202:
            case 194:
            case 109: // 'm'
            case 200:
            {
                field = resolveField90(tableRow);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if(key == 202)
                    methodHandle = lookup.findGetter(declaringClass, name, fieldType);
                else
                    if(key == 194)
                        methodHandle = lookup.findSetter(declaringClass, name, fieldType);
                    else
                        if(key == 'm')
                            methodHandle = lookup.findStaticGetter(declaringClass, name, fieldType);
                        else
                            methodHandle = lookup.findStaticSetter(declaringClass, name, fieldType);
                break;
            }
            }
            // The call site's last parameter is the long table row, which the member never sees;
            // for a site typed (Object,long)int, a getter typed (Object)int becomes
            // (Object,long)int here.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
        }
        catch(Exception e)
        {
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(stringbuilder.toString());
        }
    }
    /**
     * The first invocation of a site lands here with all its arguments boxed into `args`, whose
     * last element is the table row.
     */
    private static Object bootstrapInvoke37(MethodHandles.Lookup lookup, MutableCallSite callSite, String nameAndType, MethodType type, Object args[])
    {
        try {
            MethodHandle inv = createHandle43(lookup, callSite, nameAndType, type, (Long)args[args.length-1]);
            // Relinking first means every later call at this site goes straight to the member;
            // `explicitCastArguments` adapts the handle to the site's exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(inv, type));

            // Spreading the same array over the new handle completes this first call with the
            // arguments the caller passed.
            return inv.asSpreader(Object[].class, args.length).invoke(args);
        } catch( Throwable ex ) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Returns a `MutableCallSite` of the requested type whose initial target forwards to the
     * cached invoke-bootstrap handle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String nameAndType, MethodType type)
    {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // the first call resolves the real target and relinks the site
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                .asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, nameAndType, type), type));
            return callSite;
        } catch( Exception e ) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(nameAndType).append(" : ")
                .append(type.toString()).toString(), e);
        }
    }

    /**
     * Throws any `Throwable` without wrapping or declaring it; the `RuntimeException` return type
     * only lets callers write `throw`.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause) throws T {
        throw (T)cause;
    }

    /**
     * Returns the `Class` for a row: a `String` slot is loaded with `Class.forName` on the decoded
     * name and then cached, and any other slot is cast and returned directly. Slot 1 is preset to
     * a `Class`, so it never reaches `forName`.
     */
    private static Class loadClass(long tableRow)
    {
        Class result = null;
        int idx = decodeStringEntry(tableRow);
        Object obj = targetCache[idx];
        try
        {
            if(obj instanceof String)
            {
                result = Class.forName(nameCache10[idx]);
                targetCache[idx] = result;
                return result;
            }
        }
        catch(Exception e)
        {
            // Only the exception text is kept; the original cause is not chained.
            throw new RuntimeException(e.toString());
        }
        result = (Class)obj;
        return result;
    }

    /**
     * Linear scan of declared fields only; the type must be the identical `Class` object, so a
     * supertype or subtype does not match. Returns null when nothing matches.
     */
    private static Field findDeclaredField51(Class clazz, String name, Class f_type)
    {
        Field result = null;
        Field fields[] = clazz.getDeclaredFields();
        int loop = 0;
        do
        {
            if(loop >= fields.length)
                break;
            Field field = fields[loop];
            if(field.getName().equals(name) && field.getType() == f_type)
            {
                result = field;
                break;
            }
            loop++;
        } while(true);
        return result;
    }

    /**
     * Depth-first through superinterfaces, returning the first match; superclasses are not visited
     * here.
     */
    private static Field findFieldInHierarchy(Class clazz, String name, Class f_type)
    {
        Field field = findDeclaredField51(clazz, name, f_type);
        if(field != null)
            return field;
        Class ifaces[] = clazz.getInterfaces();
        if(ifaces != null)
        {
            for(int c = 0; c < ifaces.length; c++)
            {
                Field inherited = findFieldInHierarchy(ifaces[c], name, f_type);
                if(inherited != null)
                    return inherited;
            }
        }
        return null;
    }

    /**
     * A candidate must match name and identical return type, then have exactly `paramCount`
     * parameters. The empty-body for loop stops at the first mismatch, so `i` equals `paramCount`
     * only when every parameter type is identical.
     */
    private static Method findDeclaredMethod51(Class clazz, String name, Class returnType, int paramCount, Class paramTypes[])
    {
        Method result = null;
        Method methods[] = clazz.getDeclaredMethods();
        int loop = 0;
        do
        {
            if(loop >= methods.length)
                break;
            Method method = methods[loop];
            if(method.getName().equals(name) && method.getReturnType() == returnType)
            {
                Class cl[] = method.getParameterTypes();
                if(cl.length == paramCount)
                {
                    int i;
                    for(i = 0; i < paramCount && cl[i] == paramTypes[i]; i++);
                    if(i == paramCount)
                    {
                        result = method;
                        break;
                    }
                }
            }
            loop++;
        } while(true);
        return result;
    }

    /**
     * Same depth-first interface walk as `findFieldInHierarchy`, but for methods.
     */
    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int paramCount, Class paramTypes[])
    {
        Method method = findDeclaredMethod51(clazz, name, returnType, paramCount, paramTypes);
        if(method != null)
            return method;
        Class ifaces[] = clazz.getInterfaces();
        if(ifaces != null)
        {
            for(int c = 0; c < ifaces.length; c++)
            {
                Method inherited = findMethodInHierarchy(ifaces[c], name, returnType, paramCount, paramTypes);
                if(inherited != null)
                    return inherited;
            }
        }
        return null;
    }

    /**
     * Slot 1 gets both a resolved `Class` and a name, so it never needs decoding or loading; the
     * other slots begin as `String` entries.
     */
    private static void initTables()
    {
        targetCache[1] = int.class;
        nameCache10[1] = "java/lang/Integer";
        targetCache[0] = "";
        targetCache[2] = "";
        targetCache[3] = "";
        targetCache[4] = "";

    }

    // Lazily XOR-decodes the table entry selected by the high bits of tableRow.
    private static int decodeStringEntry(long tableRow)
    {
        // The top 18 bits give the slot, so any row whose value is 5 or more here fails on the
        // arrays.
        int idx = (int)(tableRow >>> 46);
        if(nameCache10[idx] != null)
            return idx;
        Object obj = targetCache[idx];
        if(!(obj instanceof String))
            return idx;
        int decodeKey = 0;
        long encoded = tableRow;
        // Bits 42 to 47 pick a subtraction key from the fixed table below; they overlap the two
        // lowest index bits.
        encoded = encoded >>> 42 & 63L;
        switch((int)encoded)
        {
        case 0: // '\0'
            decodeKey = 49;
            break;

        case 1: // '\001'
            decodeKey = 5;
            break;

        case 2: // '\002'
            decodeKey = 48;
            break;

        case 3: // '\003'
            decodeKey = 56;
            break;

        case 4: // '\004'
            decodeKey = 52;
            break;

        case 5: // '\005'
            decodeKey = 53;
            break;

        case 6: // '\006'
            decodeKey = 35;
            break;

        case 7: // '\007'
            decodeKey = 51;
            break;

        case 8: // '\b'
            decodeKey = 55;
            break;

        case 9: // '\t'
            decodeKey = 58;
            break;

        case 10: // '\n'
            decodeKey = 2;
            break;

        case 11: // '\013'
            decodeKey = 60;
            break;

        case 12: // '\f'
            decodeKey = 46;
            break;

        case 13: // '\r'
            decodeKey = 26;
            break;

        case 14: // '\016'
            decodeKey = 30;
            break;

        case 15: // '\017'
            decodeKey = 34;
            break;

        case 16: // '\020'
            decodeKey = 16;
            break;

        case 17: // '\021'
            decodeKey = 50;
            break;

        case 18: // '\022'
            decodeKey = 62;
            break;

        case 19: // '\023'
            decodeKey = 44;
            break;

        case 20: // '\024'
            decodeKey = 43;
            break;

        case 21: // '\025'
            decodeKey = 25;
            break;

        case 22: // '\026'
            decodeKey = 4;
            break;

        case 23: // '\027'
            decodeKey = 39;
            break;

        case 24: // '\030'
            decodeKey = 3;
            break;

        case 25: // '\031'
            decodeKey = 11;
            break;

        case 26: // '\032'
            decodeKey = 57;
            break;

        case 27: // '\033'
            decodeKey = 37;
            break;

        case 28: // '\034'
            decodeKey = 54;
            break;

        case 29: // '\035'
            decodeKey = 61;
            break;

        case 30: // '\036'
            decodeKey = 1;
            break;

        case 31: // '\037'
            decodeKey = 13;
            break;

        case 32: // ' '
            decodeKey = 8;
            break;

        case 33: // '!'
            decodeKey = 40;
            break;

        case 34: // '"'
            decodeKey = 28;
            break;

        case 35: // '#'
            decodeKey = 21;
            break;

        case 36: // '$'
            decodeKey = 33;
            break;

        case 37: // '%'
            decodeKey = 9;
            break;

        case 38: // '&'
            decodeKey = 41;
            break;

        case 39: // '\''
            decodeKey = 17;
            break;

        case 40: // '('
            decodeKey = 27;
            break;

        case 41: // ')'
            decodeKey = 20;
            break;

        case 42: // '*'
            decodeKey = 10;
            break;

        case 43: // '+'
            decodeKey = 0;
            break;

        case 44: // ','
            decodeKey = 36;
            break;

        case 45: // '-'
            decodeKey = 14;
            break;

        case 46: // '.'
            decodeKey = 63;
            break;

        case 47: // '/'
            decodeKey = 47;
            break;

        case 48: // '0'
            decodeKey = 42;
            break;

        case 49: // '1'
            decodeKey = 31;
            break;

        case 50: // '2'
            decodeKey = 22;
            break;

        case 51: // '3'
            decodeKey = 7;
            break;

        case 52: // '4'
            decodeKey = 29;
            break;

        case 53: // '5'
            decodeKey = 15;
            break;

        case 54: // '6'
            decodeKey = 59;
            break;

        case 55: // '7'
            decodeKey = 45;
            break;

        case 56: // '8'
            decodeKey = 23;
            break;

        case 57: // '9'
            decodeKey = 32;
            break;

        case 58: // ':'
            decodeKey = 6;
            break;

        case 59: // ';'
            decodeKey = 38;
            break;

        case 60: // '<'
            decodeKey = 24;
            break;

        case 61: // '='
            decodeKey = 12;
            break;

        case 62: // '>'
            decodeKey = 18;
            break;

        default:
            decodeKey = 19;
            break;
        }
        long innerEncoded = tableRow;
        int keyLength = 6;
        int keys[] = new int[6];
        for(int c = 0; c < keyLength; c++)
        {
            // The low 42 bits give six 7-bit groups, taken from the highest group first. The key
            // is subtracted with wrap into 0..127: for example a group of 10 with key 49 gives
            // -39, then 89.
            int tmp = (int)(innerEncoded >>> (5 - c) * 7 & 127L) - decodeKey;
            if(tmp < 0)
                tmp += 128;
            keys[c] = tmp;
        }

        char charArray[] = ((String)obj).toCharArray();
        for(int loop = 0; loop < charArray.length; loop++)
        {
            int idx2 = loop % keys.length;
            int key = keys[idx2];
            // A zero key ends the loop, leaving this character and all later ones unchanged.
            if(key == 0)
                break;
            charArray[loop] ^= key;
        }

        obj = new String(charArray);
        // Only `nameCache10` is updated; `targetCache` keeps the `String`, which is how the
        // resolvers know the slot still needs resolving.
        nameCache10[idx] = ((String) (obj));
        return idx;
    }

    /**
     * Uses cell 3 to hold its call site, created once through `bootstrapHandle` with type
     * (int,long)String; a `LinkageError` raised while creating it is stored too, so every later
     * call rethrows the same error.
     */
    private static String decodeNameSite2(int site, long tableRow) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            // `invokeExact` needs the exact (int,long)String shape; the `String` cast and the
            // argument types supply it, and any other shape throws `WrongMethodTypeException`.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, tableRow);
        }
        catch(Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Same as `decodeNameSite2` but stores its site in cell 4.
     */
    private static String decodeNameSite3(int site, long tableRow) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, tableRow);
        }
        catch(Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Holds either a value or a `LinkageError` for a lazily created item. The six cells are used
     * as follows: 0 for `decodeNameSite0`, 1 for the bootstrap handle, 2 to 4 for
     * `decodeNameSite1` to `decodeNameSite3`, and 5 for the invoke-bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) { value = v; error = e; }

        static Linkage keep(int index, Object v, LinkageError e) {
            // `compareAndSet` lets the first writer win; a thread that loses the race returns the
            // stored winner, so all callers share one result.
            cells.compareAndSet(index, null, new Linkage(v, e));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * `b` holds lookup, name and type in that order; the returned site must be a `CallSite`
         * whose target type equals `b[2]`. `Error`s pass through unchanged, and other throwables
         * are wrapped in `BootstrapMethodError`.
         */
        static Object createSite(MethodHandle bootstrap, Object... b) {
            try {
                final Object site_obj = bootstrap.invokeWithArguments(b);
                if (!(site_obj instanceof CallSite))
                    throw new ClassCastException();
                else if (!((CallSite) site_obj).getTarget().type().equals(b[2]))
                    throw new WrongMethodTypeException();
                return site_obj;
            } catch (Error e) { 
                throw e; 
            } catch (Throwable t) { 
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unused")
        static Object createConstant(MethodHandle bootstrap, Object... b) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)b[2]).invoke(bootstrap.invokeWithArguments(b));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * A cause that is already a `LinkageError` is returned as is. Otherwise the default is
         * `IncompatibleClassChangeError`, replaced by the matching error for access,
         * missing-method or missing-field exceptions.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                l = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                l = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                l = new NoSuchFieldError(e.getMessage());
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Caches in cell 1 a handle to the static `Strings.bootstrap` method of the standard
     * (Lookup,String,MethodType)CallSite shape; a lookup failure is stored as a `LinkageError` and
     * rethrown by `get`.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Strings.class,"bootstrap",bootstrapType());
                linkage = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(1, null, Linkage.toLinkageError(x));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType()
    {
        Class[] args = {MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(CallSite.class,args);
    }

    private static MethodType decodeType()
    {
        Class[] args = {int.class,long.class};
        return MethodType.methodType(String.class,args);
    }

    /**
     * Same as `decodeNameSite2` but stores its site in cell 2.
     */
    private static String decodeNameSite1(int site, long tableRow) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, tableRow);
        }
        catch(Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Same as `decodeNameSite2` but stores its site in cell 0.
     */
    private static String decodeNameSite0(int site, long tableRow) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(site, tableRow);
        }
        catch(Throwable t) {
            throw Linkage.rethrow(t);
        }
    }

    /**
     * Caches in cell 5 a static handle of `invokeBootstrapType` found on this class, which
     * `bootstrapCallSite` uses as each new site's first target.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(DynamicLinker10.class,"",invokeBootstrapType());
                linkage = Linkage.keep(5, handle, null);
            } catch (ReflectiveOperationException x) {
                linkage = Linkage.keep(5, null, Linkage.toLinkageError(x));
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeBootstrapType() {
        Class[] args = {MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
        return MethodType.methodType(Object.class,args);
    }

}
