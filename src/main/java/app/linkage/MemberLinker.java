/*
 * Resolves classes, fields and methods from packed long keys and links them into call sites,
 * alongside two Invoker fields that read a UUID and a double from a subject. A key selects a slot
 * shared by the static cache and names tables; decodeEntry turns the encoded string in that slot
 * into text once, and resolveClass, resolveField and resolveMethod parse that text and replace the
 * slot with the resolved Class, Field or Method. bootstrap returns a MutableCallSite whose first
 * call runs invokeBootstrap, which reads the key from the trailing long argument, builds a direct
 * handle in createHandle and installs it as the site's target. The siteString and handle helpers
 * link their own members lazily through LinkCell, which memoises either the result or the linkage
 * failure.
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instance fields are built in initializers that run only after the superclass constructor
 * returns; the static tables and resolvers below are shared by every instance.
 */
public class MemberLinker
    extends MemberBinding
{

    /**
     * The text handed to the inherited bindMethod comes from siteString0, which runs a lazily
     * linked call site on the two constants; true and the expected result class UUID go with it.
     */
    private Invoker uuidSite
        = bindMethod( siteString0( 239, 344309555358355L ), true, UUID.class );

    /**
     * Same pattern as uuidSite, but through siteString1's own call site and with double as the
     * expected result class.
     */
    private Invoker doubleSite
        = bindMethod( siteString1( 240, 344309555358355L ), true, double.class );

    public MemberLinker()
    {
        // Field initializers run only after this call returns, so during the superclass
        // constructor uuidSite and doubleSite are still null.
        super( TypeConstants.MEMBER_LINKER );
    }

    private UUID uuidOf( Object subject )
    {
        return (UUID)uuidSite.invoke( subject, new Object[0] );
    }

    public double readDouble( Object subject )
    {
        return doubleSite.invokeDouble( subject, new Object[0] );
    }

    // Static access to the private UUID lookup of the given linker.
    static UUID uuidFor( MemberLinker linker, Object subject )
    {
        return linker.uuidOf( subject );
    }

    // --- Encoded lookup tables ---

    private static final Object[] cache = new Object[ 5 ];

    /**
     * Parallel to cache: cache[i] starts as an encoded String and is replaced by the resolved
     * Class, Field or Method, while names[i] holds the decoded text once decodeEntry has run. Both
     * arrays have five slots, so a key whose index bits exceed 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] names = new String[ 5 ];

    static
    {
        // Static initializers run in textual order, so both arrays exist before initTables fills
        // them, and they are filled before any resolver can run.
        initTables();
    }

    // Decodes the entry selected by the key, caches the decoded text in
    // names and returns the table index.
    private static int decodeEntry( long key )
    {
        // The slot index is every bit from 46 up; the 6-bit selector read below uses bits 42 to
        // 47, so it shares its top two bits with this index.
        int tableIndex    = (int)( key >>> 46 );

        // Text already decoded is reused, so a slot is decoded once and later calls return
        // straight away.
        if ( names[ tableIndex ] != null )
        {
            return tableIndex;
        }

        Object dataField  = cache[ tableIndex ];

        // The slot already holds a resolved Class, Field or Method, so there is nothing to decode.
        if ( ! ( dataField instanceof String ) )
        {
            return tableIndex;
        }

        // The six selector bits, 0 to 63, choose a subtrahend from the switch; 63 is the one value
        // that falls to the default branch.
        int cipherShift   = ( (int)( key >>> 42 ) ) & 0x3F;
        int cipherXorKey  = 0;
        switch ( cipherShift )
        {
            case 0: cipherXorKey = 0x3E; break;
            case 1: cipherXorKey = 0x08; break;
            case 2: cipherXorKey = 0x12; break;
            case 3: cipherXorKey = 0x1A; break;
            case 4: cipherXorKey = 0x31; break;
            case 5: cipherXorKey = 0x14; break;
            case 6: cipherXorKey = 0x3B; break;
            case 7: cipherXorKey = 0x28; break;
            case 8: cipherXorKey = 0x2C; break;
            case 9: cipherXorKey = 0x22; break;
            case 10: cipherXorKey = 0x18; break;
            case 11: cipherXorKey = 0x32; break;
            case 12: cipherXorKey = 0x26; break;
            case 13: cipherXorKey = 0x01; break;
            case 14: cipherXorKey = 0x33; break;
            case 15: cipherXorKey = 0x23; break;
            case 16: cipherXorKey = 0x0A; break;
            case 17: cipherXorKey = 0x2F; break;
            case 18: cipherXorKey = 0x1F; break;
            case 19: cipherXorKey = 0x24; break;
            case 20: cipherXorKey = 0x36; break;
            case 21: cipherXorKey = 0x1B; break;
            case 22: cipherXorKey = 0x04; break;
            case 23: cipherXorKey = 0x06; break;
            case 24: cipherXorKey = 0x3D; break;
            case 25: cipherXorKey = 0x03; break;
            case 26: cipherXorKey = 0x20; break;
            case 27: cipherXorKey = 0x27; break;
            case 28: cipherXorKey = 0x09; break;
            case 29: cipherXorKey = 0x00; break;
            case 30: cipherXorKey = 0x0E; break;
            case 31: cipherXorKey = 0x25; break;
            case 32: cipherXorKey = 0x07; break;
            case 33: cipherXorKey = 0x0D; break;
            case 34: cipherXorKey = 0x11; break;
            case 35: cipherXorKey = 0x3C; break;
            case 36: cipherXorKey = 0x21; break;
            case 37: cipherXorKey = 0x2A; break;
            case 38: cipherXorKey = 0x35; break;
            case 39: cipherXorKey = 0x0B; break;
            case 40: cipherXorKey = 0x2D; break;
            case 41: cipherXorKey = 0x30; break;
            case 42: cipherXorKey = 0x0C; break;
            case 43: cipherXorKey = 0x17; break;
            case 44: cipherXorKey = 0x10; break;
            case 45: cipherXorKey = 0x2E; break;
            case 46: cipherXorKey = 0x29; break;
            case 47: cipherXorKey = 0x0F; break;
            case 48: cipherXorKey = 0x13; break;
            case 49: cipherXorKey = 0x3F; break;
            case 50: cipherXorKey = 0x2B; break;
            case 51: cipherXorKey = 0x02; break;
            case 52: cipherXorKey = 0x1D; break;
            case 53: cipherXorKey = 0x3A; break;
            case 54: cipherXorKey = 0x05; break;
            case 55: cipherXorKey = 0x37; break;
            case 56: cipherXorKey = 0x15; break;
            case 57: cipherXorKey = 0x1E; break;
            case 58: cipherXorKey = 0x16; break;
            case 59: cipherXorKey = 0x1C; break;
            case 60: cipherXorKey = 0x38; break;
            case 61: cipherXorKey = 0x19; break;
            case 62: cipherXorKey = 0x39; break;
            default: cipherXorKey = 0x34; break;
        }

        // Six key values come from the low 42 bits, 7 bits each, most significant first.
        int[] cipherArray = new int[ 6 ];

        for ( int i = 0; i < 6; i++ )
        {
            // Multiplication binds tighter than >>>, so the shift is 7 * (5 - i) bits: 35 for i =
            // 0 down to 0 for i = 5; the shift happens on the long before the int cast, and & 0x7F
            // keeps seven bits.
            int cipherTblEntry = (int)( key >>> 7 * ( 5 - i ) );

            // Subtracting modulo 128 keeps every value in 0..127: a field of 5 with a subtrahend
            // of 16 gives -11, which wraps to 117.
            int v = ( cipherTblEntry & 0x7F ) - cipherXorKey;

            if ( v < 0 )
            {
                v = v + 128;
            }

            cipherArray[ i ] = v;
        }

        char[] dataChars = ( (String)dataField ).toCharArray();

        // The six values are applied in turn and restart every six characters, so the character at
        // index 7 uses the value at index 1.
        for ( int i = 0; i < dataChars.length; i++ )
        {
            int key1 = cipherArray[ i % cipherArray.length ];

            // A zero value ends the loop, leaving that character and every later one unchanged.
            if ( key1 == 0 )
            {
                break;
            }

            dataChars[ i ] = (char)( dataChars[ i ] ^key1 );
        }

        // The cache slot keeps the encoded String; callers detect an unresolved slot by that
        // String and read the decoded text from names.
        names[ tableIndex ] = new String( dataChars );

        return tableIndex;
    }

    private static void initTables()
    {
        cache[ 0 ] = "";
        cache[ 1 ] = Integer.TYPE;
        // Slot 1 holds the primitive int class itself and has preset text, so decodeEntry returns
        // at once and resolveClass returns Integer.TYPE without calling Class.forName, which
        // cannot load primitive types.
        names[ 1 ] = "java/lang/Integer";
        cache[ 2 ] = "";
        cache[ 3 ] = "";
        cache[ 4 ] = "";
    }

    /**
     * Returns the Class for a key's slot, loading it by name with Class.forName on first use and
     * storing the Class in place of the encoded string; a slot already holding a Field or Method
     * fails the final cast with ClassCastException.
     */
    private static Class resolveClass( long key )
    {
        Class r;
        int tableIndex = decodeEntry( key );
        Object dataField = cache[ tableIndex ];

        try
        {
            if ( dataField instanceof String )
            {
                r = Class.forName( names[ tableIndex ] );
                cache[ tableIndex ] = (Object)r;
                return r;
            }

        } catch ( Exception e )
        {
            // Only the exception's text survives; the original exception is not attached as a
            // cause.
            throw new RuntimeException( e.toString() );
        }

        r = (Class) dataField;
        return r;
    }

    // Per-class (declared-only) matches; findField walks the interface tree.
    private static Field findDeclaredField( Class owner, String name,
        Class type )
    {
        // Both the name and the exact field type must match, so a field of the right name but a
        // subtype or supertype is skipped.
        for ( Field dfield : owner.getDeclaredFields() )
        {
            if ( dfield.getName().equals( name ) )
            {
                if ( dfield.getType() == type )
                {
                    return dfield;
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search: the class's own fields first, then each superinterface in getInterfaces
     * order, searched fully before the next one is tried; null when nothing matches.
     */
    private static Field findField( Class owner, String name,
        Class type )
    {
        Field dfield =  findDeclaredField( owner, name, type );

        if ( dfield != null )
        {
            return dfield;
        }

        Class[] ifaces = owner.getInterfaces();

        int n = ifaces == null ? 0 : ifaces.length;

        for ( int i = 0; i < n; i++ )
        {
            dfield = findField( ifaces[ i ], name, type );

            if ( dfield != null )
            {
                return dfield;
            }
        }

        return null;
    }

    // Walks the superclass chain, searching each class and then its
    // interfaces.
    private static Field resolveField( long key )
    {
        int tableIndex = decodeEntry( key );
        Object dataField = cache[ tableIndex ];

        if ( dataField instanceof String )
        {
            StringBuilder data = new StringBuilder( names[ tableIndex ] );

            // divide {<owner>\b<name>\b<type>} -> <owner> <name> <type>
            int pos1 = data.indexOf( "\b" );
            // Owner and type are base-36 class keys resolved through resolveClass, so a field
            // entry depends on two class slots; for example the text a, backspace, x, backspace, b
            // gives owner key 10, name x and type key 11.
            Class owner = resolveClass( Long.parseLong(
                data.substring( 0, pos1 ), 36 ) );
            // pos1 is moved past the first separator before the search, so the name starts just
            // after it.
            int pos2 = data.indexOf( "\b", ++pos1 );
            String name = data.substring( pos1, pos2 );
            Class type = resolveClass( Long.parseLong(
                data.substring( ++pos2 ), 36 ) );

            Class current = owner;
            Field dfield = null;

            // Each pass tries the current class's declared fields, then its interfaces
            // depth-first, then moves to the superclass; the Field found replaces the encoded
            // string in cache.
            for ( ;;)
            {
                dfield = findDeclaredField( current, name, type );

                if ( dfield != null )
                {
                    cache[ tableIndex ] = (Object)dfield;
                    return dfield;
                }

                Class[] ifaces = current.getInterfaces();

                if ( ifaces != null)
                {
                    for (int i = 0; i < ifaces.length; i++)
                    {
                        dfield = findField( ifaces[ i ], name, type );

                        if ( dfield != null )
                        {
                            cache[ tableIndex ] = (Object)dfield;
                            return dfield;
                        }
                    }
                }

                // The walk ends only at a class named java.lang.Object; reaching it with no match
                // raises a RuntimeException naming owner, type and field.
                if ( current.getName().equals( "java.lang.Object" ) )
                {
                    data = new StringBuilder();
                    data.append("NoSuchFieldException in ");
                    data.append(owner.getName())
                        .append(' ').append(type.getName())
                        .append(' ').append(name);
                    throw new RuntimeException(data.toString());
                }

                // getSuperclass returns null for interfaces and primitive types; the walk then
                // goes on from the class resolved by this fixed key instead of stopping.
                if ((current = current.getSuperclass())==null)
                {
                    current = resolveClass( 254812386748302L );
                }
            }
        }

        // The slot was already resolved; a slot holding a Class or Method here fails the cast with
        // ClassCastException.
        return (Field)dataField;
    }

    private static Method findDeclaredMethod( Class owner, String name,
        Class rtype, int nparams, Class param[] )
    {
        // Name, return type and every parameter type must match by identity; the first declared
        // method meeting all of them is returned, in getDeclaredMethods order, which the platform
        // does not specify.
        for ( Method dmethod : owner.getDeclaredMethods() )
        {
            if ( dmethod.getName().equals( name ) )
            {
                if ( dmethod.getReturnType() == rtype )
                {
                    Class[] ptypes = dmethod.getParameterTypes();

                    if ( ptypes.length == nparams )
                    {
                        boolean match = true;

                        for ( int i = 0; i < nparams; i++)
                        {
                            if (ptypes[i] != param[i] )
                            {
                                match = false;
                                break;
                            }
                        }

                        if (match)
                        {
                            return dmethod;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first order as findField: declared methods of the type, then each superinterface
     * in turn; null when nothing matches.
     */
    private static Method findMethod( Class owner, String name,
        Class rtype, int nparams, Class param[] )
    {
        Method dmethod = findDeclaredMethod( owner, name, rtype, nparams,
            param);

        if ( dmethod != null )
        {
            return dmethod;
        }

        Class[] ifaces = owner.getInterfaces();

        int n = ifaces == null ? 0 : ifaces.length;

        for ( int i = 0; i < n; i++)
        {
            dmethod = findMethod( ifaces[i], name, rtype, nparams, param );

            if (dmethod != null)
            {
                return dmethod;
            }
        }

        return null;
    }

    // Searches the declared methods along the superclass chain first, then
    // the interfaces of each class in that chain.
    private static Method resolveMethod( long key )
    {
        int tableIndex = decodeEntry( key );
        Object dataField = cache[ tableIndex ];

        if ( dataField instanceof String )
        {
            // Method text is the owner key, the name, then one base-36 class key per type, each
            // type ended by a separator; the last type is the return type and the ones before it
            // are the parameters.
            StringBuilder data = new StringBuilder( names[ tableIndex ] );

            // divide {<owner>\b<name>\b<type>...} ->
            //        <owner> <name> <type>...
            int pos1 = data.indexOf( "\b" );
            Class owner = resolveClass ( Long.parseLong(
                data.substring( 0, pos1 ), 36) );
            int pos2 = data.indexOf( "\b", ++pos1 );
            String name = data.substring( pos1, pos2 );
            int nparam = -1;
            int scan = pos2;

            // Counts the separators after the name: for owner, name, A, B, R with a separator
            // after each, three follow the name, so nparam becomes 3, param gets two slots and R
            // becomes the return type.
            do
            {
                nparam++;

            } while ( ! ( (scan = data.indexOf( "\b", ++scan ) ) <= -1 ) );

            Class param[] = new Class[nparam - 1];
            Class rtype = null;
            pos1 = ++pos2;

            // the last type read is the return type
            for ( int i = 0; i < nparam; i++)
            {
                // Each type key ends at the next separator, so the text must end with one;
                // otherwise indexOf returns -1 and substring throws.
                pos2 = data.indexOf( "\b", pos1 );
                rtype = resolveClass( Long.parseLong
                    ( data.substring( pos1, pos2 ), 36 ) );

                // Only the first nparam - 1 keys are parameters; the last iteration leaves rtype
                // holding the return type.
                if ( i < param.length )
                {
                    param[ i ] = rtype;
                }

                pos1 = ++pos2;
            }

            Class current = owner;
            Method dmethod = null;

            // First pass checks declared methods only, from owner up the superclass chain to
            // java.lang.Object, so a class method wins over an interface method with the same
            // signature.
            for ( ;;)
            {
                dmethod = findDeclaredMethod( current, name, rtype,
                    nparam - 1, param );

                if ( dmethod != null )
                {
                    cache[ tableIndex ] = (Object)dmethod;
                    return dmethod;
                }

                if ( current.getName().equals( "java.lang.Object" ) )
                {
                    break;
                }

                // With no superclass, as for an interface owner, the chain goes on at the class
                // from the fixed key; continue and falling through behave alike here.
                if ( (current = current.getSuperclass() ) == null )
                {
                    current = resolveClass( 254812386748302L );
                    continue;
                }
            }

            // Second pass restarts at owner and tries each class's interfaces depth-first before
            // moving up to its superclass.
            current = owner;

            for ( ;; )
            {
                // all interfaces of each class in the chain, depth first

                Class[] ifaces = current.getInterfaces();

                if ( ifaces != null )
                {
                    for ( int i = 0; i < ifaces.length; i++ )
                    {
                        dmethod = findMethod( ifaces[ i ], name, rtype,
                            nparam - 1, param );

                        if ( dmethod != null )
                        {
                            cache[ tableIndex ] = (Object) dmethod;
                            return dmethod;
                        }
                    }
                }

                if ( current.getName().equals( "java.lang.Object" ) )
                {
                    StringBuilder data1 = new StringBuilder();

                    data1.append( "NoSuchMethodException in " )
                        .append( owner.getName() )
                        .append( ' ' ).append( rtype.getName() ).append( ' ')
                        .append( name ).append( '(' );

                    // Writes the parameter class names separated by commas and then closes the
                    // list; with no parameters the message ends in ().
                    for ( int i = 0; ; i++ )
                    {
                        if ( i < nparam - 1 )
                        {
                            data1.append( param[ i ].getName() );

                            if ( i + 1 < nparam - 1 )
                            {
                                data1.append( ", " );
                            }
                        } else
                        {
                            data1.append( ')' );
                            break;
                        }
                    }

                    throw new RuntimeException( data1.toString() );
                }

                // Same null-superclass rule as in the first pass, so the walk always reaches the
                // java.lang.Object check.
                if ( ( current = current.getSuperclass() ) == null )
                {
                    current = resolveClass( 254812386748302L );
                }
            }
        }

        return (Method)dataField;
    }

    // --- Bootstrap ---

    private static MethodHandle createHandle( MethodHandles.Lookup caller, MutableCallSite site,
        String name, MethodType type, long key )
    {
        MethodHandle mh     = null;
        // The first character of the call-site name chooses the member kind and access; any
        // character not in the field list is handled as a method.
        char lc             = name.charAt( 0 );
        Method method       = null;
        Field field         = null;

        try
        {
            // Four field kinds: U+00DE instance getter, U+00D3 instance setter, U+00FC static
            // getter and i static setter.
            if ( lc == '\u00d3' || lc == '\u00de' || lc == '\u00fc'
                || lc == 'i' )
            {
                // The reflected Field supplies only its declaring class, name and type; the handle
                // comes from the caller's Lookup, so access is checked against the caller class.
                field = resolveField( key );

                Class declClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if ( lc == '\u00de' )
                {
                    mh = caller.findGetter( declClass, fieldName, fieldType );
                } else
                if ( lc == '\u00d3' )
                {
                    mh = caller.findSetter( declClass, fieldName, fieldType );
                } else
                if ( lc == '\u00fc' )
                {
                    mh = caller.findStaticGetter( declClass, fieldName,
                        fieldType );
                } else
                {
                    mh = caller.findStaticSetter( declClass, fieldName,
                        fieldType );
                }

            } else
            {
                method = resolveMethod( key );

                Class declClass = method.getDeclaringClass();
                String methodName = method.getName();

                // The MethodType is rebuilt from the reflected method, so the Lookup finds exactly
                // the overload resolveMethod chose.
                MethodType methodType = MethodType.methodType(
                    method.getReturnType(),
                    method.getParameterTypes() );

                // U+00A4 gives a virtual handle and D a static one; any other character gives
                // findSpecial with the caller class as special caller, which Lookup permits only
                // when it has private access to that class.
                if ( lc == '\u00a4' )
                {
                    mh = caller.findVirtual( declClass, methodName,
                        methodType );
                } else
                if ( lc == 'D' )
                {
                    mh = caller.findStatic( declClass, methodName,
                        methodType );
                } else
                {
                    mh = caller.findSpecial( declClass, methodName,
                        methodType, caller.lookupClass() );
                }
            }

            // Call sites pass the lookup key as a trailing long argument
            mh = MethodHandles.dropArguments( mh, type.parameterCount() - 1,
                new Class[] { long.class } );

        } catch ( Exception e )
        {
            // Any lookup failure becomes a RuntimeException naming the exception class, the member
            // if one was resolved, and the exception text.
            StringBuilder data = new StringBuilder();

            data.append(e.getClass().getName()).append(" : ");

            data.append(field != null ? field.toString()
                :
                method != null ? method.toString() : " null ");

            data.append(" : ").append(e.toString());
            throw new RuntimeException(data.toString());
        }

        return mh;
    }

    /**
     * Runs on the first call through a site: relinks the site to a direct handle and finishes this
     * call with it, so later calls skip this method.
     */
    private static Object invokeBootstrap( MethodHandles.Lookup caller, MutableCallSite site,
        String name, MethodType type, Object[] args )
    {
        try
        {
            // The key is always the last argument of a call through such a site; anything but a
            // Long there fails the cast.
            long key = (Long)args[ args.length - 1 ];

            MethodHandle target = createHandle( caller, site, name, type, key );

            // MutableCallSite.setTarget requires a target of exactly the site's type, hence
            // explicitCastArguments adapts the handle to it first.
            site.setTarget( MethodHandles.explicitCastArguments( 
                target, type ) );

            // The current call is finished by spreading the collected arguments back into the
            // handle.
            return target.asSpreader( Object[].class, args.length ).invoke( 
                args );
        } catch ( Throwable t )
        {
            // rethrow lets any Throwable, checked or not, leave unchanged and unwrapped.
            throw rethrow( t );
        }
    }

    /**
     * Returns a site whose first target collects the call's arguments and routes them to
     * invokeBootstrap's shape with caller, site, name and type bound in front; invokeBootstrap
     * then replaces that target.
     */
    private static CallSite bootstrap( MethodHandles.Lookup caller, String name,
        MethodType type )
    {
        MutableCallSite site = new MutableCallSite( type );

        try
        {
            int pc = type.parameterCount();

            // asCollector gathers all pc arguments, trailing key included, into one array,
            // matching the Object[] parameter in invokeType.
            MethodHandle invoker = invokeHandle().asCollector(
                Object[].class, pc );

            // insertArguments binds the four leading parameters, leaving only the array collector;
            // explicitCastArguments then matches the site type, return type included.
            MethodHandle target = MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments( invoker, 0, caller, site,
                    name, type ), type );

            site.setTarget( target );

            return site;

        } catch ( Exception e )
        {
            throw new RuntimeException( new StringBuilder()
                .append( "" )
                .append( " : " )
                .append( name )
                .append( " : " )
                .append( type.toString() ).toString(), e );
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so any Throwable is thrown without
     * being declared; the method never returns, and callers write throw rethrow(t) to satisfy the
     * compiler's flow rules.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable t )
        throws T
    {
        throw (T)t;
    }

    /**
     * Uses cell 0 to link its call site once through the Strings bootstrap with an empty name and
     * type (int, long) to String, then calls the site's current target; a LinkageError from
     * linking is memoised, so every later call rethrows it.
     */
    private static String siteString0( int arg0, long arg1 )
    {
        LinkCell __cell = LinkCell.cells.get(0);
        if (__cell == null) {
            try {
                __cell = LinkCell.keep(0,
                        LinkCell.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError __error) {
                __cell = LinkCell.keep(0, null, __error);
            }
        }
        try {
            // invokeExact needs the static types to match stringSiteType exactly, int and long in
            // and a String cast on the result; LinkCell.site has already checked that the target
            // has this type.
            return (String) ((CallSite) __cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable __t) {
            // pass rethrows unchanged, so a failure inside the target reaches the caller
            // unwrapped.
            throw LinkCell.pass(__t);
        }
    }

    /**
     * Cell 1 holds the handle to the static bootstrap in Strings with bootstrapType; a reflective
     * lookup failure becomes a matching LinkageError through LinkCell.failure and is memoised like
     * any other.
     */
    private static MethodHandle bootstrapHandle()
    {
        LinkCell __cell = LinkCell.cells.get(1);
        if (__cell == null) {
            try {
                __cell = LinkCell.keep(1,
                        MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException __error) {
                __cell = LinkCell.keep(1, null, LinkCell.failure(__error));
            } catch (LinkageError __error) {
                __cell = LinkCell.keep(1, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    /**
     * The standard bootstrap shape for call sites: Lookup, name and MethodType in, CallSite out.
     */
    private static java.lang.invoke.MethodType bootstrapType()
    {
        Class<?>[] bt$params = new Class<?>[3];
        bt$params[0] = MethodHandles.Lookup.class;
        bt$params[1] = String.class;
        bt$params[2] = MethodType.class;
        return java.lang.invoke.MethodType.methodType(CallSite.class, bt$params);
    }

    private static java.lang.invoke.MethodType stringSiteType()
    {
        Class<?>[] bt$params = new Class<?>[2];
        bt$params[0] = int.class;
        bt$params[1] = long.class;
        return java.lang.invoke.MethodType.methodType(String.class, bt$params);
    }

    /**
     * Same as siteString0 but with its own cell 2, so the two string call sites are linked and
     * cached separately.
     */
    private static String siteString1( int arg0, long arg1 )
    {
        LinkCell __cell = LinkCell.cells.get(2);
        if (__cell == null) {
            try {
                __cell = LinkCell.keep(2,
                        LinkCell.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError __error) {
                __cell = LinkCell.keep(2, null, __error);
            }
        }
        try {
            return (String) ((CallSite) __cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable __t) {
            throw LinkCell.pass(__t);
        }
    }

    /**
     * Cell 3 memoises the handle that bootstrap collects arguments into; its type, from
     * invokeType, matches invokeBootstrap's parameter list.
     */
    private static MethodHandle invokeHandle()
    {
        LinkCell __cell = LinkCell.cells.get(3);
        if (__cell == null) {
            try {
                __cell = LinkCell.keep(3,
                        MethodHandles.lookup().findStatic(MemberLinker.class, "", invokeType()),
                        null);
            } catch (ReflectiveOperationException __error) {
                __cell = LinkCell.keep(3, null, LinkCell.failure(__error));
            } catch (LinkageError __error) {
                __cell = LinkCell.keep(3, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }

    private static java.lang.invoke.MethodType invokeType()
    {
        Class<?>[] bt$params = new Class<?>[5];
        bt$params[0] = MethodHandles.Lookup.class;
        bt$params[1] = MutableCallSite.class;
        bt$params[2] = String.class;
        bt$params[3] = MethodType.class;
        bt$params[4] = Object[].class;
        return java.lang.invoke.MethodType.methodType(Object.class, bt$params);
    }

    /**
     * Memo for lazily linked call sites and method handles: each cell keeps
     * the first published outcome, and a {@link LinkageError} from linking
     * is memoised and rethrown on every later access.
     */
    private static final class LinkCell {

        /**
         * One slot per lazily linked member: 0 and 2 for the two string call sites, 1 for the
         * bootstrap handle and 3 for the invoker handle.
         */
        static final AtomicReferenceArray<LinkCell> cells =
                new AtomicReferenceArray<LinkCell>(4);

        /** The linked value, or null when linking failed. */
        final Object value;

        /** The memoised linking failure, non-null if linking threw. */
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Installs the outcome for {@code cell}, keeping the first one published. */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so when threads race each one returns
            // the cell published first, even if its own outcome differed.
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /** Returns the memoised value, rethrowing a memoised failure on every call. */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs {@code bootstrap} and checks that it produced a {@link CallSite}
         * whose target type equals the requested {@code MethodType}; any
         * non-error failure is wrapped in a {@link BootstrapMethodError}.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The arguments are lookup, name and type in that order, so args[2] is the
                // requested MethodType compared below.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs {@code bootstrap} for a constant and converts the result to
         * the requested class; a bootstrap not taking a leading
         * {@code Lookup} or any non-error failure gives a
         * {@link BootstrapMethodError}.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the requested class casts it,
                // and unboxes it when that class is primitive.
                value = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return value;
        }

        /**
         * Maps a reflective failure to a {@link LinkageError}: the cause is
         * kept when it is itself a {@code LinkageError}, otherwise an
         * {@link IncompatibleClassChangeError}, {@link IllegalAccessError},
         * {@link NoSuchMethodError} or {@link NoSuchFieldError} is created
         * to match the exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                // The default covers other reflective failures; each later instanceof check
                // replaces it, and since the three exception types are distinct at most one
                // applies.
                LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the exception's own cause when it has one, otherwise
                // the exception itself.
                failure.initCause(e.getCause() == null ? e : e.getCause());
                return failure;
            }
        }

        /** Rethrows any throwable unchecked. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked rethrow as the outer class's rethrow, so callers write throw
            // LinkCell.pass(t) and checked throwables pass undeclared.
            throw (T) t;
        }
    }
}
