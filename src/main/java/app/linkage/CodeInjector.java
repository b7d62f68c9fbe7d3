package app.linkage;

import java.util.ArrayList;
import java.util.List;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.Type;

// What AccessRewriter needs to know of descriptors to write direct calls: argument types, and the load
// and return instructions that fit a type.
public final class CodeInjector {

	private CodeInjector() {
	}

	// the argument type descriptors of a method descriptor
	public static List<String> argumentTypes(String methodDescriptor) {
		List<String> types = new ArrayList<>();
		for (Type t : Type.getArgumentTypes(methodDescriptor)) types.add(t.getDescriptor());
		return types;
	}

	// the return instruction for a method's return type, or for a field's type
	public static int returnOpcodeFor(String descriptor) {
		Type type = descriptor.startsWith("(") ? Type.getReturnType(descriptor) : Type.getType(descriptor);
		return type.getOpcode(Opcodes.IRETURN);
	}

	// the load instruction for a local of this type
	public static int loadOpcodeFor(String descriptor) {
		return Type.getType(descriptor).getOpcode(Opcodes.ILOAD);
	}
}
