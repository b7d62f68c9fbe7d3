package app.linkage;

// A method of a class being edited: its class, its class-file entry (Javassist's MethodInfo) and
// its parameter types.
class MethodInfo {
	final String className;
	private final javassist.bytecode.MethodInfo info;
	private final ReadContext[] parameterTypes;

	MethodInfo(ConstantPool pool, String className, String name, String descriptor, int accessFlags, ReadContext[] parameterTypes) {
		this.className = className;
		this.info = new javassist.bytecode.MethodInfo(pool.pool, name, descriptor);
		this.info.setAccessFlags(accessFlags);
		this.parameterTypes = parameterTypes;
	}

	javassist.bytecode.MethodInfo getInfo() {
		return info;
	}

	ReadContext[] getParameterTypes() {
		return parameterTypes;
	}
}
