package app.linkage;

import java.util.Map;

import javassist.bytecode.ConstPool;

// A class file's constant pool: Javassist's ConstPool, under the names the bytecode pieces call.
class ConstantPool implements TagReader {
	final ConstPool pool;

	ConstantPool(String className) {
		this.pool = new ConstPool(className);
	}

	int getInteger(int index) {
		return pool.getIntegerInfo(index);
	}

	int addInteger(int value) {
		return pool.addIntegerInfo(value);
	}

	public int addDouble(double value) {
		return pool.addDoubleInfo(value);
	}

	int addFloat(float value) {
		return pool.addFloatInfo(value);
	}

	int addLong(long value) {
		return pool.addLongInfo(value);
	}

	public int addClass(String className) {
		return pool.addClassInfo(className);
	}

	int addNameAndType(String name, String descriptor) {
		return pool.addNameAndTypeInfo(name, descriptor);
	}

	int addMethodRef(int classIndex, int nameAndTypeIndex) {
		return pool.addMethodrefInfo(classIndex, nameAndTypeIndex);
	}

	int addString(String value) {
		return pool.addStringInfo(value);
	}

	// Copies entry index, and the entries it refers to, into dest with class names renamed by classNames.
	int copyEntry(int index, ConstantPool dest, Map<String, String> classNames) {
		return pool.copy(index, dest.pool, classNames);
	}
}
