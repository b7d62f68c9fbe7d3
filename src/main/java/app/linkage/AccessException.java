package app.linkage;

// A member that the code edit can't reach or call the way it needs to.
class AccessException extends Exception {
	private static final long serialVersionUID = 1L;

	AccessException(String message) {
		super(message);
	}
}
