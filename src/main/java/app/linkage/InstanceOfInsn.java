/*
 * Instruction node for an instanceof check that names its two operands and dispatches to the
 * visitor's matching visit overload.
 */
package app.linkage;

public class InstanceOfInsn extends TypeInstruction {

    private static final long serialVersionUID = 1L;

    public InstanceOfInsn(ListNode parent, int handle, Node2 type) {
        super(parent, handle, type);
    }

    public InstanceOfInsn(int symbolIndex, int lhsId, Node2 value) {
        super(symbolIndex, lhsId, value);
    }

    @Override
    public String describe() {
        // Example output: "instanceof:a:b" for operands a and b.
        return "instanceof:" + firstOperand + ":" + secondOperand;
    }

    @Override
    public void accept(InsnVisitor visitor) throws ParseError {
        visitor.visit(this);
    }
}
