package app.linkage;

// Code offsets (instruction starts, branch targets) that move when bytes are put into the code.
class InstructionList {
	final int[] offsets;

	InstructionList(int... offsets) {
		this.offsets = offsets;
	}

	// An insertion of delta bytes at baseOffset moves every offset past it; strict moves one at it too.
	void shiftOffsets(int baseOffset, int delta, boolean strict) throws BytecodeException {
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = shifted(offsets[i], baseOffset, delta, strict);
		}
	}

	static int shifted(int offset, int baseOffset, int delta, boolean strict) throws BytecodeException {
		if (baseOffset < offset || baseOffset == offset && strict) {
			offset += delta;
			if (offset < 0 || offset > 0xFFFF) {
				throw new BytecodeException("code offset out of range: " + offset);
			}
		}
		return offset;
	}
}
