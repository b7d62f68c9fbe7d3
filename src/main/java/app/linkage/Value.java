package app.linkage;

import java.util.Set;

// A verification type of the stack-map analysis (a local or stack entry at some offset).
abstract class Value {
	// The verification_type_info tag (7 an object, 8 an uninitialized object, 6 uninitialized this, 5 null);
	// an object of the class its descriptor names unless a kind of value says otherwise.
	public int getKind() {
		return 7;
	}

	// The u2 that follows the tag: a class index in pool, or an offset.
	public int getSize(TagReader pool) {
		return pool.addClass(Holder.toInternal(descriptor()));
	}

	public boolean isReference() {
		return true;
	}

	public abstract boolean isSameType(Value value);

	// The value as it stands after a merge of frames.
	public Value merge() {
		return this;
	}

	// Only uninitialized values are marked when the constructor of the object made at offset runs.
	public void markMerged(int offset) {
	}

	// The null type.
	public boolean isConstant() {
		return getKind() == 5;
	}

	public abstract String descriptor();

	abstract String describe(Set<Value> seen);

	@Override
	public String toString() {
		return describe(new java.util.HashSet<Value>());
	}
}
