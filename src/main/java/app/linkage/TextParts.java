package app.linkage;

// Pieces that tag texts are built from.
public class TextParts {
	public static final String SEPARATOR = " ";
}
