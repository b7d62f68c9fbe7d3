package app.linkage;

// The characters a Context writes or a parsed string literal collects.
class TagStream {
	final StringBuilder text = new StringBuilder();

	@Override
	public String toString() {
		return text.toString();
	}
}
