package app.linkage;

// A node that applies a type to an operand: firstOperand is the operand's handle, secondOperand the type.
public abstract class TypeInstruction extends Node2 {
	private static final long serialVersionUID = 1L;

	protected final int firstOperand;
	protected final Node2 secondOperand;

	// A node appended to its parent's list.
	protected TypeInstruction(ListNode parent, int handle, Node2 type) {
		super(parent.symbolIndex);
		this.firstOperand = handle;
		this.secondOperand = type;
		parent.children.add(this);
	}

	protected TypeInstruction(int symbolIndex, int operand, Node2 type) {
		super(symbolIndex);
		this.firstOperand = operand;
		this.secondOperand = type;
	}

	public abstract String describe();

	@Override
	public String toString() {
		return describe();
	}
}
