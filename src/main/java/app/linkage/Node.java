package app.linkage;

// A slot of a scope's frame.
abstract class Node {
	final int index;

	Node(int index) {
		this.index = index;
	}
}
