package app.linkage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// The bridged methods of a class: its public methods whose names start with the three-character prefix
// and a number (e.g. "brg12_name"), in the order of that number.
class TargetDescriptor {
	private final Class<?> targetClass;
	private final Method[] methods;

	TargetDescriptor(Class<?> targetClass, String prefix) {
		this.targetClass = targetClass;
		List<Method> found = new ArrayList<>();
		for (Method m : targetClass.getMethods()) {
			String n = m.getName();
			if (n.length() > 4 && n.startsWith(prefix) && Character.isDigit(n.charAt(3))) {
				found.add(m);
			}
		}
		found.sort(Comparator.comparingInt(m -> number(m.getName())));
		this.methods = found.toArray(new Method[0]);
	}

	private static int number(String name) {
		int end = 3;
		while (end < name.length() && Character.isDigit(name.charAt(end))) {
			end++;
		}
		return Integer.parseInt(name.substring(3, end));
	}

	Method[] getMethods() {
		return methods;
	}

	Class<?> getTargetClass() {
		return targetClass;
	}
}
