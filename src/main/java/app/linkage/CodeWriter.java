package app.linkage;

import javassist.bytecode.Bytecode;

// A growing piece of bytecode against a constant pool (Javassist's Bytecode), with the emit calls
// of the compiler's nodes.
class CodeWriter extends Bytecode {
	// Values are handed on to the array at the bottom of the stack through java.lang.reflect.Array.
	static final String OWNER = "java/lang/reflect/Array";

	CodeWriter(ConstantPool pool, int stackSize, int localVars) {
		super(pool.pool, stackSize, localVars);
	}

	void pushInt(int value) {
		addIconst(value);
	}

	void emitDouble(double value) {
		addLdc2w(value);
	}

	// Calls owner.name(Object, int, value) on the array, index and value on the stack.
	void emit(String owner, String name, String valueDescriptor) {
		addInvokestatic(owner, name, "(Ljava/lang/Object;I" + valueDescriptor + ")V");
	}

	// Calls owner.name(Object, value) on the array and value on the stack.
	void emitOp(String owner, String name, String valueDescriptor) {
		addInvokestatic(owner, name, "(Ljava/lang/Object;" + valueDescriptor + ")V");
	}

	void emitMember(String owner, String name, String descriptor) {
		addInvokestatic(owner, name, descriptor);
	}

	// Loads the local at slot; returns the slot after it.
	int emitLoadValue(int slot, ReadContext type) {
		return slot + loadLocal(slot, type);
	}

	void visitIndex(int slot) {
		addAload(slot);
	}

	void visitOpcode(int opcode) {
		addOpcode(opcode);
	}

	void loadObject(int slot) {
		addAload(slot);
	}

	void storeObject(int slot) {
		addAstore(slot);
	}

	// Loads the local of the given type at slot; returns the slots it takes.
	int loadLocal(int slot, ReadContext type) {
		switch (TypeNames.descriptorOf(type).charAt(0)) {
		case 'J': addLload(slot); return 2;
		case 'D': addDload(slot); return 2;
		case 'F': addFload(slot); return 1;
		case 'L': case '[': addAload(slot); return 1;
		default: addIload(slot); return 1;
		}
	}

	void storeLocal(int slot, ReadContext type) {
		switch (TypeNames.descriptorOf(type).charAt(0)) {
		case 'J': addLstore(slot); break;
		case 'D': addDstore(slot); break;
		case 'F': addFstore(slot); break;
		case 'L': case '[': addAstore(slot); break;
		default: addIstore(slot);
		}
	}

	byte[] getCode() {
		return get();
	}
}
