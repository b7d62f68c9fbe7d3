package app.linkage;

import java.util.Set;

// The result of merging a value that is still uninitialized: a copy of it, standing for it in the new frame.
class CopiedValue extends Value {
	final Value value;

	CopiedValue(Value value) {
		this.value = value;
	}

	@Override
	public int getKind() {
		return value.getKind();
	}

	@Override
	public int getSize(TagReader pool) {
		return value.getSize(pool);
	}

	@Override
	public boolean isReference() {
		return value.isReference();
	}

	@Override
	public boolean isSameType(Value other) {
		return value.isSameType(other instanceof CopiedValue ? ((CopiedValue) other).value : other);
	}

	@Override
	public void markMerged(int offset) {
		value.markMerged(offset);
	}

	@Override
	public String descriptor() {
		return value.descriptor();
	}

	@Override
	String describe(Set<Value> seen) {
		return value.describe(seen);
	}
}
