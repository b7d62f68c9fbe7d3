package app.linkage;

import java.util.ArrayList;
import java.util.List;

// A sequence of nodes, visited in order.
public class ListNode extends Node2 {
	private static final long serialVersionUID = 1L;

	final List<Node2> children = new ArrayList<>();

	public ListNode(Node2 first) {
		super(first == null ? 0 : first.symbolIndex);
		if (first != null) {
			children.add(first);
		}
	}

	@Override
	public void accept(InsnVisitor visitor) throws ParseError {
		for (Node2 child : children) {
			child.accept(visitor);
		}
	}
}
