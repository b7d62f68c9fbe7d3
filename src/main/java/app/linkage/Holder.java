package app.linkage;

import java.util.Set;

// The element type of an array value: what an AALOAD from it gives.
class Holder extends Value {
	private final Value array;

	private Holder(Value array) {
		this.array = array;
	}

	// The element of array; the element of an ArrayWrapper is the type it wraps.
	static Value wrap(Value array) throws BytecodeException {
		if (!array.isReference()) {
			throw new BytecodeException("not an array: " + array);
		}
		if (array instanceof ArrayWrapper) {
			return ((ArrayWrapper) array).unwrap();
		}
		return new Holder(array);
	}

	static String toInternal(String name) {
		return name.replace('.', '/');
	}

	Value unwrap() {
		return array;
	}

	@Override
	public boolean isSameType(Value value) {
		return value instanceof Holder && array.isSameType(((Holder) value).array);
	}

	// The array's descriptor without its first dimension, as a class name for an object element.
	@Override
	public String descriptor() {
		String desc = array.descriptor();
		if (desc.startsWith("[L")) {
			return desc.substring(2, desc.length() - 1);
		}
		return desc.startsWith("[") ? desc.substring(1) : "java.lang.Object";
	}

	@Override
	String describe(Set<Value> seen) {
		return descriptor();
	}
}
