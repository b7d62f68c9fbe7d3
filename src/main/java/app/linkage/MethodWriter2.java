package app.linkage;

// Rewrites calls to an original method into calls to a static replacement that takes the receiver first.
abstract class MethodWriter2 {
	protected String methodDescriptor;
	protected String ownerClassName;
	protected String targetClassName;
	protected String targetMethodName;
	protected int methodRefIndex;
	protected ConstantPool constPool;

	MethodWriter2(ClassContext context, MethodInfo original, MethodInfo replacement) throws AccessException {
		if (!AccessFlags.isStatic(replacement.getInfo().getAccessFlags())) {
			throw new AccessException("replacement is not static: " + replacement.getInfo().getName());
		}
		this.ownerClassName = original.className;
		this.targetClassName = replacement.className;
		this.targetMethodName = replacement.getInfo().getName();
		this.constPool = context.pool;
	}

	// A new method's code: the method ref is made again in its pool on the next call.
	public void resetFrame(ConstantPool pool, AttributeLookup attribute) {
		this.constPool = pool;
		this.methodRefIndex = 0;
	}
}
