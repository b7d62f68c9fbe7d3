package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

import org.junit.jupiter.api.Test;

class ReflectionLayerTest {

	static class Base {
		private int inherited = 3;
	}

	static class Target extends Base {
		private int count = 5;
		private static String label = "start";

		private int add(int a, int b) {
			return count + a + b;
		}

		static String describe(String what) {
			return "a " + what;
		}
	}

	static class TargetBinding extends MemberBinding {
		final MemberAccessor count = bindField("count", false, int.class);
		final MemberAccessor label = bindStaticField("label", BindMode.DEFAULT, String.class);
		final Invoker add = bindMethod("add", false, int.class, int.class, int.class);
		final Invoker describe = bindMethod("describe", false, String.class, String.class);

		TargetBinding() {
			super(Target.class);
		}

		int readCount(Object target) {
			return count.getInt(target);
		}

		Object callAdd(Object target, int a, int b) {
			return add.invoke(target, new Object[]{a, b});
		}

		int readBoth(Object target) {
			return count.getInt(target) + add.hashCode();
		}
	}

	@Test
	void accessorReadsAndWritesAFieldByName() {
		Target target = new Target();
		MemberAccessor count = new MemberAccessor(Target.class, "count", false, false, int.class);
		assertFalse(count.isFailed());
		assertEquals("count", count.getMemberName());
		assertEquals(5, count.getInt(target));
		count.setInt(target, 9);
		assertEquals(9, count.getInt(target));
	}

	@Test
	void accessorSearchesSuperclassesOnlyWhenAsked() {
		Target target = new Target();
		assertTrue(new MemberAccessor(Target.class, "inherited", false, false, int.class).isFailed());
		assertEquals(3, new MemberAccessor(Target.class, "inherited", true, false, int.class).getInt(target));
	}

	@Test
	void missingMemberLeavesAFailedAccessorAndReadsRefuse() {
		MemberAccessor wrongType = new MemberAccessor(Target.class, "count", true, false, long.class);
		MemberAccessor notStatic = new MemberAccessor(Target.class, "count", true, true, int.class);
		MemberAccessor hidden = new MemberAccessor(Target.class, Strings.get(73), true, false, int.class);
		assertTrue(wrongType.isFailed());
		assertTrue(notStatic.isFailed());
		assertTrue(hidden.isFailed());
		assertThrows(IllegalStateException.class, () -> hidden.getInt(new Target()));
	}

	@Test
	void bindingReadsWritesAndInvokesItsTargetClass() {
		TargetBinding binding = new TargetBinding();
		Target target = new Target();
		assertEquals(Target.class, binding.getTargetClass());
		assertEquals(5, binding.readCount(target));
		binding.label.setObject(null, "changed");
		assertEquals("changed", Target.label);
		assertEquals(8, binding.callAdd(target, 1, 2));
		assertEquals("a test", binding.describe.invoke(new Object[]{"test"}));
		assertTrue(binding.describe.isStatic());
		assertEquals("(II)I", binding.add.getDescriptor());
	}

	@Test
	void methodNotFoundLeavesAFailedInvoker() {
		Invoker wrongReturn = new Invoker(Target.class, "add", false, long.class, int.class, int.class);
		assertThrows(IllegalStateException.class, () -> wrongReturn.invoke(new Target(), new Object[]{1, 2}));
	}

	@Test
	void rewriterTurnsMethodsOfOneBoundFieldIntoDirectAccess() {
		AccessRewriter rewriter = new AccessRewriter(new TargetBinding());
		rewriter.rewriteMethods();
		MethodNode readCount = method(rewriter, "readCount");
		MethodNode callAdd = method(rewriter, "callAdd");
		MethodNode readBoth = method(rewriter, "readBoth");
		FieldInsnNode read = (FieldInsnNode) first(readCount, FieldInsnNode.class);
		assertEquals(Opcodes.GETFIELD, read.getOpcode());
		assertEquals("count", read.name);
		assertEquals("I", read.desc);
		MethodInsnNode call = (MethodInsnNode) first(callAdd, MethodInsnNode.class);
		assertEquals(Opcodes.INVOKEVIRTUAL, call.getOpcode());
		assertEquals("add", call.name);
		assertEquals("(II)I", call.desc);
		// two bound fields: left as it was, still going through the accessor
		assertEquals("app/linkage/ReflectionLayerTest$TargetBinding", ((FieldInsnNode) first(readBoth, FieldInsnNode.class)).owner);
	}

	private static MethodNode method(AccessRewriter rewriter, String name) {
		for (MethodNode mn : (List<MethodNode>) (List) rewriter.classNode.methods) {
			if (mn.name.equals(name)) return mn;
		}
		throw new AssertionError(name);
	}

	private static AbstractInsnNode first(MethodNode mn, Class<?> type) {
		List<AbstractInsnNode> found = new ArrayList<>();
		for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (type.isInstance(insn)) found.add(insn);
		}
		return found.get(0);
	}
}
