package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BytecodeAttributesTest {
	@Test
	void nestHostReadFromItsBytesCopiesIntoAnotherPoolRenamed() throws Exception {
		ConstantPool source = new ConstantPool("a.Inner");
		int host = source.addClass("a.Outer");
		byte[] bytes = { 0, 0, 0, 2, (byte) (host >> 8), (byte) host };
		NestHostAttribute read = new NestHostAttribute(source, source.pool.addUtf8Info(NestHostAttribute.NAME),
				new DataInputStream(new ByteArrayInputStream(bytes)));
		assertEquals(host, read.getHostIndex());

		ConstantPool dest = new ConstantPool("b.Inner");
		NestHostAttribute copy = (NestHostAttribute) read.remap(dest, Map.of("a/Outer", "b/Outer"));
		assertEquals("b.Outer", dest.pool.getClassInfo(copy.getHostIndex()));
		assertSame(dest, copy.getConstantPool());
	}

	@Test
	void nestMembersCopyEveryMemberIntoAnotherPool() throws Exception {
		ConstantPool source = new ConstantPool("a.Outer");
		source.addInteger(7);
		int first = source.addClass("a.Outer$One");
		int second = source.addClass("a.Outer$Two");
		byte[] bytes = { 0, 0, 0, 6, 0, 2, (byte) (first >> 8), (byte) first, (byte) (second >> 8), (byte) second };
		NestMembersAttribute read = new NestMembersAttribute(source, source.pool.addUtf8Info(NestMembersAttribute.NAME),
				new DataInputStream(new ByteArrayInputStream(bytes)));

		ConstantPool dest = new ConstantPool("a.Outer");
		NestMembersAttribute copy = (NestMembersAttribute) read.remap(dest, new HashMap<>());
		assertEquals(2, copy.getMemberCount());
		assertEquals("a.Outer$One", dest.pool.getClassInfo(copy.getMember(0)));
		assertEquals("a.Outer$Two", dest.pool.getClassInfo(copy.getMember(1)));
	}

	@Test
	void codeAttributeShiftsEveryOffsetPastAnInsertion() throws Exception {
		InstructionList code = new InstructionList(0, 4, 10);
		LineNumberAttr lines = new LineNumberAttr(new int[] { 0, 10 }, new int[] { 1, 2 });
		LocalVarAttr locals = new LocalVarAttr(new int[] { 0, 10 }, new int[] { 12, 2 });
		StackMapTableAttr frames = new StackMapTableAttr(4, 10);
		Map<String, Object> attrs = new HashMap<>();
		attrs.put("LineNumberTable", lines);
		attrs.put("LocalVariableTable", locals);
		attrs.put("StackMapTable", frames);
		CodeAttribute attr = new CodeAttribute(2, 3, 12, 0, code, new AttributeLookup(3, attrs));

		attr.shiftOffsets(4, 3, false);
		assertArrayEquals(new int[] { 0, 4, 13 }, code.offsets);
		assertArrayEquals(new int[] { 0, 13 }, lines.offsets);
		assertArrayEquals(new int[] { 0, 13 }, locals.offsets);
		assertArrayEquals(new int[] { 15, 2 }, locals.lengths);
		assertArrayEquals(new int[] { 4, 13 }, frames.offsets);
		assertEquals(15, attr.exceptionOffset);
	}

	@Test
	void strictShiftAlsoMovesTheOffsetAtTheInsertion() throws Exception {
		InstructionList code = new InstructionList(0, 4);
		StackMapAttr frames = new StackMapAttr(4);
		CodeAttribute attr = new CodeAttribute(2, 3, 8, 0, code, new AttributeLookup(3, Map.of("StackMap", frames)));
		attr.shiftOffsets(4, 3, true);
		assertArrayEquals(new int[] { 0, 7 }, code.offsets);
		attr.shiftFrameOffsets(7, 2);
		assertArrayEquals(new int[] { 9 }, frames.offsets);
	}

	@Test
	void accessFlagsChangeOnlyTheAccessBits() {
		int flags = AccessFlags.PRIVATE | AccessFlags.STATIC | AccessFlags.FINAL;
		int widened = AccessFlags.toPublic(flags);
		assertTrue(AccessFlags.isPublic(widened));
		assertFalse(AccessFlags.isPrivate(widened));
		assertTrue(AccessFlags.isStatic(widened) && AccessFlags.isFinal(widened));
		assertTrue(AccessFlags.isPackagePrivate(AccessFlags.clearAccess(widened)));
	}
}
