package app.linkage;

// The LineNumberTable: each entry's start offset (the shifted part) and its line.
class LineNumberAttr extends InstructionList {
	final int[] lines;

	LineNumberAttr(int[] startOffsets, int[] lines) {
		super(startOffsets);
		this.lines = lines;
	}
}
