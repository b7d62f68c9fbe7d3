package app.linkage;

// A bridged method that may not be called.
class InvocationAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	InvocationAccessException(IllegalAccessException cause) {
		super(cause.getMessage(), cause);
	}
}
