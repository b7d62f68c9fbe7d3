package app.linkage;

// An expression node of the compiler that emits the bytecode storing its value through a call.
abstract class AbstractNode {
	// Emits the call that hands this value on at index 0; returns the local slots or stack words used.
	abstract int emitCall(ReadContext type, String methodName, CodeWriter cb, ReadContext[] paramTypes, ClassContext ctx) throws CodeException;

	// The same for a call that takes the value alone.
	abstract int emitEmptyCall(ReadContext type, String methodName, CodeWriter cb, ClassContext ctx) throws CodeException;
}
