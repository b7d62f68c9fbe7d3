package app.linkage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// A method of a game class bound by name and signature. A method that can't be found leaves the invoker
// failed, as MemberAccessor does; calling a failed invoker throws IllegalStateException.
public class Invoker {

	private final String name;
	private final String descriptor;
	private Method method;
	private boolean failed;

	public Invoker(Class owner, String name, boolean inherited, Class returnType, Class... parameterTypes) {
		this.name = name;
		this.descriptor = DescriptorEncoder.descriptorOf(returnType, parameterTypes);
		for (Class c = owner; c != null && method == null; c = inherited ? c.getSuperclass() : null) {
			try {
				Method m = c.getDeclaredMethod(name, parameterTypes);
				if (m.getReturnType() == returnType) method = m;
			} catch (NoSuchMethodException | SecurityException e) {
			}
		}
		ItemRegistry.items.add(this);
		if (method == null) {
			failed = true;
		} else {
			try {
				method.setAccessible(true);
			} catch (RuntimeException e) {
				failed = true;
			}
		}
	}

	public Object invoke(Object target, Object[] args) {
		if (failed) throw new IllegalStateException("unbound method " + name + descriptor);
		try {
			return method.invoke(isStatic() ? null : target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// a static method
	public Object invoke(Object[] args) {
		return invoke(null, args);
	}

	public boolean invokeBoolean(Object target, Object[] args) {
		return (Boolean) invoke(target, args);
	}

	public double invokeDouble(Object target, Object[] args) {
		return ((Number) invoke(target, args)).doubleValue();
	}

	public boolean isStatic() {
		return method != null && Modifier.isStatic(method.getModifiers());
	}

	public String getName() {
		return name;
	}

	public String getDescriptor() {
		return descriptor;
	}
}
