package app.linkage;

import java.io.Serializable;

// A node of the script parser's syntax tree.
public abstract class Node2 implements Serializable {
	private static final long serialVersionUID = 1L;

	final int symbolIndex;

	protected Node2(int symbolIndex) {
		this.symbolIndex = symbolIndex;
	}

	// Hands this node to the visitor's method for its kind.
	public abstract void accept(InsnVisitor visitor) throws ParseError;
}
