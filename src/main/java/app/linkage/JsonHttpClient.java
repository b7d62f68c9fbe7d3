/*
 * Posts a request object as JSON over HTTPS and parses the JSON reply into a caller-chosen type.
 * The base address, request method, header names and values and a log prefix are not literals:
 * each comes from a decodeText helper, which links a CallSite once through Strings.bootstrap,
 * keeps it or its LinkageError in a shared LinkageCell slot, and invokes its (int, long) target. A
 * second set of static helpers maps a packed long to a class, field or method: resolveName
 * XOR-decodes a cached definition into names, resolveClass, resolveField and resolveMethod parse
 * it and store the reflective result back in cache, and resolveHandle turns that into a
 * MethodHandle. bootstrap and invokeBootstrap link a MutableCallSite that resolves on its first
 * call and then rebinds itself to the direct handle.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.HttpsURLConnection;

/**
 * Instance state is only the Gson instance and the last connection; all linkage tables are static
 * and shared by every instance.
 */
public class JsonHttpClient {
	private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	/**
	 * Kept as a field so the catch block can still ask the same connection for its status; each
	 * send replaces it, so calls on one instance share it.
	 */
	HttpsURLConnection connection;

	/**
	 * Sends an object as JSON over HTTPS and reads the JSON answer
	 * 
	 * @param uri     Path appended to the base address
	 * @param data    Object serialized to JSON as the request body
	 * @param outType Class of return type
	 * @return The answer parsed into outType, the error body on status 403, or
	 *         null on other failures
	 */
	public <T extends ResponseData> T send(String uri, RequestData data, Class<T> outType) {
		try {
			// The base address comes from decodeText0 at run time and uri is appended exactly as
			// given, with no separator added between them.
			URL url = new URL(decodeText0(2331, 349507579760067L) + uri);
			String toString = gson.toJson(data);

			connection = (HttpsURLConnection) url.openConnection();

			// The request method, then two header name and value pairs, are all produced by the
			// decodeText helpers.
			connection.setRequestMethod(decodeText1(2332, 349507579760067L));
			connection.setRequestProperty(decodeText2(2333, 349507579760067L), decodeText3(2334, 349507579760067L));
			// The size header uses getBytes with the platform default charset, the same conversion
			// used when the body is written, so the announced length matches the bytes sent.
			connection.setRequestProperty(decodeText4(2335, 349507579760067L), "" + toString.getBytes().length);
			connection.setRequestProperty(decodeText5(2336, 349507579760067L), decodeText6(2337, 349507579760067L));

			connection.setUseCaches(false);
			connection.setDoInput(true);
			// Output must be enabled before getOutputStream is called; caches are turned off so
			// each call reaches the server.
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.write(toString.getBytes());
			wr.flush();
			// Closing the stream completes the request body before the response is read.
			wr.close();

			// Get Response
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer();
			while ((line = rd.readLine()) != null) {
				response.append(line);
				// readLine drops line breaks, so each line is followed by a carriage return
				// instead; JSON parsing treats it as whitespace.
				response.append('\r');
			}
			rd.close();
			return gson.fromJson(response.toString(), outType);
		} catch (Exception e) {
			try {
				// Only status 403 is parsed into outType, from the first line of the error stream;
				// any other failure is printed and ends in null.
				if (connection.getResponseCode() == 403) {
					Scanner reader = new Scanner(connection.getErrorStream());
					return gson.fromJson(reader.nextLine(), outType);
				}
				// Prints a decoded prefix followed by the numeric status code.
				System.out.println(decodeText7(2338, 349507579760067L) + connection.getResponseCode());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Status value read by verify; it starts at 0.
	 */
	private static int state = 0;
	/**
	 * Parallel slot tables: cache holds an unresolved String or, once resolved, a Class, Field or
	 * Method, and names holds the decoded definition for the same slot.
	 */
	private static final Object[] cache = new Object[5];
	private static final java.lang.String[] names = new java.lang.String[5];
	static {
		// The tables must be filled before any resolve call can run, so they are set up first
		// during class initialization.
		initTables();
		if (getState() != 0)
			setState(95);
	}

	public static void setState(int state) {
		JsonHttpClient.state = state;
	}

	public static int getState() {
		return state;
	}

	/**
	 * Returns 77 while state is 0 and 0 for any other state.
	 */
	public static int verify() {
		int status = getState();
		try {
			if (status == 0)
				return 77;
			return 0;
		} catch (GameException exception) {
			throw passThrough(exception);
		}
	}

	/**
	 * Returns its argument unchanged so a caller can write throw passThrough(exception).
	 */
	private static GameException passThrough(GameException exception) {
		return exception;
	}

	/**
	 * Decodes the definition of one slot into names, at most once: a slot that already has a name,
	 * or whose cache entry is no longer a String, is returned as it is.
	 */
	private static int resolveName(long packedDefinition) {
		// The bits from 46 up select the slot in cache and names.
		int index = (int) (packedDefinition >>> 46);
		if (names[index] != null)
			return index;
		Object cached = cache[index];
		if (!(cached instanceof String))
			return index;
		// A 6-bit selector taken from bits 42 to 47 chooses preKey through the table below;
		// selectors 0 to 62 each have their own case and 63 falls to default.
		int i = (int) (packedDefinition >>> 42 & 63);
		int preKey;
		{
			switch (i) {
			case 0:
				preKey = 5;
				break;
			case 1:
				preKey = 37;
				break;
			case 2:
				preKey = 43;
				break;
			case 3:
				preKey = 57;
				break;
			case 4:
				preKey = 39;
				break;
			case 5:
				preKey = 27;
				break;
			case 6:
				preKey = 51;
				break;
			case 7:
				preKey = 13;
				break;
			case 8:
				preKey = 40;
				break;
			case 9:
				preKey = 11;
				break;
			case 10:
				preKey = 22;
				break;
			case 11:
				preKey = 50;
				break;
			case 12:
				preKey = 47;
				break;
			case 13:
				preKey = 35;
				break;
			case 14:
				preKey = 2;
				break;
			case 15:
				preKey = 6;
				break;
			case 16:
				preKey = 7;
				break;
			case 17:
				preKey = 44;
				break;
			case 18:
				preKey = 20;
				break;
			case 19:
				preKey = 48;
				break;
			case 20:
				preKey = 32;
				break;
			case 21:
				preKey = 38;
				break;
			case 22:
				preKey = 24;
				break;
			case 23:
				preKey = 17;
				break;
			case 24:
				preKey = 21;
				break;
			case 25:
				preKey = 19;
				break;
			case 26:
				preKey = 10;
				break;
			case 27:
				preKey = 34;
				break;
			case 28:
				preKey = 41;
				break;
			case 29:
				preKey = 61;
				break;
			case 30:
				preKey = 33;
				break;
			case 31:
				preKey = 45;
				break;
			case 32:
				preKey = 8;
				break;
			case 33:
				preKey = 31;
				break;
			case 34:
				preKey = 55;
				break;
			case 35:
				preKey = 0;
				break;
			case 36:
				preKey = 23;
				break;
			case 37:
				preKey = 49;
				break;
			case 38:
				preKey = 9;
				break;
			case 39:
				preKey = 14;
				break;
			case 40:
				preKey = 59;
				break;
			case 41:
				preKey = 30;
				break;
			case 42:
				preKey = 52;
				break;
			case 43:
				preKey = 56;
				break;
			case 44:
				preKey = 54;
				break;
			case 45:
				preKey = 29;
				break;
			case 46:
				preKey = 3;
				break;
			case 47:
				preKey = 28;
				break;
			case 48:
				preKey = 63;
				break;
			case 49:
				preKey = 62;
				break;
			case 50:
				preKey = 12;
				break;
			case 51:
				preKey = 25;
				break;
			case 52:
				preKey = 26;
				break;
			case 53:
				preKey = 36;
				break;
			case 54:
				preKey = 4;
				break;
			case 55:
				preKey = 58;
				break;
			case 56:
				preKey = 60;
				break;
			case 57:
				preKey = 18;
				break;
			case 58:
				preKey = 53;
				break;
			case 59:
				preKey = 46;
				break;
			case 60:
				preKey = 1;
				break;
			case 61:
				preKey = 15;
				break;
			case 62:
				preKey = 16;
				break;
			default:
				preKey = 42;
				break;
			}
		}
		int w = preKey;
		int len = 6;
		int[] tk = new int[len];
		for (int x = 0; x < len; x++) {
			// Step x reads the 7-bit group at (5 - x) * 7, so x = 0 takes bits 35 to 41 and x = 5
			// takes bits 0 to 6.
			int ind = (len - x - 1) * 7;
			int ch = (int) (packedDefinition >>> ind & 127l);
			// Subtraction wraps modulo 128: a group of 3 with preKey 5 gives 3 - 5 = -2, then -2 +
			// 128 = 126.
			int n = ch - w;
			if (n < 0)
				n += 128;
			tk[x] = n;
		}
		char[] ch = ((java.lang.String) cached).toCharArray();
		for (int t = 0; t < ch.length; t++) {
			// The six key values repeat over the characters, and a zero key stops the XOR early,
			// leaving the remaining characters as stored.
			int k = tk[t % tk.length];
			if (k == 0)
				break;
			ch[t] ^= k;
		}
		// Once names holds the text, the early return above serves every later call for this slot.
		names[index] = new java.lang.String(ch);
		return index;
	}

	/**
	 * Slot 1 starts resolved as int.class with its name already set, so resolveName returns it at
	 * once; the other slots start as String entries and are decoded on first use.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Loads the class by its decoded name on first use and replaces the cache entry with the
	 * Class, so later calls return it directly; a load failure becomes a RuntimeException carrying
	 * only the message text.
	 */
	private static Class resolveClass(long packedDefinition) {
		Class ret = null;
		int index = resolveName(packedDefinition);
		Object cach = cache[index];
		try {
			if (cach instanceof String) {
				ret = Class.forName(names[index]);
				cache[index] = ret;
				return ret;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		ret = (Class) cach;
		return ret;
	}

	/**
	 * Looks only at fields declared by clz itself, of any access, and needs both the exact name
	 * and the exact type; returns the first match or null.
	 */
	private static Field findField(Class clz, String name, Class type) {
		Field f = null;
		Field[] fields = clz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
			if (fields[i].getName().equals(name) && fields[i].getType() == type) {
				f = fields[i];
				break;
			}
		return f;
	}

	/**
	 * Checks clz, then each of its interfaces depth first, in the order getInterfaces returns
	 * them.
	 */
	private static Field findFieldIncludingInterfaces(Class clz, String name, Class type) {
		Field f = findField(clz, name, type);
		if (f != null)
			return f;
		Class[] interfaces = clz.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				f = findFieldIncludingInterfaces(interfaces[i], name, type);
				if (f != null)
					return f;
			}
		return null;
	}

	/**
	 * Resolves a field once and keeps the Field in cache; the class ids inside the definition are
	 * themselves packed definitions written in base 36.
	 */
	private static Field resolveField(long packedDefinition) {
		int index = resolveName(packedDefinition);
		Object cach = cache[index];
		if (cach instanceof String) {
			// declaring class, field name and field type, separated by '\b'
			java.lang.String definition = names[index];
			int end = definition.indexOf('\b');
			Class dc = resolveClass(Long.parseLong(definition.substring(0, end), 36));
			int beg = end + 1;
			end = definition.indexOf('\b', beg);
			java.lang.String fieldName = definition.substring(beg, end);
			beg = end + 1;
			Class tc = resolveClass(Long.parseLong(definition.substring(beg), 36));
			Class clz = dc;
			// Searches each class up the superclass chain, trying its interfaces after the class
			// itself, and fails with a RuntimeException once java.lang.Object has been searched
			// without a match.
			while (true) {
				Field f = findField(clz, fieldName, tc);
				if (f != null) {
					cache[index] = f;
					return f;
				}
				Class[] interfaces = clz.getInterfaces();
				if (interfaces != null)
					for (int i = 0; i < interfaces.length; i++) {
						f = findFieldIncludingInterfaces(interfaces[i], fieldName, tc);
						if (f != null) {
							cache[index] = f;
							return f;
						}
					}
				if (clz.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(dc.getName()).append(' ').append(tc.getName())
							.append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				clz = clz.getSuperclass();
				// When getSuperclass returns null, as for an interface, the walk continues from
				// the class resolved by a fixed packed value.
				if (clz == null)
					clz = resolveClass(247169785385413l);
			}
		}
		return (Field) cach;
	}

	/**
	 * Matches on name, identical return type and identical parameter types in order, among
	 * declared methods only; returns the first match or null.
	 */
	private static Method findMethod(Class clz, String name, Class returnType, int pcount, Class[] ptypes) {
		Method m = null;
		Method[] methods = clz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
				Class[] ptypes0 = methods[i].getParameterTypes();
				if (ptypes0.length == pcount) {
					boolean same = true;
					for (int j = 0; j < pcount; j++)
						if (ptypes0[j] != ptypes[j]) {
							same = false;
							break;
						}
					if (same) {
						m = methods[i];
						break;
					}
				}
			}
		}
		return m;
	}

	private static Method findMethodIncludingInterfaces(Class clz, String name, Class returnType, int pcount,
			Class[] ptypes) {
		Method m = findMethod(clz, name, returnType, pcount, ptypes);
		if (m != null)
			return m;
		Class[] interfaces = clz.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethodIncludingInterfaces(interfaces[i], name, returnType, pcount, ptypes);
				if (m != null)
					return m;
			}
		return null;
	}

	/**
	 * Resolves a method once and keeps the Method in cache; as for fields, each class id in the
	 * definition is a base-36 packed definition.
	 */
	private static Method resolveMethod(long packedDefinition) {
		int index = resolveName(packedDefinition);
		Object cach = cache[index];
		if (cach instanceof String) {
			// declaring class, method name, parameter types and return type, each followed by '\b'
			java.lang.String definition = names[index];
			int end = definition.indexOf('\b');
			Class dc = resolveClass(Long.parseLong(definition.substring(0, end), 36));
			int beg = end + 1;
			end = definition.indexOf('\b', beg);
			java.lang.String name = definition.substring(beg, end);
			// Counts the separators after the name; for X\bm\bP\bR\b the loop finds two, so
			// typeCount is 2, pcount is 1, P is the single parameter type and R the return type.
			int typeCount = -1;
			int pos = end;
			do {
				typeCount++;
				pos++;
			} while ((pos = definition.indexOf('\b', pos)) > -1);
			int pcount = typeCount - 1;
			Class[] ptypes = new Class[pcount];
			Class rc = null;
			beg = end + 1;
			// The last type parsed stays in rc as the return type, while earlier ones fill ptypes.
			for (int i = 0; i < typeCount; i++) {
				int next = definition.indexOf('\b', beg);
				rc = resolveClass(Long.parseLong(definition.substring(beg, next), 36));
				if (i < pcount)
					ptypes[i] = rc;
				beg = next + 1;
			}
			Class clz = dc;
			// First pass: declared methods only, from the declaring class up to java.lang.Object.
			while (true) {
				Method m = findMethod(clz, name, rc, pcount, ptypes);
				if (m != null) {
					cache[index] = m;
					return m;
				}
				if (clz.getName().equals("java.lang.Object"))
					break;
				clz = clz.getSuperclass();
				if (clz == null) {
					clz = resolveClass(247169785385413l);
					continue;
				}
			}
			// Second pass, reached only when no class on the chain declares the method: the
			// interfaces of each class on the chain, searched depth first.
			clz = dc;
			while (true) {
				Class[] interfaces = clz.getInterfaces();
				if (interfaces != null)
					for (int i = 0; i < interfaces.length; i++) {
						Method m = findMethodIncludingInterfaces(interfaces[i], name, rc, pcount, ptypes);
						if (m != null) {
							cache[index] = m;
							return m;
						}
					}
				if (clz.getName().equals("java.lang.Object"))
					break;
				clz = clz.getSuperclass();
				if (clz == null)
					clz = resolveClass(247169785385413l);
			}
			// The message lists the declaring class, return type, name and parameter types of the
			// method that was not found.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(dc.getName()).append(' ').append(rc.getName())
					.append(' ').append(name).append('(');
			for (int i = 0; i < pcount; i++) {
				sb.append(ptypes[i].getName());
				if (i + 1 < pcount)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) cach;
	}

	/**
	 * Builds a MethodHandle for the member behind packedDefinition through caller's lookup, so
	 * caller's access rights apply; the first character of name picks the kind of access.
	 */
	private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callSite, java.lang.String name,
			MethodType type, long packedDefinition) {
		MethodHandle ret;
		Method m = null;
		Field f = null;
		try {
			// For fields, o gives an instance getter, v an instance setter, B a static getter and
			// D a static setter.
			switch (name.charAt(0)) {
			case 'o':
			case 'v':
			case 'B':
			case 'D':
				f = resolveField(packedDefinition);
				Class clz = f.getDeclaringClass();
				java.lang.String fname = f.getName();
				Class type0 = f.getType();
				switch (name.charAt(0)) {
				case 'o':
					ret = caller.findGetter(clz, fname, type0);
					break;
				case 'v':
					ret = caller.findSetter(clz, fname, type0);
					break;
				case 'B':
					ret = caller.findStaticGetter(clz, fname, type0);
					break;
				default:
					ret = caller.findStaticSetter(clz, fname, type0);
					break;
				}
				break;
			default:
				m = resolveMethod(packedDefinition);
				clz = m.getDeclaringClass();
				MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				java.lang.String methodName = m.getName();
				switch (name.charAt(0)) {
				case '\u00a4':
					ret = caller.findVirtual(clz, methodName, methodType);
					break;
				case 'p':
					ret = caller.findStatic(clz, methodName, methodType);
					break;
				default:
					ret = caller.findSpecial(clz, methodName, methodType, caller.lookupClass());
					break;
				}
			}
			// Call sites carry the packed long as their last argument; dropping a long at that
			// position lets the handle accept and ignore it, so its shape lines up with type.
			ret = MethodHandles.dropArguments(ret, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ")
					.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
		return ret;
	}

	/**
	 * Runs on the first call through a site; the last element of args is the boxed packed long
	 * that names the member.
	 */
	private static Object invokeBootstrap(Lookup caller, MutableCallSite callSite, java.lang.String name,
			MethodType type, Object[] args) {
		Object ret;
		try {
			MethodHandle handle = resolveHandle(caller, callSite, name, type,
					((Long) args[args.length - 1]).longValue());
			// Rebinding the site before invoking means every later call goes straight to the
			// member without resolving again.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// This first call is still served here, by spreading all of args, packed long
			// included, onto the handle.
			ret = handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable undeclared$) {
			throw rethrow(undeclared$);
		}
		return ret;
	}

	/**
	 * Returns a MutableCallSite whose initial target is invokeBootstrap with caller, the site
	 * itself, name and type bound in front and the call's own arguments collected into an Object[]
	 * of type.parameterCount() elements.
	 */
	private static CallSite bootstrap(Lookup caller, java.lang.String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try{
		callSite.setTarget(MethodHandles.explicitCastArguments(
				MethodHandles.insertArguments(
						getInvokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, caller,
						callSite, name, type),
				type));
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		}
		return callSite;
	}

	/**
	 * Throws t unchanged, checked or not, because the cast to a type variable is erased; the
	 * RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Returns text for its two arguments through the call site kept in cell slot 0, linked on the
	 * first call through getStringBootstrap with the (int, long)String site type; a LinkageError
	 * during linking is stored so each later call throws the same error.
	 */
	private static String decodeText0(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String shape, which LinkageCell.site has
			// already checked, and the cast to String is part of that shape.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t0) {
			// Whatever the target throws is rethrown as it is, without wrapping.
			throw LinkageCell.pass(t0);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 2.
	 */
	private static String decodeText1(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t1) {
			throw LinkageCell.pass(t1);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 3.
	 */
	private static String decodeText2(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t2) {
			throw LinkageCell.pass(t2);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 4.
	 */
	private static String decodeText3(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t3) {
			throw LinkageCell.pass(t3);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 5.
	 */
	private static String decodeText4(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t4) {
			throw LinkageCell.pass(t4);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 6.
	 */
	private static String decodeText5(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t5) {
			throw LinkageCell.pass(t5);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 7.
	 */
	private static String decodeText6(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t6) {
			throw LinkageCell.pass(t6);
		}
	}

	/**
	 * Works like decodeText0, using cell slot 8.
	 */
	private static String decodeText7(int arg1, long arg2) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8,
						LinkageCell.site(getStringBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t7) {
			throw LinkageCell.pass(t7);
		}
	}

	/**
	 * Holds either one linked value or the LinkageError that linking raised, so each slot is
	 * linked at most once and its result or failure is replayed afterwards.
	 */
	private static final class LinkageCell {
		/**
		 * Slots 0 and 2 to 8 hold text call sites, slot 1 the string bootstrap handle and slot 9
		 * the invoke bootstrap handle.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(10);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int id, Object value, LinkageError error) {
			// compareAndSet from null keeps only the first cell stored for an id; a thread that
			// lost the race gets the winner's cell back, so every caller sees one value per slot.
			cells.compareAndSet(id, null, new LinkageCell(value, error));
			return cells.get(id);
		}

		Object get() {
			if (error != null) {
				// Rethrowing the stored error makes a failed link fail the same way on every later
				// use.
				throw error;
			}
			return value;
		}

		/**
		 * Calls a bootstrap factory with args in the order lookup, name, type and requires a
		 * CallSite whose target type equals args[2]; Errors pass through as they are and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle factory, Object... args) {
			try {
				Object value = factory.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Needs a factory with at least two parameters whose first is a Lookup, then passes its
		 * result through the identity handle of the Class in args[2], which fails when the result
		 * does not fit that type.
		 */
		static Object constant(MethodHandle factory, Object... args) {
			try {
				if (factory.type().parameterCount() < 2
						|| factory.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
		 * anything else to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(error.getMessage());
			}
			// The new error keeps the original cause, or the reflective exception itself when
			// there is none.
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Looks up Strings.bootstrap with the (Lookup, String, MethodType)CallSite shape once, keeping
	 * the handle or the failure in slot 1.
	 */
	private static MethodHandle getStringBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType textSiteType() {
		Class<?>[] parameterTypes = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * Caches, in slot 9, a static method of this class with the invokeSiteType shape, or the
	 * failure to find it.
	 */
	private static MethodHandle getInvokeBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9,
						MethodHandles.lookup().findStatic(JsonHttpClient.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(9, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(9, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Matches invokeBootstrap's parameters, which bootstrap relies on when it binds the first four
	 * and collects the call's arguments into the Object[].
	 */
	private static MethodType invokeSiteType() {
		Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameterTypes);
	}
}
