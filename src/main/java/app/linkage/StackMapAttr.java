package app.linkage;

// The older StackMap attribute: frame offsets, shifted as the StackMapTable's.
class StackMapAttr extends StackMapTableAttr {
	StackMapAttr(int... frameOffsets) {
		super(frameOffsets);
	}
}
