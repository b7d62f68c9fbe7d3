package app.linkage;

// A script or value that can't be parsed.
public class ParseError extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseError(String message) {
		super(message);
	}
}
