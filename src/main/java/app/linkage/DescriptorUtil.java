package app.linkage;

// Builds method descriptors.
class DescriptorUtil {
	// "(" and the descriptors of the types, without the closing parenthesis' return type.
	static String parametersOf(ReadContext[] types) {
		StringBuilder sb = new StringBuilder("(");
		if (types != null) {
			for (ReadContext t : types) {
				sb.append(TypeNames.descriptorOf(t));
			}
		}
		return sb.append(')').toString();
	}

	// Puts the class (dotted or internal name) in front of the descriptor's parameters.
	static String insertParameter(String className, String descriptor) {
		return "(L" + className.replace('.', '/') + ";" + descriptor.substring(1);
	}
}
