package app.linkage;

import java.util.Map;

// A code attribute's nested attributes by name, and its max_locals.
class AttributeLookup {
	private final int maxLocals;
	private final Map<String, Object> attributes;

	AttributeLookup(int maxLocals, Map<String, Object> attributes) {
		this.maxLocals = maxLocals;
		this.attributes = attributes;
	}

	Object find(String name) {
		return attributes.get(name);
	}

	int getMaxLocals() {
		return maxLocals;
	}
}
