package app.linkage;

import java.util.Set;

// An initialized object of a named class (or an array type given by its descriptor).
class NamedValue extends Value {
	private final String name;

	NamedValue(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	@Override
	public boolean isSameType(Value value) {
		return value.getKind() == 7 && value instanceof NamedValue && name.equals(((NamedValue) value).name);
	}

	@Override
	public String descriptor() {
		return name;
	}

	@Override
	String describe(Set<Value> seen) {
		return name;
	}
}
