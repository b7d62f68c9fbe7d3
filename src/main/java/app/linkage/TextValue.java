package app.linkage;

// The text kept for a host object, as ObjectTextHolder hands it out.
public class TextValue {

	private final Object text;

	public TextValue(Object text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return String.valueOf(text);
	}
}
