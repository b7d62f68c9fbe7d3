package app.linkage;

// The result of merging a value whose constructor has run: the initialized object it became.
class MergedValue extends NamedValue {
	final NamedValue value;

	MergedValue(NamedValue value) {
		super(value.getName());
		this.value = value;
	}
}
