package app.linkage;

import java.util.HashMap;
import java.util.Map;

// A type constraint of the inference: one exact type, or ANY (no constraint), UNKNOWN (not met yet)
// or CONFLICT (no type fits).
class ConstraintValue {
	static final ConstraintValue ANY = new ConstraintValue(ReadContext.OBJECT);
	static final ConstraintValue UNKNOWN = new ConstraintValue(null);
	static final ConstraintValue CONFLICT = new ConstraintValue(null);

	private final ReadContext type;

	ConstraintValue(ReadContext type) {
		this.type = type;
	}

	static ConstraintValue of(ReadContext type) {
		return type == ReadContext.OBJECT ? ANY : new ConstraintValue(type);
	}

	public ReadContext getType() {
		return type;
	}

	public ConstraintValue getBase() {
		return this;
	}

	public int depth() {
		return 0;
	}

	public boolean isLeaf() {
		return true;
	}

	// A single type never changes once made.
	boolean consumeChanged() {
		return false;
	}

	// Whether every value of this type is also of c's type.
	public boolean isSubsetOf(ConstraintValue c) {
		if (c == ANY || this == CONFLICT || c == this) {
			return true;
		}
		if (type == null || c.getType() == null) {
			return false;
		}
		return collectEntries(type, null).containsKey(c.getType().getName());
	}

	public ConstraintValue meet(ConstraintValue c) {
		if (c == null || c == this || c == UNKNOWN || this == ANY && c == ANY) {
			return this;
		}
		if (this == UNKNOWN || this == ANY) {
			return c;
		}
		if (this == CONFLICT || c == CONFLICT) {
			return CONFLICT;
		}
		if (c instanceof ConstraintSet) {
			return c.meet(this);
		}
		if (isSubsetOf(c)) {
			return this;
		}
		return c.isSubsetOf(this) ? c : CONFLICT;
	}

	// The type and all its supertypes, by name, added to out (a new map when out is null).
	static Map<String, ReadContext> collectEntries(ReadContext t, Map<String, ReadContext> out) {
		if (out == null) {
			out = new HashMap<String, ReadContext>();
		}
		if (t != null && out.put(t.getName(), t) == null) {
			collectEntries(t.superclass, out);
			for (ReadContext i : t.interfaces) {
				collectEntries(i, out);
			}
		}
		return out;
	}

	static Map<String, ReadContext> intersect(Map<String, ReadContext> a, Map<String, ReadContext> b) {
		Map<String, ReadContext> out = new HashMap<String, ReadContext>(a);
		out.keySet().retainAll(b.keySet());
		return out;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o != null && o.getClass() == ConstraintValue.class && type != null && ((ConstraintValue) o).type != null
				&& type.getName().equals(((ConstraintValue) o).type.getName());
	}

	@Override
	public int hashCode() {
		return type == null ? System.identityHashCode(this) : type.getName().hashCode();
	}

	@Override
	public String toString() {
		return this == UNKNOWN ? "?" : this == CONFLICT ? "!" : type.getName();
	}
}
