package app.linkage;

// A node that joins a left node with a list of others.
public abstract class Combiner extends Node2 {
	private static final long serialVersionUID = 1L;

	protected final Node2 left;
	protected final ListNode right;

	protected Combiner(int symbolIndex, Node2 left, ListNode right) {
		super(symbolIndex);
		this.left = left;
		this.right = right;
	}
}
