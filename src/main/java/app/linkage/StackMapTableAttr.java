package app.linkage;

// The StackMapTable's frame offsets.
class StackMapTableAttr extends InstructionList {
	StackMapTableAttr(int... frameOffsets) {
		super(frameOffsets);
	}

	// Only the frames move, the one at baseOffset too: an insertion before an existing frame.
	void shiftFrameOffsets(int baseOffset, int delta) throws BytecodeException {
		shiftOffsets(baseOffset, delta, true);
	}
}
