package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

// An annotation element value kept as an index into its class's constant pool.
abstract class NumericTag {
	final char tag;
	final ConstantPool constantPool;

	NumericTag(char tag, ConstantPool pool) {
		this.tag = tag;
		this.constantPool = pool;
	}

	abstract Object toJavaValue(ClassLoader loader, CacheRegistry registry, Method method);

	abstract Class<?> javaClass(ClassLoader loader);

	public abstract void writeTo(TagOutput output) throws IOException;

	public abstract void acceptVisitor(TagVisitor visitor);
}
