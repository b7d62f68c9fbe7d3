/*
 * Resolves class, field and method references from encoded table entries at run time and links
 * them into call sites. bootstrap builds a MutableCallSite whose first call reaches a collector
 * handle. bootstrapInvoke then reads the trailing long key and resolves the member through
 * resolveField or resolveMethod, which decode entries with decodeName and resolveClass and walk
 * superclasses and interfaces. It then retargets the site so later calls go straight to the
 * member. linkedValues and linkedNames are shared per-slot caches: a slot starts as a String and
 * is replaced by the resolved Class, Field or Method. Linkage keeps one-time lookups, including
 * the string call site that siteString uses to name the boolean method the constructor binds.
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

public class SymbolLinker extends MemberBinding {
	/**
	 * Replaces the shared array outright; the static initializer only supplies a default when none
	 * has been set.
	 */
	public static void setBootstrapCells(SessionHolder[] cells)
	{
		bootstrapCells = cells;
	}
	public static SessionHolder[] getBootstrapCells()
	{
		return bootstrapCells;
	}
	
	/**
	 * Has no initializer, so the static block below can test it for null and supply a default.
	 */
	private static SessionHolder[] bootstrapCells;
	
	/**
	 * Parallel tables indexed by the slot taken from a key's top bits. A value slot holds an
	 * undecoded String until resolution replaces it with a Class, Field or Method. A name slot
	 * holds the decoded text once decodeName has run.
	 */
	private static final Object[] linkedValues = new Object[5];
	private static final String[] linkedNames = new String[5];
	
	/**
	 * Must stay after the two table initializers above, because initTables writes into those
	 * arrays and would hit null if this block ran first.
	 */
	static 
	{
		initTables();
		if(SymbolLinker.getBootstrapCells() == null)
		{
			SymbolLinker.setBootstrapCells(new SessionHolder[5]);
		}
	}
	
	private final Invoker flagInvoker;
	
	public SymbolLinker()
	{
		super(Items.linkerItem);
		
		// The method name comes from siteString, so the first constructor call also links the
		// cell-0 call site. The bound method takes no arguments and returns boolean.
		flagInvoker = bindMethod(siteString(2324,304330005840279L),false,boolean.class,new Class[0]);
	}
	
	private boolean check(Object o)
	{
		// Passes an empty argument array because the bound method was declared with zero
		// parameters.
		return flagInvoker.invokeBoolean(o, new Object[0]);
	}
	
	/**
	 * Static bridge to the private instance check, taking the linker as an explicit first
	 * argument.
	 */
	static boolean checkFor(SymbolLinker dis, Object o)
	{
		return dis.check(o);
	}
	
	// Decodes the XOR-encoded entry selected by the key once and caches the result.
	private static int decodeName(long key) 
	{
		// The top 18 bits pick the table slot; with five-entry tables, any key whose slot is 5 or
		// more throws ArrayIndexOutOfBoundsException.
		int position = (int)(key >>> 46);
		
		// A decoded name is kept for good, so each slot is decoded at most once.
		if(linkedNames[position] != null) return position;
		
		Object obj = linkedValues[position];
		// Slots already holding a Class or member, such as slot 1, are returned without decoding.
		if(!(obj instanceof String))
		{
			return position;
		}
		
		int offset;
		// Bits 42 to 47 select one of 64 offsets; the default branch covers selector 63.
		switch((int)(key >>> 42 & 63)) 
		{
			case 0: offset = 56;  break;
			case 1: offset = 30;  break;
			case 2: offset = 4;   break;
			case 3: offset = 23;  break;
			case 4: offset = 63;  break;
			case 5: offset = 1;   break;
			case 6: offset = 35;  break;
			case 7: offset = 42;  break;
			case 8: offset = 33;  break;
			case 9: offset = 6;   break;
			case 10: offset = 52; break;
			case 11: offset = 3;  break;
			case 12: offset = 26; break;
			case 13: offset = 44; break;
			case 14: offset = 36; break;
			case 15: offset = 7;  break;
			case 16: offset = 54; break;
			case 17: offset = 29; break;
			case 18: offset = 41; break;
			case 19: offset = 48; break;
			case 20: offset = 0;  break;
			case 21: offset = 61; break;
			case 22: offset = 62; break;
			case 23: offset = 17; break;
			case 24: offset = 58; break;
			case 25: offset = 40; break;
			case 26: offset = 32; break;
			case 27: offset = 22; break;
			case 28: offset = 47; break;
			case 29: offset = 31; break;
			case 30: offset = 46; break;
			case 31: offset = 27; break;
			case 32: offset = 60; break;
			case 33: offset = 51; break;
			case 34: offset = 49; break;
			case 35: offset = 12; break;
			case 36: offset = 5;  break;
			case 37: offset = 18; break;
			case 38: offset = 10; break;
			case 39: offset = 20; break;
			case 40: offset = 14; break;
			case 41: offset = 39; break;
			case 42: offset = 59; break;
			case 43: offset = 28; break;
			case 44: offset = 9;  break;
			case 45: offset = 16; break;
			case 46: offset = 45; break;
			case 47: offset = 11; break;
			case 48: offset = 19; break;
			case 49: offset = 24; break;
			case 50: offset = 53; break;
			case 51: offset = 8;  break;
			case 52: offset = 34; break;
			case 53: offset = 57; break;
			case 54: offset = 2;  break;
			case 55: offset = 50; break;
			case 56: offset = 25; break;
			case 57: offset = 55; break;
			case 58: offset = 21; break;
			case 59: offset = 37; break;
			case 60: offset = 15; break;
			case 61: offset = 13; break;
			case 62: offset = 43; break;
			default: offset = 38; break;
		}
		
		int v_offset = offset;
		int[] params = new int[6];
		for (int i = 0; i < params.length; i++) 
		{
			// Each of six 7-bit groups, taken from bit 35 down to bit 0, is reduced by the offset
			// modulo 128. For example, a group of 10 with offset 30 gives -20, then 108.
			int k = (int)(key >>> 7 * (5 - i) & 127L) - v_offset;
			if (k < 0)
			{
				k += 128;
			}
			params[i] = k;
		}
		
		char[] chars = ((String) obj).toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int k = params[i % params.length];
			// A zero key value ends decoding, so any later characters keep their stored values.
			if(k == 0)
			{
				break;
			}
			chars[i] ^= k;
		}
		linkedNames[position] = new String(chars);
		
		return position;
	}
	
	private static void initTables()
	{
		// Slots 0, 2, 3 and 4 hold String entries and are decoded on first use.
		linkedValues[0] = "";
		
		linkedValues[1] = int.class;
		// With a non-String value in place, decodeName returns early and resolveClass hands back
		// int.class directly.
		linkedNames[1] = "java/lang/Integer";
		
		linkedValues[2] = "";
		linkedValues[3] = "";
		linkedValues[4] = "";
	}
	
	private static Class resolveClass(long key)
	{
		Class clazz = null;
		int position = decodeName(key);
		Object obj = linkedValues[position];
		try
		{
			if(obj instanceof String)
			{
				String name = linkedNames[position];
				// Stores the loaded Class over the String, so later lookups of this slot skip both
				// decoding and Class.forName.
				linkedValues[position] = clazz = Class.forName(name);
				return clazz;
			}
		}
		catch(Exception e)
		{
			// Only the message text of the failure is carried over, not the original exception as
			// a cause.
			throw new RuntimeException(e.toString());
		}
		clazz = (Class)obj;
		return clazz;
	}
	
	private static Field findField(Class clazz,String name, Class type) {
		// Looks only at fields declared on this class. The type must be the identical Class
		// object, so a subtype or supertype does not match.
		Field[] fields = clazz.getDeclaredFields();
		for(Field field : fields)
		{
			if(field.getName().equals(name) && field.getType() == type)
			{
				return field;
			}
		}
		return null;
	}
	
	private static Field findFieldDeep(Class clazz,String name, Class type)
	{
		// Searches depth-first: the class's own fields first, then each superinterface in
		// declaration order.
		Field field = findField(clazz,name,type);
		if(field != null) return field;
		
		Class[] interfaces = clazz.getInterfaces();
		if(interfaces != null)
		{
			for(int i = 0; i < interfaces.length;i++)
			{
				Field deepField = findFieldDeep(interfaces[i],name,type);
				if(deepField != null)
				{
					return deepField;
				}
			}
		}
		return null;
	}
	
	private static Field resolveField(long key)
	{
		int position = decodeName(key);
		Object obj = linkedValues[position];
		
		if(obj instanceof String)
		{
			String str = linkedNames[position];
			
			// The decoded entry has the form classKey, char 8, name, char 8, typeKey, where both
			// keys are base-36 longs that are resolved recursively as class slots.
			int index = str.indexOf(8);
			Class clazz = (Class)resolveClass(Long.parseLong(str.substring(0,index),36));
				
			int nextIndex = index +1;
			int indexEnd2 = str.indexOf(8,nextIndex);
			String name = str.substring(nextIndex,indexEnd2);
				
			int index3 = indexEnd2 +1;
			Class fieldType = (Class)resolveClass(Long.parseLong(str.substring(index3),36));
			
			Class currentClass = clazz;
			// For each class in the chain, checks declared fields, then fields reachable through
			// its interfaces, before moving to the superclass.
			while(true)
			{
				Field foundField = null;
				if((foundField = findField(currentClass,name,fieldType)) != null)
				{
					linkedValues[position] = foundField;
					return foundField;
				}
				
				Class[] interfaces = currentClass.getInterfaces();
				if(interfaces != null)
				{
					for(int i = 0; i < interfaces.length;i++)
					{
						Field deepField = findFieldDeep(interfaces[i],name,fieldType);
						if(deepField != null)
						{
							linkedValues[position] = deepField;
							return deepField;
						}
					}
				}
				
				// Reaching Object with no match ends the walk with an exception naming the start
				// class, type and field name.
				if(currentClass.getName().equals("java.lang.Object"))
				{
					StringBuffer errorBuffer = new StringBuffer();
					errorBuffer.append("NoSuchFieldException in ")
					.append(clazz.getName())
					.append(' ')
					.append(fieldType.getName())
					.append(' ')
					.append(name);
					throw new RuntimeException(errorBuffer.toString());
				}
				
				// getSuperclass returns null for interfaces and primitives; the walk then
				// continues from the class stored under a fixed key.
				if((currentClass = currentClass.getSuperclass()) == null)
				{
					currentClass = (Class)resolveClass(241055407078905L);
				}
			}
		}
		else
		{
			return (Field)obj;
		}
		
		
	}
	
	private static Method findMethod(Class clazz, String name, Class returnType, int cnt, Class[] types)
	{
		// Returns the first declared method whose name, return type, parameter count and each
		// parameter type are identical Class objects. Among several matches, which one is found
		// depends on getDeclaredMethods order.
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) 
		{
			if(!method.getName().equals(name) || method.getReturnType() != returnType)
			{
				continue;
			}
			Class[] declaredTypes = method.getParameterTypes();
			if(declaredTypes.length != cnt)
			{
				continue;
			}
			
			boolean matches = true;
			for(int i = 0; i < cnt;i++)
			{
				if(declaredTypes[i] != types[i])
				{
					matches = false;
					break;
				}
			}
			
			if(!matches)
			{
				continue;
			}
			
			return method;
		}
		return null;
	}
	
	private static Method findMethodDeep(Class clazz,String name, Class returnType,int cnt, Class[] types)
	{
		// Checks declared methods first, then recurses depth-first into each superinterface.
		Method method = findMethod(clazz,name,returnType,cnt,types);
		if(method != null) return method;
		
		Class[] interfaces = clazz.getInterfaces();
		if(interfaces != null)
		{
			for(int i = 0; i < interfaces.length;i++)
			{
				Method deepMethod = findMethodDeep(interfaces[i],name,returnType,cnt,types);
				if(deepMethod != null)
				{
					return deepMethod;
				}
			}
		}
		return null;
	}
	
	private static Method resolveMethod(long key)
	{
		int position = decodeName(key);
		Object obj = linkedValues[position];
		
		if(obj instanceof String)
		{
			String str = linkedNames[position];
			
			int index = str.indexOf(8);
			Class clazz = (Class)resolveClass(Long.parseLong(str.substring(0,index),36));
				
			int nextIndex = index +1;
			int indexEnd2 = str.indexOf(8,nextIndex);
			String name = str.substring(nextIndex,indexEnd2);
			
			// Counts the char-8 separators after the name. With two parameters the tail is p1, p2,
			// ret, each followed by a separator, so i becomes 3 and paramCount becomes 2.
			int i = -1;
			int k = indexEnd2;
			while(true)
			{
				i++;
				k++;
				
				if((k = str.indexOf(8,k)) <= -1)
				{
					break;
				}
			}
			
			int paramCount = i - 1;
			
			Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			
			// The last encoded class is the return type.
			nextIndex = indexEnd2 + 1;
			// Each key must end in a separator, the last one included, or indexOf returns -1 and
			// substring throws.
			for(int z = 0; z < i;z++)
			{
				indexEnd2 = str.indexOf(8,nextIndex);
				
				returnType = (Class) resolveClass(Long.parseLong(str.substring(nextIndex,indexEnd2),36));
				if(z < paramCount)
				{
					paramTypes[z] = returnType;
				}
				nextIndex = indexEnd2 + 1;
			}
			
			// The first pass checks only declared methods along the superclass chain.
			Class currentClass = clazz;
			while(true)
			{
				Method foundMethod = null;
				if((foundMethod = findMethod(
						currentClass,name,returnType,paramCount,paramTypes)) != null)
				{
					linkedValues[position] = foundMethod;
					return foundMethod;
				}
				
				if(currentClass.getName().equals("java.lang.Object"))
				{
					break;
				}
				
				if((currentClass = currentClass.getSuperclass()) == null)
				{
					currentClass = resolveClass(241055407078905L);
					continue;
				}
			}
			
			// Interface methods are tried only after the whole superclass chain has failed, so a
			// class method wins over a matching interface default.
			currentClass = clazz;
			while(true)
			{
				Class[] interfaces = null;
				if((interfaces = currentClass.getInterfaces()) != null)
				{
					for(int z = 0; z < interfaces.length;z++)
					{
						Method deepMethod = findMethodDeep(
								interfaces[z],name,returnType,paramCount,paramTypes);
						if(deepMethod != null)
						{
							linkedValues[position] = deepMethod;
							return deepMethod;
						}
					}
				}
				
				if(currentClass.getName().equals("java.lang.Object"))
				{
					break;
				}
				
				if((currentClass = currentClass.getSuperclass()) == null)
				{
					currentClass = resolveClass(241055407078905L);
				}
			}
			
			// The message lists the start class, return type, name and comma-separated parameter
			// types.
			StringBuffer errorBuffer = new StringBuffer();
			errorBuffer.append("NoSuchMethodException in ")
			.append(clazz.getName())
			.append(' ')
			.append(returnType.getName())
			.append(' ')
			.append(name)
			.append('(');
			
			for(i = 0; i < paramCount;)
			{
				errorBuffer.append(paramTypes[i].getName());
				if(++i < paramCount)
				{
					errorBuffer.append(", ");
				}
			}
			
			errorBuffer.append(')');
			throw new RuntimeException(errorBuffer.toString());
		}
		else
		{
			return (Method)obj;
		}
	}
	
	private static MethodHandle createHandle(MethodHandles.Lookup lk,MutableCallSite site,String str,MethodType mt,long key) 
	{
		// The first character picks the handle kind. 165 gives an instance getter, 73 an instance
		// setter, 76 a static getter and 77 a static setter. For methods, 235 gives findVirtual,
		// 220 gives findStatic, and any other value gives findSpecial with the lookup class as
		// caller.
		char c0 = str.charAt(0);
		
		Field field = null;
		Method method = null;
		MethodHandle mh = null;
		try 
		{
			Class clazz;
			if(c0 == 165 || c0 == 73 || c0 == 76 || c0 == 77)
			{
				field = resolveField(key);
				
				clazz = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				
				if(c0 == 165)
				{
					mh = lk.findGetter(clazz, name, type);
				}
				else if(c0 == 73)
				{
					mh = lk.findSetter(clazz, name, type);
				}
				else if(c0 == 76)
				{
					mh = lk.findStaticGetter(clazz, name, type);
				}
				else
				{
					mh = lk.findStaticSetter(clazz, name, type);
				}
			}
			else
			{
				method = resolveMethod(key);
				
				clazz = method.getDeclaringClass();
				String name = method.getName();
				MethodType mtype = MethodType.methodType(
						method.getReturnType(), method.getParameterTypes());
				
				if(c0 == 235)
				{
					mh = lk.findVirtual(clazz, name, mtype);
				}
				else if(c0 == 220)
				{
					mh = lk.findStatic(clazz, name, mtype);
				}
				else
				{
					mh = lk.findSpecial(clazz, name, mtype, lk.lookupClass());
				}
			}
			// The call site's last parameter is the long key. The handle ignores it, so its type
			// lines up with the site type for the casts and spreading that follow.
			mh = MethodHandles.dropArguments(mh, mt.parameterCount() - 1, long.class);
			return mh;
		} 
		catch (Exception e) 
		{
			StringBuilder errorBuilder = new StringBuilder();
			// The message holds the exception class, the member being linked if it was resolved,
			// and the exception text.
			errorBuilder.append(e.getClass().getName())
			.append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ")
			.append(" : ").append(e.toString());
			throw new RuntimeException(errorBuilder.toString());
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args)
	{
		try
		{
			MethodHandle mh = createHandle(
			  lookup, site, name, type, 
			  ((Long)args[(args.length - 1)]).longValue());
			// Retargets the site so that only the first call pays for resolution; later calls run
			// the member handle directly.
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// Completes the current call with the arguments already collected. The spread length
			// equals the handle's parameter count, dropped key included.
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		// The initial target collects every call argument into an Object[] and puts lookup, site,
		// name and type in front of it. This matches the (Lookup, MutableCallSite, String,
		// MethodType, Object[]) Object shape from invokeType.
		MutableCallSite site = new MutableCallSite(type);
		try
		{
			site.setTarget(MethodHandles.explicitCastArguments(
			  MethodHandles.insertArguments(
			  invokeHandle().asCollector(
			  Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, name, type }), type));
			return site;
		}
		catch (Exception e)
		{
			StringBuilder messageBuilder = new StringBuilder();
			// The message holds the call-site name and type; the cause is kept as the exception's
			// cause.
			messageBuilder.append("")
			.append(" : ").append(name)
			.append(" : ").append(type.toString());
			throw new RuntimeException(messageBuilder.toString(),e);
		}
	}
	
	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to an erased type variable is not checked, so checked throwables pass through
		// undeclared. The RuntimeException return type only lets callers write throw rethrow(x);
		// it never returns.
		throw (T) thrown;
	}
	
	 private static final class Linkage
	  {
	    /**
	     * Exactly one of value and error is expected to be set, and get either returns the value
	     * or throws the stored error.
	     */
	    final Object value;
	    final LinkageError error;
	    /**
	     * Cell 0 holds the string call site, cell 1 the bootstrap handle and cell 2 the collector
	     * handle.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);

	    Linkage(Object value, LinkageError error)
	    {
	      this.value = value;
	      this.error = error;
	    }

	    static Linkage keep(int cell, Object value, LinkageError error)
	    {
	      // Only the first store into a cell succeeds; re-reading the cell means every racing
	      // caller uses the same winner.
	      cells.compareAndSet(cell, null, new Linkage(value, error));
	      return (Linkage)cells.get(cell);
	    }

	    Object get()
	    {
	      // Throws the stored failure on each access, so a link that failed once keeps failing the
	      // same way.
	      if (this.error != null)
	        throw this.error;
	      return this.value;
	    }

	    static Object site(MethodHandle bootstrap, Object... arguments) {
	      try {
	        Object made = bootstrap.invokeWithArguments(arguments);
	        if (!(made instanceof CallSite))
	          throw new ClassCastException();
	        // arguments[2] is the requested MethodType. A site whose target has any other type is
	        // refused before it can be used.
	        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
	          throw new WrongMethodTypeException();
	        return made;
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable thrown) {
	        throw new BootstrapMethodError(thrown);
	      } 
	    }

	    static Object constant(MethodHandle bootstrap, Object... arguments) {
	      try {
	        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
	          throw new BootstrapMethodError();
	        // Passing the result through an identity handle of the class in arguments[2] converts
	        // it to that type, and a mismatch surfaces as a wrapped failure.
	        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable thrown) {
	        throw new BootstrapMethodError(thrown);
	      }
	    }

	    static LinkageError failure(ReflectiveOperationException thrown) {
	      // A LinkageError cause is returned as is. Otherwise access, missing-method and
	      // missing-field exceptions map to their Error counterparts, and anything else becomes
	      // IncompatibleClassChangeError.
	      if ((thrown.getCause() instanceof LinkageError))
	        return (LinkageError)thrown.getCause();
	      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
	      if ((thrown instanceof IllegalAccessException))
	        error = new IllegalAccessError(thrown.getMessage());
	      if ((thrown instanceof NoSuchMethodException))
	        error = new NoSuchMethodError(thrown.getMessage());
	      if ((thrown instanceof NoSuchFieldException))
	        error = new NoSuchFieldError(thrown.getMessage());
	      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	      return (LinkageError)error;
	    }

	    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	      // Works the same way as rethrow in the outer class.
	      throw (T) thrown;
	    }
	  }
	 
	private static String siteString(int index,long key) {
	    Linkage linked = (Linkage)Linkage.cells.get(0);
	    if (linked == null)
	      try {
	        // Links on first use with the (int, long) String call type from stringType; a linkage
	        // failure is stored so later calls rethrow it.
	        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
	      } catch (LinkageError error) {
	          linked = Linkage.keep(0, null, error);
	      }
	    try
	    {
	      // invokeExact needs the call's static types to match exactly. The int and long arguments
	      // and the String cast form (int, long) String; any other shape throws
	      // WrongMethodTypeException.
	      return (String)((CallSite)linked.get()).getTarget().invokeExact(index,key);
	    }
	    catch (Throwable thrown) {
	    	throw Linkage.pass(thrown);
	    }
	  }

	private static MethodHandle bootstrapHandle() {
		Linkage linked = (Linkage)Linkage.cells.get(1);
		if (linked == null)
			try {
				// The bootstrap target must be a static method with the (Lookup, String,
				// MethodType) CallSite type.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap",bootstrapType()), null);
			} catch (ReflectiveOperationException reflectiveError) {
				linked = Linkage.keep(1, null, Linkage.failure(reflectiveError));
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(1, null, linkageError);
			}
			return (MethodHandle) linked.get();
	}
	
	  private static MethodType bootstrapType()
	  {
	    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
	    return MethodType.methodType(CallSite.class, parameters);
	  }
	  
	  private static MethodType stringType() {
		    Class[] parameters = { int.class, long.class };
		    return MethodType.methodType(String.class, parameters);
		  }
	  
	 
	  private static MethodHandle invokeHandle()
	  {
	    Object linked = (Linkage)Linkage.cells.get(2);
	    if (linked == null)
	      try {
	        // The handle is looked up with invokeType's signature and kept in cell 2 for every
	        // call site's first call.
	        linked = Linkage.keep(2, MethodHandles.lookup().findStatic(SymbolLinker.class, "", invokeType()), null);
	      } catch (ReflectiveOperationException reflectiveError) {
	        linked = Linkage.keep(2, null, Linkage.failure(reflectiveError));
	      } catch (LinkageError linkageError) {
	        linked = Linkage.keep(2, null, linkageError);
	      }
	    return (MethodHandle)((Linkage)linked).get();
	  }

	  private static MethodType invokeType()
	  {
	    Class[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
	    return MethodType.methodType(Object.class, parameters);
	  }
}
