/*
 * Supplies a reflective field accessor to its superclass and resolves classes, fields and methods
 * lazily at run time from packed long keys. A key picks a slot in the shared constants and strings
 * tables; decodeString turns the slot's text once into the strings cache, and classFor, fieldFor
 * and methodFor parse that text and replace the slot with the resolved Class, Field or Method so
 * later calls return it directly. bootstrap builds a MutableCallSite whose first call resolves a
 * handle through resolveHandle, installs it as the site's target and runs it. Handles used for
 * this linking are created on first use and kept in the CallSiteLinkage cells.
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

public class CallSiteLinker6
extends MemberBinding
{
	/**
	 * The name passed to bindField comes from decodeStringAt, and field initializers run after the
	 * superclass constructor, so the name is computed for each new instance.
	 */
	private final MemberAccessor linker = bindField(decodeStringAt(2223,330616287970750L),true,TypeConstants.FIELD_TYPE);
	
	public CallSiteLinker6()
	{
		// The owner type reaches MemberBinding before the linker field above is initialized.
		super(TypeConstants.OWNER_TYPE);
	}
	
	private Object resolve(Object owner)
	{
		// Reads through the accessor bound in the field initializer, handing owner on unchanged.
		return linker.getObject(owner);
	}
	
//===========================================================================//
// ENCRYPTION SUPPORT														 //
//===========================================================================//
	
	
	
	private static int decodeString(long data)
	{
		// The top 18 bits of the key give the slot index, bits 42 to 47 select a base offset, and
		// the low 42 bits hold six 7-bit values.
		final int id = (int)(data >>> 46);
		// A slot already decoded returns at once, so each text is transformed at most once.
		if (strings[id] != null)
		{
			return id;
		}
		Object result = constants[id];
		// Slots that already hold a resolved Class, Field or Method are left as they are.
		if (!(result instanceof String))
		{
			return id;
		}
		int base = 0;
		// Maps the 6-bit selector to the base subtracted from every 7-bit value below; selector 63
		// takes the default branch.
		switch ((int)(data >>> 42&63L))
					{
				case 0: base = 30; break;
				case 1: base = 42; break;
				case 2: base = 15; break;
				case 3: base = 33; break;
				case 4: base = 63; break;
				case 5: base = 50; break;
				case 6: base = 54; break;
				case 7: base = 6; break;
				case 8: base = 17; break;
				case 9: base = 37; break;
				case 10: base = 43; break;
				case 11: base = 12; break;
				case 12: base = 53; break;
				case 13: base = 38; break;
				case 14: base = 11; break;
				case 15: base = 31; break;
				case 16: base = 9; break;
				case 17: base = 7; break;
				case 18: base = 29; break;
				case 19: base = 34; break;
				case 20: base = 5; break;
				case 21: base = 26; break;
				case 22: base = 18; break;
				case 23: base = 27; break;
				case 24: base = 45; break;
				case 25: base = 41; break;
				case 26: base = 4; break;
				case 27: base = 59; break;
				case 28: base = 24; break;
				case 29: base = 62; break;
				case 30: base = 28; break;
				case 31: base = 51; break;
				case 32: base = 47; break;
				case 33: base = 60; break;
				case 34: base = 19; break;
				case 35: base = 25; break;
				case 36: base = 44; break;
				case 37: base = 56; break;
				case 38: base = 21; break;
				case 39: base = 57; break;
				case 40: base = 52; break;
				case 41: base = 0; break;
				case 42: base = 46; break;
				case 43: base = 48; break;
				case 44: base = 49; break;
				case 45: base = 14; break;
				case 46: base = 32; break;
				case 47: base = 23; break;
				case 48: base = 40; break;
				case 49: base = 13; break;
				case 50: base = 55; break;
				case 51: base = 58; break;
				case 52: base = 20; break;
				case 53: base = 10; break;
				case 54: base = 3; break;
				case 55: base = 36; break;
				case 56: base = 16; break;
				case 57: base = 61; break;
				case 58: base = 2; break;
				case 59: base = 8; break;
				case 60: base = 1; break;
				case 61: base = 22; break;
				case 62: base = 35; break;
				default: base = 39; break;
			}
		final int[] buffer = new int[6];
		for (int i = 0; i < buffer.length; ++i)
		{
			// Each 7-bit value minus the base is wrapped into 0..127; for example a value of 5
			// with base 30 gives -25 and then 103.
			int value = (int)(data >>> 7*(5 - i)&127L) - base;
			if (value < 0)
			{
				value += 128;
			}
			buffer[i] = value;
		}
		char[] chars = ((String)result).toCharArray();
		for (int i = 0; i < chars.length; ++i)
		{
			// The six values repeat over the text; a zero value stops the XOR and leaves the
			// remaining characters as they were.
			int mask = buffer[i%buffer.length];
			if (mask == 0)
			{
				break;
			}
			chars[i] ^= mask;
		}
		// Only strings receives the result; constants keeps the source text, which the resolvers
		// read as the sign that the slot is still unresolved.
		strings[id] = new String(chars);
		return id;
	}
	/**
	 * Parallel per-slot tables: constants holds source text or the resolved object, strings holds
	 * the decoded text.
	 */
	private static final Object[] constants = new Object[5];
	private static final String[] strings = new String[5];
	static
	{
		initStrings();
	}
	private static void initStrings()
	{
		constants[0] = "";
		// Slot 1 starts resolved, so classFor returns int.class from it without loading anything.
		constants[1] = int.class;
		strings[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}
	private static Class classFor(long data)
	{
		Class result = null;
		// A text slot is loaded by name and the Class replaces the text; a load failure becomes a
		// RuntimeException carrying only the original exception's text.
		final int identity = decodeString(data);
		Object value = constants[identity];
		try
		{
			if (value instanceof String)
			{
				result = Class.forName(strings[identity]);
				constants[identity] = result;
				return result;
			}
		} catch (Exception ex)
		{
			throw new RuntimeException(ex.toString());
		}
		result = (Class)value;
		return result;
	}
	/**
	 * Matches on both name and exact declared type, so a same-named field of another type is
	 * skipped; returns null when nothing matches.
	 */
	private static Field findDeclaredField40(Class owner, String name, Class type)
	{
		Field[] fs = owner.getDeclaredFields();
		for (Field member: fs)
		{
			if (member.getName().equals(name) && member.getType() == type)
			{
				return member;
			}
		}
		return null;
	}
	/**
	 * Checks the class's own fields, then every superinterface depth first, returning the first
	 * match; superclasses are not visited here.
	 */
	private static Field findFieldRecursive(Class owner, String name, Class type)
	{
		Field result = findDeclaredField40(owner, name, type);
		if (result != null)
		{
			return result;
		}
		Class[] is = owner.getInterfaces();
		if (is != null)
		{
			for (int i = 0; i < is.length; ++i)
			{
				result = findFieldRecursive(is[i], name, type);
				if (result != null)
				{
					return result;
				}
			}
		}
		return null;
	}
	private static Field fieldFor(long data)
	{
		Field result = null;
		Class owner = null;
		Class type = null;
		final int identity = decodeString(data);
		Object value = constants[identity];
		if (value instanceof String)
		{
			// The decoded text has three parts split by char 8: the owner class key in base 36,
			// the field name, and the field type key in base 36.
			final String string = strings[identity];
			int base = 0;
			int index = string.indexOf((char)8,base);
			owner = classFor(Long.parseLong(string.substring(base,index),36));
			base = index+1;
			index = string.indexOf((char)8,base);
			final String name = string.substring(base,index);
			base = index+1;
			type = classFor(Long.parseLong(string.substring(base),36));
			// Walks from the owner up the superclass chain, checking each class's own fields and
			// then its interfaces, until java.lang.Object has been checked.
			Class o = owner;
			while (true)
			{
				result = findDeclaredField40(o,name,type);
				if (result != null)
				{
					// The resolved Field replaces the text so later calls skip parsing and
					// searching.
					constants[identity] = result;
					return result;
				}
				Class[] is = o.getInterfaces();
				if (is != null)
				{
					for (int i = 0; i < is.length; ++i)
					{
						result = findFieldRecursive(is[i],name,type);
						if (result != null)
						{
							constants[identity] = result;
							return result;
						}
					}
				}
				if (o.getName().equals("java.lang.Object")) break;
				o = o.getSuperclass();
				if (o == null)
				{
					// types without a superclass continue the search at the fallback class
					o = classFor(247018863324632L);
				}
			}
			// Reached only when no class up to java.lang.Object yielded a matching field.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchFieldException in ");
			buffer.append(owner.getName());
			buffer.append(' ');
			buffer.append(type.getName());
			buffer.append(' ');
			buffer.append(name);
			throw new RuntimeException(buffer.toString());
		}
		return (Field)value;
	}
	/**
	 * A method matches only when name, exact return type, parameter count and each parameter type
	 * all agree.
	 */
	private static Method findDeclaredMethod40(Class owner, String name, Class result, int length, Class[] types)
	{
		Method[] ms = owner.getDeclaredMethods();
		for (Method member: ms)
		{
			loop:
			{
				if (member.getName().equals(name) && member.getReturnType() == result)
				{
					final Class[] ct = member.getParameterTypes();
					if (ct.length != length) break loop;
					for (int i = 0; i < length; ++i)
					{
						if (ct[i] != types[i])
						{
							break loop;
						}
					}
					return member;
				}
			}
		}
		return null;
	}
	private static Method findMethodRecursive(Class owner, String name, Class result, int length, Class[] types)
	{
		Method member = findDeclaredMethod40(owner, name, result, length, types);
		if (member != null)
		{
			return member;
		}
		Class[] is = owner.getInterfaces();
		if (is != null)
		{
			for (int i = 0; i < is.length; ++i)
			{
				member = findMethodRecursive(is[i], name, result, length, types);
				if (member != null)
				{
					return member;
				}
			}
		}
		return null;
	}
	private static Method methodFor(long data)
	{
		Method result = null;
		Class owner = null;
		Class type = null;
		final int identity = decodeString(data);
		Object value = constants[identity];
		if (value instanceof String)
		{
			final String string = strings[identity];
			int base = 0;
			int index = string.indexOf((char)8,base);
			owner = classFor(Long.parseLong(string.substring(base,index),36));
			base = index+1;
			index = string.indexOf((char)8,base);
			final String name = string.substring(base,index);
			base = index+1;
			int length = -1;
			// Counts separators from the one after the name, one per type key since every key, the
			// last included, is followed by char 8; two parameters plus a return type give length
			// 3 and a two-element types array.
			for (int i = index; i > -1; i = string.indexOf((char)8,i))
			{
				++length;
				++i;
			}
			// the last type read is the return type, the ones before it are the parameters
			final Class[] types = new Class[length-1];
			for (int i = 0; i < length; ++i)
			{
				index = string.indexOf((char)8,base);
				type = classFor(Long.parseLong(string.substring(base,index),36));
				if (i < types.length)
				{
					types[i] = type;
				}
				base = index+1;
			}
			// Class methods are searched up the whole superclass chain before any interface, so a
			// class method wins over an interface method with the same signature.
			Class o = owner;
			while (true)
			{
				result = findDeclaredMethod40(o,name,type,types.length,types);
				if (result != null)
				{
					constants[identity] = result;
					return result;
				}
				if (o.getName().equals("java.lang.Object")) break;
				o = o.getSuperclass();
				if (o == null)
				{
					o = classFor(247018863324632L);
					continue;
				}
			}
			// The second walk repeats the superclass chain, this time searching each class's
			// interfaces recursively.
			o = owner;
			while (true)
			{
				Class[] is = o.getInterfaces();
				if (is != null)
				{
					for (int i = 0; i < is.length; ++i)
					{
						result = findMethodRecursive(is[i],name,type,types.length,types);
						if (result != null)
						{
							constants[identity] = result;
							return result;
						}
					}
				}
				if (o.getName().equals("java.lang.Object")) break;
				o = o.getSuperclass();
				if (o == null)
				{
					o = classFor(247018863324632L);
				}
			}
			// Reached only when neither walk found a match; the message lists owner, return type,
			// name and parameter types.
			final StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ");
			buffer.append(owner.getName());
			buffer.append(' ');
			buffer.append(type.getName());
			buffer.append(' ');
			buffer.append(name);
			buffer.append('(');
			for (int i = 0; i < types.length; )
			{
				buffer.append(types[i].getName());
				if (++i < types.length)
				{
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method)value;
	}
	/**
	 * m is the packed key of the member to bind, and t is the call site's type.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite s, String c, MethodType t, long m)
	{
		// the first character of the descriptor selects the kind of handle
		final char kind = c.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try
		{
			// Four marker characters select field access; any other first character resolves a
			// method.
			if (kind != '\u00ca' && kind != '\u00e4' && kind != '\u00c4' && kind != '\u00f4')
			{
				method = methodFor(m);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(),method.getParameterTypes());
				if (kind == 'v')
				{
					handle = l.findVirtual(owner,name,type);
				} else if (kind == '\u00c0')
				{
					handle = l.findStatic(owner,name,type);
				} else
				{
					handle = l.findSpecial(owner, name, type, l.lookupClass());
				}
			} else
			{
				field = fieldFor(m);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (kind == '\u00ca')
				{
					handle = l.findGetter(owner,name,type);
				} else if (kind == '\u00e4')
				{
					handle = l.findSetter(owner,name,type);
				} else if (kind == '\u00c4')
				{
					handle = l.findStaticGetter(owner,name,type);
				} else
				{
					handle = l.findStaticSetter(owner,name,type);
				}
			}
			// The site's last parameter is the long key; dropArguments inserts an ignored long at
			// that position so the handle accepts the site's full argument list.
			return MethodHandles.dropArguments(handle,t.parameterCount()-1,long.class);
		} catch (Exception ex)
		{
			// The message names the exception class and whichever member had been resolved when it
			// failed.
			StringBuilder buffer = new StringBuilder();
			buffer.append(ex.getClass().getName());
			buffer.append(" : ");
			buffer.append(field != null? field.toString():(method != null? method.toString()
					:" null "));
			buffer.append(" : ");
			buffer.append(ex.toString());
			throw new RuntimeException(buffer.toString());
		}
	}
	/**
	 * a holds one call's arguments with the key boxed as the last element; after setTarget, later
	 * calls on the same site go straight to the resolved handle cast to t, while this first call
	 * spreads a into the handle itself.
	 */
	private static Object bootstrapInvoke21(MethodHandles.Lookup l, MutableCallSite s, String c, MethodType t, Object[] a)
	{
		MethodHandle handle = null;
		try
		{
			handle = resolveHandle(l, s, c, t, ((Long)a[a.length-1]).longValue());
			s.setTarget(MethodHandles.explicitCastArguments(handle,t));
			return handle.asSpreader(Object[].class,a.length).invoke(a);
		} catch (Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	/**
	 * Collects each call's arguments into an Object[] and prefixes lookup, site, descriptor and
	 * type, matching the parameter list that invokeType declares for the handle from invokeHandle.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup l, String c, MethodType t)
	{
		MutableCallSite result = new MutableCallSite(t);
		try
		{
			final MethodHandle handle = MethodHandles.insertArguments(
					invokeHandle().asCollector(Object[].class,t.parameterCount()),
					0,
					l,
					result,
					c,
					t);
			result.setTarget(MethodHandles.explicitCastArguments(handle,t));
		} catch (Exception ex)
		{
			throw new RuntimeException(new StringBuilder()
					.append("")
					.append(" : ")
					.append(c)
					.append(" : ")
					.append(t.toString())
					.toString(),ex);
		}
		return result;
	}

	/**
	 * The unchecked cast lets a checked Throwable escape undeclared; the return type lets callers
	 * write throw rethrow(ex).
	 */
	private static <T extends Throwable>RuntimeException rethrow(final Throwable thrown)
	throws T
	{
		throw (T) thrown;
	}

	/**
	 * Cell 0 caches the call site whose target maps the int and long keys to text; a LinkageError
	 * while creating it is cached as well, so every later call rethrows the same error instead of
	 * retrying.
	 */
	private static String decodeStringAt(int arg1, long arg2)
	{
		CallSiteLinkage cacheEntry = CallSiteLinkage.cells.get(0);
		if (cacheEntry == null)
		{
			try
			{
				final MethodHandles.Lookup lookup = MethodHandles.lookup();
				final Object callSite = CallSiteLinkage.site(bootstrapHandle(),lookup,"",decodeStringType());
				cacheEntry = CallSiteLinkage.keep(0, callSite, null);
			} catch (LinkageError ex)
			{
				cacheEntry = CallSiteLinkage.keep(0, null, ex);
			}
		}
		try
		{
			return(java.lang.String) ((CallSite)cacheEntry.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable ex)
		{
			throw CallSiteLinkage.pass(ex);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 caches the handle to the bootstrap method on Strings, typed by bootstrapType;
		// reflective failures are converted to LinkageErrors before being cached.
		CallSiteLinkage cacheEntry = CallSiteLinkage.cells.get(1);
		if (cacheEntry == null)
		{
			try
			{
				final MethodHandles.Lookup methodHandles = MethodHandles.lookup();
				final MethodHandle handle = methodHandles.findStatic(Strings.class, "bootstrap",bootstrapType());
				cacheEntry = CallSiteLinkage.keep(1, handle, null);
			} catch (ReflectiveOperationException ex)
			{
				cacheEntry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError ex)
			{
				cacheEntry = CallSiteLinkage.keep(1, null, ex);
			}
		}
		return (MethodHandle) cacheEntry.get();
	}

	private static MethodType bootstrapType()
	{
		final Class[] types = new Class[]
		{
			MethodHandles.Lookup.class, String.class, MethodType.class
		}
;
		return MethodType.methodType(CallSite.class,types);
	}

	private static MethodType decodeStringType()
	{
		final Class[] types = new Class[]
		{
			int.class, long.class
		}
;
		return MethodType.methodType(String.class,types);
	}

	private static MethodHandle invokeHandle()
	{
		// Cell 2 caches the handle that bootstrap places first on each new call site, with the
		// same caching of failures as the other cells.
		CallSiteLinkage cacheEntry = CallSiteLinkage.cells.get(2);
		if (cacheEntry == null)
		{
			try
			{
				final MethodHandles.Lookup methodHandles = MethodHandles.lookup();
				final MethodHandle handle = methodHandles.findStatic(CallSiteLinker6.class,"",invokeType());
				cacheEntry = CallSiteLinkage.keep(2, handle, null);
			} catch (ReflectiveOperationException ex)
			{
				cacheEntry = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError ex)
			{
				cacheEntry = CallSiteLinkage.keep(2, null, ex);
			}
		}
		return (MethodHandle) cacheEntry.get();
	}

	private static MethodType invokeType()
	{
		final Class[] types = new Class[]
		{
			MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
		}
;
		return MethodType.methodType(Object.class,types);
	}

	/**
	 * Each cell holds either a value or the LinkageError raised while creating it, never retried.
	 */
	private static final class CallSiteLinkage
	{
		final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object arg1, LinkageError arg2)
		{
			super();
			value = arg1;
			error = arg2;
		}

		static CallSiteLinkage keep(int arg1, Object arg2, LinkageError arg3)
		{
			// compareAndSet keeps the first entry stored for a cell; a thread that loses the race
			// gets the winner's entry, so all callers share one result.
			cells.compareAndSet(arg1, null, new CallSiteLinkage(arg2, arg3));
			return cells.get(arg1);
		}

		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
		 * the third argument; non-Error failures are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle arg1, Object... args)
		{
			try
			{
				Object returnOb = arg1.invokeWithArguments(args);
				if ( !(returnOb instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if ( ! ((CallSite)returnOb).getTarget().type().equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
				return returnOb;
			} catch (Error ex)
			{
				throw ex;
			} catch (Throwable ex)
			{
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Requires a handle with at least two parameters, the first a Lookup, and passes its
		 * result through an identity handle for the class in args[2], which casts it to that
		 * class.
		 */
		static Object constant(MethodHandle arg1, Object... args)
		{
			try
			{
				if (arg1.type().parameterCount() < 2 || arg1.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				Object returnOb = MethodHandles.identity((Class<?>)args[2]).invoke(arg1.invokeWithArguments(args));
				return returnOb;
			} catch (Error ex)
			{
				throw ex;
			} catch (Throwable ex)
			{
				throw new BootstrapMethodError(ex);
			}
		}

		/**
		 * Prefers a LinkageError cause; otherwise maps each reflective exception to its matching
		 * error, for example NoSuchFieldException to NoSuchFieldError, defaulting to
		 * IncompatibleClassChangeError, and attaches the cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException arg1)
		{
			if (arg1.getCause() instanceof LinkageError)
			{
				return (LinkageError)arg1.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(arg1.getMessage());
			if (arg1 instanceof IllegalAccessException)
			{
				linkageError = new IllegalAccessError(arg1.getMessage());
			}
			if (arg1 instanceof NoSuchMethodException)
			{
				linkageError = new NoSuchMethodError(arg1.getMessage());
			}
			if (arg1 instanceof NoSuchFieldException)
			{
				linkageError = new NoSuchFieldError(arg1.getMessage());
			}
			linkageError.initCause((arg1.getCause() == null) ? arg1 : arg1.getCause());
			return linkageError;
		}

		/**
		 * Same unchecked-cast rethrow as rethrow above, used by the cell lookups.
		 */
		static <T extends Throwable>RuntimeException pass(final Throwable arg1)
		throws T
		{
			throw (T) arg1;
		}
	}
}
