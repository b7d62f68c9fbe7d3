package app.linkage;

// A Java type as the bytecode pieces see it: its name, its superclass and its interfaces.
class ReadContext {
	static final ReadContext INT = new ReadContext("int", null);
	static final ReadContext LONG = new ReadContext("long", null);
	static final ReadContext FLOAT = new ReadContext("float", null);
	static final ReadContext DOUBLE = new ReadContext("double", null);
	static final ReadContext BOOLEAN = new ReadContext("boolean", null);
	static final ReadContext OBJECT = new ReadContext("java.lang.Object", null);

	private final String name;
	final ReadContext superclass;
	final ReadContext[] interfaces;

	ReadContext(String name, ReadContext superclass, ReadContext... interfaces) {
		this.name = name;
		this.superclass = superclass;
		this.interfaces = interfaces;
	}

	String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
