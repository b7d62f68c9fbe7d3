// Stand-in for the client's hidden string table. The real texts are hidden on purpose and stay hidden:
// get(id) gives a neutral placeholder made from the id alone, and bootstrap binds every
// (int,long)->String hidden-string site to get(int), the long dropped. It decodes nothing.
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class Strings {

	private Strings() {
	}

	public static String get(int id) {
		return "#" + id;
	}

	public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws ReflectiveOperationException {
		MethodHandle get = MethodHandles.lookup().findStatic(Strings.class, "get", MethodType.methodType(String.class, int.class));
		return new ConstantCallSite(MethodHandles.dropArguments(get, 1, long.class).asType(type));
	}
}
