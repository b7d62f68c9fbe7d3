package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TagValuesTest {
	@Test
	void booleanTagRoundTripsThroughItsPoolAndWrittenForm() throws Exception {
		ConstantPool pool = new ConstantPool("a.Annotated");
		BooleanTag tag = new BooleanTag(true, pool);
		BooleanTag reread = new BooleanTag(tag.index, pool);
		assertTrue(reread.getValue());
		assertEquals(Boolean.TYPE, reread.javaClass(null));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tag.writeTo(new TagOutput(bytes, pool));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals('Z', in.readByte());
		assertTrue(new BooleanTag(in.readUnsignedShort(), pool).getValue());
	}

	@Test
	void byteTagRoundTripsThroughItsPoolAndWrittenForm() throws Exception {
		ConstantPool pool = new ConstantPool("a.Annotated");
		ByteTag tag = new ByteTag((byte) -5, pool);
		assertEquals((byte) -5, new ByteTag(tag.index, pool).getValue());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		tag.writeTo(new TagOutput(bytes, pool));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals('B', in.readByte());
		assertEquals((byte) -5, new ByteTag(in.readUnsignedShort(), pool).getValue());
	}

	@Test
	void tagsDispatchToTheirVisitorMethod() {
		ConstantPool pool = new ConstantPool("a.Annotated");
		List<String> seen = new ArrayList<>();
		TagVisitor visitor = new TagVisitor() {
			public void visit(BooleanTag tag) { seen.add("Z" + tag); }
			public void visit(ByteTag tag) { seen.add("B" + tag); }
		};
		new ByteTag((byte) 3, pool).acceptVisitor(visitor);
		new BooleanTag(pool).acceptVisitor(visitor);
		assertEquals(List.of("B3", "Zfalse"), seen);
	}

	@Test
	void stringTagWritesQuotedAndParsesIntoThePoolAsTheGivenType() throws Exception {
		ConstantPool pool = new ConstantPool("a.Script");
		TagStream out = new TagStream();
		new StringTag("say \"hi\"").writeTo(new Context(out));
		assertEquals("\"say \\\"hi\\\"\"", out.toString());

		int text = new StringTag(out.toString()).parseValue(pool, new ReadContext("java.lang.String", ReadContext.OBJECT));
		assertEquals("say \"hi\"", pool.pool.getStringInfo(text));
		int number = new StringTag("2.5").parseValue(pool, ReadContext.DOUBLE);
		assertEquals(2.5, pool.pool.getDoubleInfo(number));
	}

	@Test
	void stringTagThatDoesNotParseGivesNoEntry() {
		ConstantPool pool = new ConstantPool("a.Script");
		assertEquals(0, new StringTag("not a literal").parseValue(pool, ReadContext.INT));
	}
}
