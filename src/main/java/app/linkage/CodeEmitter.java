package app.linkage;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;

// Walks and edits a method's code (Javassist's CodeIterator), with the library's exceptions.
class CodeEmitter {
	private final CodeIterator iterator;

	CodeEmitter(javassist.bytecode.CodeAttribute code) {
		this.iterator = code.iterator();
	}

	void moveTo(int position) {
		iterator.move(position);
	}

	void insert(byte[] code) throws BytecodeException {
		try {
			iterator.insert(code);
		} catch (BadBytecode e) {
			throw new BytecodeException(e.getMessage());
		}
	}

	// Opens n bytes at the current position; returns where they start.
	int insertGap(int n) throws BytecodeException {
		try {
			return iterator.insertGap(n);
		} catch (BadBytecode e) {
			throw new BytecodeException(e.getMessage());
		}
	}

	void writeByte(int value, int index) {
		iterator.writeByte(value, index);
	}

	void writeShort(int value, int index) {
		iterator.write16bit(value, index);
	}

	int next() throws BytecodeException {
		try {
			return iterator.next();
		} catch (BadBytecode e) {
			throw new BytecodeException(e.getMessage());
		}
	}
}
