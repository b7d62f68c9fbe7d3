package app.linkage;

// The class being compiled or edited: its name and its constant pool.
class ClassContext {
	final String className;
	final ConstantPool pool;

	ClassContext(String className, ConstantPool pool) {
		this.className = className;
		this.pool = pool;
	}
}
