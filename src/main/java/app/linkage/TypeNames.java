package app.linkage;

// Field descriptors of types: "I", "D", "[J", "Ljava/lang/String;".
class TypeNames {
	private static final String PRIMITIVES = "int:I long:J float:F double:D boolean:Z byte:B char:C short:S void:V";

	static String descriptorOf(ReadContext type) {
		String name = type.getName();
		if (name.endsWith("[]")) {
			return "[" + descriptorOf(new ReadContext(name.substring(0, name.length() - 2), null));
		}
		int at = PRIMITIVES.indexOf(name + ":");
		if (at == 0 || at > 0 && PRIMITIVES.charAt(at - 1) == ' ') {
			return PRIMITIVES.substring(at + name.length() + 1, at + name.length() + 2);
		}
		return "L" + name.replace('.', '/') + ";";
	}
}
