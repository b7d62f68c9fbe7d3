package app.linkage;

// A LocalVariable(Type)Table: each variable's start offset and the length of code it lives in.
class LocalVarAttr extends InstructionList {
	final int[] lengths;

	LocalVarAttr(int[] startOffsets, int[] lengths) {
		super(startOffsets);
		this.lengths = lengths;
	}

	// A variable that starts before the insertion and reaches past it grows by delta.
	@Override
	void shiftOffsets(int baseOffset, int delta, boolean strict) throws BytecodeException {
		for (int i = 0; i < offsets.length; i++) {
			int start = offsets[i];
			offsets[i] = shifted(start, baseOffset, delta, strict);
			if (offsets[i] == start && baseOffset < start + lengths[i]) {
				lengths[i] += delta;
			}
		}
	}
}
