package app.linkage;

import java.util.List;
import java.util.Set;

// A type variable of the stack-map analysis: a reference type worked out from what is stored into it.
abstract class TypeNode extends Value {
	public abstract void emitStore(Value source);

	public abstract Target getTarget();

	public abstract boolean isWide();

	public abstract void visitType(String typeName, CacheRegistry registry) throws BytecodeException;

	protected abstract Slot peek(int index);

	public abstract Value loadElement(int index) throws AccessException;

	public abstract int countFrom(List<Value> seen, int index, CacheRegistry counts) throws AccessException;

	abstract String descriptorFor(Set<Value> active);

	@Override
	public boolean isSameType(Value value) {
		return value.isReference() && descriptor().equals(value.descriptor());
	}

	@Override
	String describe(Set<Value> seen) {
		return descriptorFor(seen);
	}
}
