package app.linkage;

// Walks the parser's syntax tree: one method per node kind.
public interface InsnVisitor {
	void visit(InstanceOfInsn node) throws ParseError;

	void visit(NewObjectInsn node) throws ParseError;
}
