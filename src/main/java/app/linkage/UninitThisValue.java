/*
 * An ObjectValue fixed at value -1. It reports kind 6, size 0 and the description "uninit:this",
 * and its copies keep this type.
 */
package app.linkage;

import java.util.Set;

public class UninitThisValue extends ObjectValue
{

	UninitThisValue(String name)
	{
		super(-1, name);
	}

	@Override
	public ObjectValue copy()
	{
		return new UninitThisValue(getName());
	}

	@Override
	public int getKind()
	{
		return 6;
	}

	@Override
	public int getSize(TagReader classIndexDeduce)
	{
		return 0;
	}

	@Override
	String describe(Set<Value> s)
	{
		return "uninit:this";
	}
}
