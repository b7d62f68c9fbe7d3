package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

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
	void stringTagWritesQuotedAndParsesIntoThePoolAsTheGivenType() throws Exception {
		ConstantPool pool = new ConstantPool("a.Script");
		TagStream out = new TagStream();
		new StringTag("say \"hi\"").writeTo(new Context(out));
		assertEquals("\"say \\\"hi\\\"\"", out.toString());

		int text = new StringTag(out.toString()).parseValue(pool, new ReadContext("java.lang.String", ReadContext.OBJECT));
		assertEquals("say \"hi\"", pool.pool.getStringInfo(text));
		int number = new StringTag("2.5").parseValue(pool, ReadContext.DOUBLE);
		assertEquals(2.5, pool.pool.getDoubleInfo(number));
		int single = new StringTag("2.5").parseValue(pool, ReadContext.FLOAT);
		assertEquals(2.5f, pool.pool.getFloatInfo(single));
	}

	@Test
	void stringTagThatDoesNotParseGivesNoEntry() {
		ConstantPool pool = new ConstantPool("a.Script");
		assertEquals(0, new StringTag("not a literal").parseValue(pool, ReadContext.INT));
	}
}
