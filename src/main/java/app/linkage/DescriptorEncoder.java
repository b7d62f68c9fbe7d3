package app.linkage;

// The JVM descriptor of a class ("I", "[D", "Ljava/lang/String;"), as field and method signatures spell it.
public final class DescriptorEncoder {

	private DescriptorEncoder() {
	}

	public static String descriptorOf(Class type) {
		if (type.isArray()) return type.getName().replace('.', '/');
		if (type == void.class) return "V";
		if (type == boolean.class) return "Z";
		if (type == byte.class) return "B";
		if (type == char.class) return "C";
		if (type == short.class) return "S";
		if (type == int.class) return "I";
		if (type == long.class) return "J";
		if (type == float.class) return "F";
		if (type == double.class) return "D";
		return "L" + type.getName().replace('.', '/') + ";";
	}

	public static String descriptorOf(Class returnType, Class[] parameterTypes) {
		StringBuilder b = new StringBuilder("(");
		for (Class p : parameterTypes) b.append(descriptorOf(p));
		return b.append(')').append(descriptorOf(returnType)).toString();
	}
}
