/*
 * On an event, writes the stored index and then opcode 0xC3 to the writer and returns false. The
 * skip label goes to the superclass.
 */
package app.linkage;

class MonitorExitWriter extends ChainedHandler {
	final Label3 target;
	private final int index;

	MonitorExitWriter(Label3 target, Label3 skip, int index) {
		super(skip);
		this.target = target;
		this.index = index;
	}

	@Override
	protected boolean handleEvent(CodeWriter writer, int context) {
		writer.visitIndex(index);
		writer.visitOpcode(0xC3);
		return false;
	}
}
