package app.linkage;

// Receives each annotation element value that accepts it.
interface TagVisitor {
	void visit(BooleanTag tag);

	void visit(ByteTag tag);
}
