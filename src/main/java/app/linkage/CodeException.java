package app.linkage;

// The compiler can't emit code for a node.
class CodeException extends Exception {
	private static final long serialVersionUID = 1L;

	CodeException(String message) {
		super(message);
	}
}
