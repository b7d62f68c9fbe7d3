package app.linkage;

// Packs a method's arguments, read from their local slots, into an Object[] on the stack.
class ArgEmitter {
	private static final String BOXES = "I:java/lang/Integer J:java/lang/Long F:java/lang/Float D:java/lang/Double Z:java/lang/Boolean B:java/lang/Byte C:java/lang/Character S:java/lang/Short";

	// Returns the stack words the packing takes at most.
	static int emitArgs(CodeWriter cb, ReadContext[] params, int firstSlot) {
		int count = params == null ? 0 : params.length;
		cb.pushInt(count);
		cb.addAnewarray("java.lang.Object");
		int slot = firstSlot;
		int words = 1;
		for (int i = 0; i < count; i++) {
			cb.addOpcode(0x59); // dup
			cb.pushInt(i);
			int size = cb.loadLocal(slot, params[i]);
			String desc = TypeNames.descriptorOf(params[i]);
			int at = BOXES.indexOf(desc + ":");
			if (desc.length() == 1 && at >= 0) {
				String box = BOXES.substring(at + 2).split(" ")[0];
				cb.addInvokestatic(box, "valueOf", "(" + desc + ")L" + box + ";");
			}
			cb.addOpcode(0x53); // aastore
			slot += size;
			words = Math.max(words, 3 + size);
		}
		return words;
	}
}
