package app.linkage;

// The base of the client's bindings onto the game: each subclass names one game class and binds the
// fields and methods it uses by name. A member that can't be found leaves a failed accessor or invoker
// behind (MemberAccessor.isFailed, Invoker.isFailed); the binding itself is still made.
public abstract class MemberBinding {

	private final Class targetClass;

	protected MemberBinding(Class targetClass) {
		this.targetClass = targetClass;
		ClassCache.cache.put(getClass(), this);
	}

	public Class getTargetClass() {
		return targetClass;
	}

	// an instance field of the target class; inherited: also searched in its superclasses
	protected MemberAccessor bindField(String name, boolean inherited, Class type) {
		return new MemberAccessor(targetClass, name, inherited, false, type);
	}

	// a static field of the target class
	protected MemberAccessor bindStaticField(String name, boolean inherited, Class type) {
		return new MemberAccessor(targetClass, name, inherited, true, type);
	}

	// a method of the target class (static or not, as it is declared); inherited: also searched in its superclasses
	protected Invoker bindMethod(String name, boolean inherited, Class returnType, Class... parameterTypes) {
		return new Invoker(targetClass, name, inherited, returnType, parameterTypes);
	}
}
