package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import javassist.bytecode.AttributeInfo;

// A class-file attribute held as its raw bytes against a constant pool (Javassist's AttributeInfo).
abstract class ClassAttribute extends AttributeInfo {
	protected byte[] data;
	private final ConstantPool pool;

	ClassAttribute(ConstantPool pool, int nameIndex, DataInputStream input) throws IOException {
		super(pool.pool, nameIndex, input);
		this.pool = pool;
		this.data = get();
	}

	ClassAttribute(ConstantPool pool, String name, byte[] data) {
		super(pool.pool, name, data);
		this.pool = pool;
		this.data = data;
	}

	byte[] getData() {
		return data;
	}

	ConstantPool getConstantPool() {
		return pool;
	}

	// The same attribute written against another pool.
	public abstract ClassAttribute remap(ConstantPool pool, Map<String, String> classNames);
}
