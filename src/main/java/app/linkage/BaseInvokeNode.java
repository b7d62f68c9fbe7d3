package app.linkage;

// A node whose value comes from a static method of owner, given the receiver, optionally the extra
// type names and, when varArgs, the caller's arguments.
abstract class BaseInvokeNode extends AbstractNode {
	String owner;
	String[] extraTypes;
	boolean varArgs;

	// Pushes extraTypes as a String[]; returns the stack words it takes at most.
	int countArgs(CodeWriter cb) {
		cb.pushInt(extraTypes.length);
		cb.addAnewarray("java.lang.String");
		for (int i = 0; i < extraTypes.length; i++) {
			cb.addOpcode(0x59); // dup
			cb.pushInt(i);
			cb.addLdc(extraTypes[i]);
			cb.addOpcode(0x53); // aastore
		}
		return 4;
	}
}
