package app.linkage;

// Bytecode that can't be read, edited or typed.
class BytecodeException extends Exception {
	private static final long serialVersionUID = 1L;

	BytecodeException(String message) {
		super(message);
	}
}
