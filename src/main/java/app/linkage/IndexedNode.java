package app.linkage;

// A numbered slot of a scope's frame, owned by the scope's outermost context.
class IndexedNode extends Node {
	final Scope context;

	IndexedNode(int index, Scope context) {
		super(index);
		this.context = context;
	}
}
