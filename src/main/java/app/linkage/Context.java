package app.linkage;

// Writes literals in the script's form, and parses one back into its value.
class Context {
	final TagStream out;

	Context(TagStream out) {
		this.out = out;
	}

	void writeString(String value) throws ParseError {
		out.text.append('"');
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.text.append('\\');
			} else if (c == '\n') {
				throw new ParseError("line break in string");
			}
			out.text.append(c);
		}
		out.text.append('"');
	}

	// A quoted string (its characters collected in scratch), true/false, or a number.
	static Object parse(String text, TagStream scratch) throws ParseError {
		String t = text.trim();
		if (t.length() >= 2 && t.charAt(0) == '"' && t.charAt(t.length() - 1) == '"') {
			for (int i = 1; i < t.length() - 1; i++) {
				char c = t.charAt(i);
				if (c == '\\') {
					c = t.charAt(++i);
				}
				scratch.text.append(c);
			}
			return scratch.toString();
		}
		if (t.equals("true") || t.equals("false")) {
			return Boolean.valueOf(t);
		}
		try {
			if (t.contains(".") || t.contains("e") || t.contains("E")) {
				return Double.valueOf(t);
			}
			return Long.valueOf(t);
		} catch (NumberFormatException e) {
			throw new ParseError("not a literal: " + text);
		}
	}
}
