/*
 * Combiner instruction that can only be made through create, which wraps the single value in a new
 * ListNode as the child list. Visitors receive it through their matching overload.
 */
package app.linkage;

public class NewObjectInsn extends Combiner {

    private static final long serialVersionUID = 1L;

    private NewObjectInsn(int symbolIndex, Node2 parent, ListNode children) {
        super(symbolIndex, parent, children);
    }

    public static NewObjectInsn create(int symbolIndex, Node2 left, Node2 value) {
        return new NewObjectInsn(symbolIndex, left, new ListNode(value));
    }

    @Override
    public void accept(InsnVisitor visitor) throws ParseError {
        visitor.visit(this);
    }
}
