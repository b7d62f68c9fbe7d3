/*
 * Binds an instance invoker to a method whose name comes from a lazily linked call site, and holds
 * the static machinery that turns packed long keys into classes, fields and methods and links them
 * into mutable call sites. A key's top bits pick a slot in two parallel tables: resolved holds
 * either a String still to be decoded or the resolved Class, Field or Method, and names caches the
 * decoded text. bootstrap creates a call site whose initial target routes every argument through
 * the adapter from invokeAdapter. linkInvoke resolves the member named by a call's trailing long,
 * retargets the site at it and makes the call. Linkage keeps the one-time handles and any failure
 * in shared cells.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class DynamicLinker extends MemberBinding{
	public DynamicLinker(){
		// The superclass receives Items.as before any field initializer of this class runs, so
		// lookupHandle is bound afterwards.
		super(Items.as);
	}
	
	/**
	 * Built once per instance; decodeViaSite supplies the method name, and the other arguments ask
	 * for a void method taking one int.
	 */
	final Invoker lookupHandle = bindMethod(decodeViaSite(73, 311566901464189L), false, void.class, java.lang.Integer.TYPE);
	    
	public Object invoke(int value) {
		// The int is boxed into a one-element array because the invoker takes its arguments as
		// Object[].
		return lookupHandle.invoke(new Object[]{value});
	}
	
	public static void setLabel(String label){
		DynamicLinker.label=label;
	}
	    
	public static String getLabel(){
		return DynamicLinker.label;
	}
	    
	/**
	 * Declared before the static block, so it is already null when the block checks it and
	 * replaces it with "".
	 */
	static private String label = null;

	/**
	 * Parallel to names by slot: an entry starts as a String or Class and is replaced with the
	 * resolved reflective object after its first successful lookup.
	 */
	private static final Object[] resolved = new Object[5];
    private static final String[] names = new String[5];  

	static { 
		// Must run before any resolve call, since resolveSlot reads resolved to decide whether a
		// slot needs decoding.
		initTable();
		if(getLabel()==null) setLabel("");
	}

	// Decodes the name stored for a slot on first use and caches it in names.
	private static int resolveSlot(long enc){
	    // The slot is the key's top 18 bits; a non-null names entry means the slot was already
	    // decoded or preset, so the rest is skipped.
	    int slot = (int)(enc>>>46);
	    if(names[slot]!=null) return slot;
        Object resolvedValue = resolved[slot];
        
		if (resolvedValue instanceof String) {
			int v=0;
			// Six bits starting at bit 42 choose an offset v that is subtracted from each key byte
			// below.
			switch((int)(enc>>>42&0x3fL)){
			case 0: v=41; break;
			case 1: v=17; break;
			case 2: v=28; break;
			case 3: v=3; break;
			case 4: v=7; break;
			case 5: v=56; break;
			case 6: v=2; break;
			case 7: v=51; break;
			case 8: v=33; break;
			case 9: v=44; break;
			case 10: v=27; break;
			case 11: v=63; break;
			case 12: v=11; break;
			case 13: v=1; break;
			case 14: v=60; break;
			case 15: v=55; break;
			case 16: v=12; break;
			case 17: v=24; break;
			case 18: v=61; break;
			case 19: v=13; break;
			case 20: v=16; break;
			case 21: v=10; break;
			case 22: v=35; break;
			case 23: v=5; break;
			case 24: v=34; break;
			case 25: v=25; break;
			case 26: v=23; break;
			case 27: v=20; break;
			case 28: v=37; break;
			case 29: v=26; break;
			case 30: v=21; break;
			case 31: v=31; break;
			case 32: v=9; break;
			case 33: v=22; break;
			case 34: v=18; break;
			case 35: v=48; break;
			case 36: v=19; break;
			case 37: v=50; break;
			case 38: v=14; break;
			case 39: v=59; break;
			case 40: v=58; break;
			case 41: v=53; break;
			case 42: v=49; break;
			case 43: v=54; break;
			case 44: v=29; break;
			case 45: v=32; break;
			case 46: v=4; break;
			case 47: v=42; break;
			case 48: v=47; break;
			case 49: v=38; break;
			case 50: v=30; break;
			case 51: v=43; break;
			case 52: v=39; break;
			case 53: v=8; break;
			case 54: v=57; break;
			case 55: v=0; break;
			case 56: v=15; break;
			case 57: v=40; break;
			case 58: v=6; break;
			case 59: v=46; break;
			case 60: v=62; break;
			case 61: v=52; break;
			case 62: v=45; break;
			default: v=36;
			}
			
			int n = 6;
			int[] keys = new int[n];
			for(int i=0;i<n;i++){
				// Splits the low 42 bits into six 7-bit groups, most significant first, and
				// subtracts v modulo 128; for example a group of 5 with v=41 gives 5-41=-36, then
				// -36+128=92.
				int k = (int)(enc>>>(7*(5-i))&0x7fL)-v;
				if(k<0) k+=128;
				keys[i] = k;
			}
			
			char[] chars = ((String)resolvedValue).toCharArray();
			for(int i=0;i<chars.length;i++){
				int k=keys[i%keys.length];
				// A zero key ends decoding early, leaving the remaining characters as stored.
				if(k==0x00) break;
				// Keys repeat cyclically, so character 6 uses keys[0] again.
				chars[i]=(char)(chars[i]^k);
			}
			names[slot] = new String(chars);
		}
	    return slot;
	}

    private static void initTable(){
        {
			resolved[0] = "";
        }
        {
			resolved[1] = java.lang.Integer.TYPE;
			// With names already set, resolveSlot returns at once for this slot and resolveClass
			// hands back the stored Class without calling Class.forName.
			names[1] = "java/lang/Integer";
        }
        {
			resolved[2] = "";
        }
        {
			resolved[3] = "";
        }
        {
			resolved[4] = "";
        }
	}

	private static java.lang.Class resolveClass(long enc){
	    int slot = resolveSlot(enc);
	    Class output = null;
	    Object resolvedValue = resolved[slot];
			try{
	        if (resolvedValue instanceof String) {
				output = Class.forName(names[slot]);
                // Caching the Class means later calls for this slot skip Class.forName.
                resolved[slot] = output;
                return output;
			}
			}catch(Exception e){
				// Any load failure, including a missing class, surfaces as an unchecked exception
				// carrying only the original's text.
				throw new RuntimeException(e.toString());
			}
			output = (Class)resolvedValue;
	        return output;
	}

	private static Field findDeclaredField(Class clz, String N, Class T) {
		Field[] arr = clz.getDeclaredFields();
		for (Field f : arr) {
			// Both name and exact type must match; a field of the same name but a different type
			// is skipped.
			if (f.getName().equals(N) && f.getType() == T)
				return f;
		}
		return null;
	}
	/**
	 * Depth-first over superinterfaces, returning the first match; superclasses are not searched
	 * here.
	 */
	private static Field searchField(Class clz, String N, Class T) {
		Field f = findDeclaredField(clz, N, T);
		if (f != null)
			return f;
		Class[] ic = clz.getInterfaces();
		if (ic != null) {
			for (int i = 0; i < ic.length; ++i) {
				f = searchField(ic[i], N, T);
				if (f != null)
					return f;
			}
		}
		return null;
	}
	
	private static java.lang.reflect.Field resolveField(long enc){
		int slot = resolveSlot(enc);
		Object resolvedValue = resolved[slot];
		if (resolvedValue instanceof String) {

			// The decoded text has the form classKey, backspace, field name, backspace, typeKey,
			// with both keys written in base 36.
			String ds = names[slot];
			int b1 = ds.indexOf('\b');
			Class clz = resolveClass(Long.parseLong(ds.substring(0, b1),36));
			Class t = clz;
			int b2 = ds.indexOf('\b', b1+1);
			String memberName = ds.substring(b1+1, b2);
			Class resultClass = resolveClass(Long.parseLong(ds.substring(b2+1),36));
			java.lang.reflect.Field result;
// Each pass checks the current class's own fields, then its interfaces' fields, then moves to the
// superclass; it stops at java.lang.Object.
_rec:		for (;;) {
				result = findDeclaredField(t, memberName, resultClass);
				if(result != null) break;
				Class [] ic = t.getInterfaces();
				if(ic != null)for(int i=0;i <ic.length; i++) {
					result =searchField(ic[i], memberName, resultClass);
					if(result != null) break _rec;
				}
				if(t.getName().equals("java.lang.Object")) break;
				t = (Class) t.getSuperclass();
				// When getSuperclass yields null, the walk continues from the class under a fixed
				// key instead.
				if(t == null){t = resolveClass(255555336007845L);}

			}
			if(result != null){
				resolved[slot] = result;
				return result;
			}
				StringBuffer buf = new StringBuffer();
				
				// Nothing is cached on failure, so a later call for the same slot searches again
				// and throws again.
				buf.append("NoSuchFieldException in ")
					.append(clz.getName()).append(' ')
					.append(resultClass.getName())
					.append(' ').append(memberName);
			    
			throw new RuntimeException(buf.toString());
		}
		return (java.lang.reflect.Field)resolvedValue;
	}

	private static Method findDeclaredMethod(Class clz, String N, Class RT,
			int CN, Class[] PTs) {
		Method[] arr = clz.getDeclaredMethods();
		candidates:
		for (Method m : arr) {
			if (m.getName().equals(N) && m.getReturnType() == RT) {
				Class[] pts = m.getParameterTypes();
				if (pts.length == CN) {
					for (int i = 0; i < CN; ++i) {
						if (pts[i] != PTs[i])
							continue candidates;
					}
					return m;
				}
			}
		}
		return null;
	}

	private static Method searchMethod(Class clz, String N, Class RT, int CN,
			Class[] PTs) {
		Method m = findDeclaredMethod(clz, N, RT, CN, PTs);
		if (m != null)
			return m;
		Class[] ic = clz.getInterfaces();
		if (ic != null) {
			for (int i = 0; i < ic.length; ++i) {
				m = searchMethod(ic[i], N, RT, CN, PTs);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	private static java.lang.reflect.Method resolveMethod(long enc){
		int slot = resolveSlot(enc);
		java.lang.reflect.Method result;
        Object resolvedValue = resolved[slot];

        if (resolvedValue instanceof String){

			String ds = names[slot];
			int b1 = ds.indexOf('\b');
			Class clz = resolveClass(Long.parseLong(ds.substring(0, b1),36));
			Class t = clz;
			int b2 = ds.indexOf('\b', b1+1);
			String N = ds.substring( b1+1 ,b2);
			int b3 = -1;
			int b4 = b2;
			int CN = 0;
			// Counts segments after the name; the text must end in a backspace, so "C\bN\bP\bR\b"
			// gives CN=3, and subtracting 2 leaves one parameter P with return type R.
			do {
				b3 = b4 + 1;
				b4 = ds.indexOf('\b', b3);
				++CN;
			} while ( b4 > -1 );
			// the last type segment is the return type, the ones before it are the parameters
			Class[] PTs = new Class[ CN -= 2 ];
			Class RT = null;
			int b5 = b2 + 1;
			int b6 = 0;
			// Reads CN+1 type keys; every key goes through RT, so after the loop RT holds the
			// final one and the earlier ones sit in PTs.
			for(int i=0; i < CN+1; ++i){
				b6 = ds.indexOf('\b', b5);
				RT = resolveClass(Long.parseLong(ds.substring(b5,b6),36));
				if(i < CN){
					PTs[i] = RT;
				}
				b5 = b6 + 1;
			}

// First pass looks only at declared methods up the superclass chain, so a class method wins over
// an interface method with the same signature.
_rec1:		for (;;) {
				result = findDeclaredMethod(t, N, RT, CN, PTs);
				if(result != null) break _rec1;
				if(t.getName().equals("java.lang.Object")) break;
				t = (Class) t.getSuperclass();
				if(t == null){t = resolveClass(255555336007845L);continue;}

			}
			if(result != null){
				resolved[slot] = result;
				return (java.lang.reflect.Method)result;
			}
			t = (Class)clz;
// Second pass restarts at the original class and searches the interfaces of each class in its
// chain.
_rec2:		for (;;) {
				Class [] ic = t.getInterfaces();
				if(ic != null)for(int i=0;i <ic.length; i++) {
					result =searchMethod(ic[i], N, RT, CN, PTs);
					if(result != null) break _rec2;
				}
				if(t.getName().equals("java.lang.Object")) break;
				t = (Class) t.getSuperclass();
				if(t == null){t=resolveClass(255555336007845L);}
			}
			if(result != null){
				resolved[slot] = result;
				return (java.lang.reflect.Method)result;
			}
				// The message lists declaring class, return type, name and parameter types.
				StringBuffer buf = new StringBuffer();

				buf.append("NoSuchMethodException in ")
					.append(clz.getName()).append(' ')
					.append(RT.getName())
					.append(' ').append(N)
					.append('(');
                for(int i=0; i < CN; ++i){

					buf.append(PTs[i].getName());
					if(i+1 < CN) buf.append(", ");

                }
				buf.append(')');

			    
			throw new RuntimeException(buf.toString());
			
		}
		return (java.lang.reflect.Method)resolvedValue;
	}

	private static java.lang.invoke.MethodHandle linkMethodHandle(
			MethodHandles.Lookup lh,
			MutableCallSite mcs,
			String id,
			MethodType mt,
			long enc) {
		char t = id.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle mh;
		try {

			// The first character of id selects the member kind: four characters mean getter,
			// setter, static getter or static setter of a field; any other means a method.
			if (!(t == '\u00f8' || t == 'r' || t == '\u00ec' || t == 'i')) {
				
				method = resolveMethod(enc);
				Class clz = method.getDeclaringClass();
				String name = method.getName();
				
				MethodType methodType = MethodType.methodType(
						method.getReturnType(), method.getParameterTypes());
				
				if (t == '\u00d5') {
					mh = lh.findVirtual(clz, name, methodType);
				}else if(t == 'H'){
					mh = lh.findStatic(clz, name, methodType);
				}else {
					// Any other method marker becomes a special (non-virtual) call checked against
					// the lookup's own class.
					mh = lh.findSpecial(clz, name, methodType, lh.lookupClass());
				}
			} else {
				
				field = resolveField(enc);
				Class clz = field.getDeclaringClass();
				String name = field.getName();
				Class fieldClass = field.getType();
				if (t == '\u00f8') {
					mh = lh.findGetter(clz, name, fieldClass);
				}else if(t == 'r'){
					mh = lh.findSetter(clz, name, fieldClass);
				}else if(t == '\u00ec'){
					mh = lh.findStaticGetter(clz, name, fieldClass);
				}else{
					mh = lh.findStaticSetter(clz, name, fieldClass);
				}

			}
			// The call site's trailing long carries the member key, so a long is inserted as the
			// last parameter and ignored by the member itself.
			return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
			
		} catch (Exception e) {
			StringBuilder buf = new StringBuilder();
			buf.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString()
							: (method != null ? method.toString()
									: " null ")).append(" : ")
					.append(e.toString());
			throw new RuntimeException(buf.toString());
		}
	}

	private static Object linkInvoke(Lookup lh, MutableCallSite mcs,
			String id, MethodType mt, Object[] args) {
		try {
			// The last argument is the boxed member key, cast to Long; a different type here
			// throws ClassCastException.
			MethodHandle mh = linkMethodHandle(lh, mcs, id, mt,
					(Long) args[args.length - 1]);
			MethodHandle inv = MethodHandles.explicitCastArguments(mh, mt);
			// Later calls through this site go straight to the cast member handle, bypassing this
			// method.
			mcs.setTarget(inv);
			// Spreading all args works because mh already accepts the trailing long through its
			// dropped argument.
			return mh
					.asSpreader(Object[].class, args.length)
					.invoke(args);
		} catch (Throwable x) {
			// Re-throws the original throwable unchanged, checked or not, without wrapping.
			throw rethrow(x);
		}
	}

	private static CallSite bootstrap(Lookup lh, String id, MethodType mt) {
		MutableCallSite mcs = new MutableCallSite(mt);
		try {
			MethodHandle mh = MethodHandles
					.insertArguments(
							invokeAdapter()
							.asCollector(Object[].class, mt.parameterCount()),
								0, lh, mcs, id, mt);

			MethodHandle inv = MethodHandles.explicitCastArguments(mh, mt);

			// Until a call relinks it, every call through the site goes through the adapter.
			mcs.setTarget(inv);

		} catch (Exception ex) {
			StringBuilder buf = new StringBuilder();
			buf.append("").append(" : ").append(id)
					.append(" : ").append(mt.toString());
			throw new RuntimeException(buf.toString(), ex);
		}
		return mcs;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // The unchecked cast is erased, so any Throwable leaves without being declared or wrapped.
        throw (T)x;
	}

	private static final class Linkage{
		/**
		 * Three cells: 0 holds the decoding call site, 1 the bootstrap handle, 2 the linking
		 * adapter.
		 */
		static final AtomicReferenceArray<Linkage> cells= new AtomicReferenceArray<Linkage>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error){this.value=value;this.error=error;}
		/**
		 * compareAndSet lets the first stored result win if threads race, and each caller gets
		 * back whatever the cell holds.
		 */
		static Linkage keep(int i,Object value,LinkageError error){cells.compareAndSet(i,null,new Linkage(value,error));return cells.get(i);}
		/**
		 * A stored error is thrown again on every use, so a failed link is never retried.
		 */
		Object get(){if(error!=null)throw error;return value;}

		/**
		 * Calls the bootstrap and rejects a non-CallSite result or one whose target type differs
		 * from the requested type in args[2]; Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle mb,Object...args){try{Object v=mb.invokeWithArguments(args);if(!(v instanceof CallSite))throw new ClassCastException();if(!((CallSite)v).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();return v;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}
		static Object constant(MethodHandle mb,Object...args){try{if(mb.type().parameterCount()<2||mb.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)args[2]).invoke(mb.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks
		 * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e){if(e.getCause()instanceof LinkageError)return(LinkageError)e.getCause();LinkageError err=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException)err=new IllegalAccessError(e.getMessage());if(e instanceof NoSuchMethodException)err=new NoSuchMethodError(e.getMessage());if(e instanceof NoSuchFieldException)err=new NoSuchFieldError(e.getMessage());err.initCause(e.getCause()==null?e:e.getCause());return err;}
		static <T extends Throwable>RuntimeException pass(Throwable e)throws T{throw(T)e;}
	}

    private static String decodeViaSite(int code,long key) {
        // The site is built once and shared by all callers.
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
			    l = Linkage.keep(0,Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),null);
            }catch(LinkageError e) {
              // A failed bootstrap is stored too, so later calls rethrow the same error.
              l=Linkage.keep(0,null,e);
            }
        }
        try {
            return
        	(String)
        		((CallSite)l.get()).getTarget().invokeExact
			((int) code,(long)
					key);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
			    // The bootstrap is a static method of Strings taking lookup, name and type and
			    // returning a CallSite.
			    l = Linkage.keep(1,MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()),null);
			}catch(ReflectiveOperationException e) {
				l = Linkage.keep(1,null,Linkage.failure(e));
            }catch(LinkageError e) {
              l=Linkage.keep(1,null,e);
            }
        }
        return (MethodHandle)l.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] classes = {Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(CallSite.class, classes);
    }
    private static MethodType decodeType() {
        Class<?>[] classes = {int.class,long.class};
        return MethodType.methodType(String.class, classes);
    }
    private static MethodHandle invokeAdapter() {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
			    // Looks up a static method of this class whose type matches invokeType; a lookup
			    // failure is stored as a LinkageError.
			    l = Linkage.keep(2,MethodHandles.lookup().findStatic(DynamicLinker.class, "", invokeType()),null);
			}catch(ReflectiveOperationException e) {
				l = Linkage.keep(2,null,Linkage.failure(e));
            }catch(LinkageError e) {
              l=Linkage.keep(2,null,e);
            }
        }
        return (MethodHandle)l.get();
    }
    private static MethodType invokeType() {
        // Lookup, site, id and type come first, then the call's own arguments packed into one
        // array.
        Class<?>[] classes = {Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
        return MethodType.methodType(Object.class, classes);
    }
}
