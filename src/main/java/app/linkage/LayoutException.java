package app.linkage;

/** A layout can't place its container's children (more children than cells). */
public class LayoutException extends RuntimeException {

	public LayoutException(String message) {
		super(message);
	}
}
