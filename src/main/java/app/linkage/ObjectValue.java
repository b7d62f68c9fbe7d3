package app.linkage;

import java.util.Set;

public class ObjectValue extends NamedValue
{
	int value;
	/**
	 * Set only by markMerged when its argument equals value, and never cleared afterwards; once
	 * set, merge() no longer copies this value.
	 */
	boolean merged;

	/**
	 * Constructs an {@code ObjectValue} from a value and the name of the object's type.
	 * @param value the value returned by {@link #getSize(TagReader)} and {@link #getValue()}
	 * @param name the type name
	 */
	ObjectValue(int value, String name)
	{
		super(name);
		this.value = value;
		this.merged = false;
	}
	
	public ObjectValue copy() {
		// The copy starts unmerged, even when this value has been marked merged.
		return new ObjectValue(value, getName());
	}

	@Override
	public int getKind()
	{
		return 8;
	}

	/**
	 * Returns the size of an object value
	 */
	@Override
	public int getSize(TagReader classIndexDeduce)
	{
		return value;
	}

	/**
	 * Returns a wrapper around a plain {@code NamedValue} once this value has been
	 * marked as merged, otherwise a wrapper around a copy of this value.
	 */
	@Override
	public Value merge()
	{
		if (merged)
			return new MergedValue(new NamedValue(getName()));
		else
			return new CopiedValue(copy());
	}

	@Override
	public boolean isReference()
	{
		return true;
	}

	@Override
	public boolean isSameType(Value value2)
	{
		if (value2 instanceof ObjectValue) {
			ObjectValue ov2 = (ObjectValue) value2;
			// Both the value and the type name must match; UninitThisValue instances also pass the
			// instanceof check.
			return value == ov2.value && getName().equals(ov2.getName());
		} else
			return false;
	}

	public int getValue()
	{
		return this.value;
	}

	@Override
	public void markMerged(int value2)
	{
		if (value2 == value)
			this.merged = true;
	}

	@Override
	String describe(Set<Value> s)
	{
		return getName() + "," + value;
	}
}
