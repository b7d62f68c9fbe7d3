/*
 * Holds the state of a method's code attribute: four int offsets, the instruction list, and the
 * optional line-number, local-variable and stack-map tables picked from the attribute lookup by
 * name. shiftOffsets moves every position past an insertion point by delta and forwards the same
 * call to the instructions and to each table that exists, while shiftFrameOffsets forwards only to
 * the two stack-map tables.
 */
package app.linkage;

class CodeAttribute {
	int startOffset;
	int lengthOffset;
	int handlerOffset;
	int exceptionOffset;

	InstructionList instructions;

	LineNumberAttr lineNumberTable;
	LocalVarAttr localVariableTable;
	LocalVarAttr localVariableTypeTable;

	StackMapTableAttr stackMapTable;
	StackMapAttr stackMap;

	/**
	 * Each table is cast to its own type, so a lookup result of another type throws
	 * ClassCastException here, and a null result leaves that table null.
	 */
	CodeAttribute(int maxStack, int maxLocals, int codeLength, int exceptionCount, InstructionList code, AttributeLookup attrs) {
		this.startOffset = maxStack;
		this.handlerOffset = maxLocals;
		this.exceptionOffset = codeLength;
		this.lengthOffset = exceptionCount;
		this.instructions = code;

		lineNumberTable = (LineNumberAttr)attrs.find("LineNumberTable");
		localVariableTable = (LocalVarAttr)attrs.find("LocalVariableTable");
		localVariableTypeTable = (LocalVarAttr)attrs.find("LocalVariableTypeTable");
		stackMapTable = (StackMapTableAttr)attrs.find("StackMapTable");
		stackMap = (StackMapAttr)attrs.find("StackMap");
	}

	/**
	 * An offset moves when it lies after baseOffset, or equals it and strict is true. With
	 * baseOffset 10 and delta 3, an offset of 12 becomes 15, while 10 becomes 13 only when strict.
	 */
	void shiftOffsets(int baseOffset, int delta, boolean strict) throws BytecodeException {
		if(baseOffset < startOffset || ((baseOffset == startOffset) && strict)) {
			startOffset += delta;
		}
		if(baseOffset < handlerOffset || ((baseOffset == handlerOffset) && strict)) {
			handlerOffset += delta;
		}
		if(baseOffset < exceptionOffset || ((baseOffset == exceptionOffset) && strict)) {
			exceptionOffset += delta;
		}
		if(baseOffset < lengthOffset || ((baseOffset == lengthOffset) && strict)) {
			lengthOffset += delta;
		}

		instructions.shiftOffsets(baseOffset, delta, strict);

		if(lineNumberTable != null) {
			lineNumberTable.shiftOffsets(baseOffset, delta, strict);
		}

		if(localVariableTable != null) {
			localVariableTable.shiftOffsets(baseOffset, delta, strict);
		}

		if(localVariableTypeTable != null) {
			localVariableTypeTable.shiftOffsets(baseOffset, delta, strict);
		}

		if(stackMapTable != null) {
			stackMapTable.shiftOffsets(baseOffset, delta, strict);
		}

		if(stackMap != null) {
			stackMap.shiftOffsets(baseOffset, delta, strict);
		}
	}

	/**
	 * Leaves the offsets, the instructions, the line-number table and both local-variable tables
	 * unchanged.
	 */
	void shiftFrameOffsets(int baseOffset, int delta) throws BytecodeException {
		if(stackMapTable != null) {
			stackMapTable.shiftFrameOffsets(baseOffset, delta);
		}

		if(stackMap != null) {
			stackMap.shiftFrameOffsets(baseOffset, delta);
		}
	}
}
