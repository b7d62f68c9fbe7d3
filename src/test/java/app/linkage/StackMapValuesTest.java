package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StackMapValuesTest {
	@Test
	void unmergedObjectValueMergesToAnUninitializedCopy() {
		ConstantPool pool = new ConstantPool("a.Code");
		ObjectValue made = new ObjectValue(12, "a.Thing");
		made.markMerged(30);
		Value merged = made.merge();
		assertInstanceOf(CopiedValue.class, merged);
		assertEquals(8, merged.getKind());
		assertEquals(12, merged.getSize(pool));
		assertTrue(merged.isSameType(made));
	}

	@Test
	void mergedObjectValueMergesToTheInitializedClass() {
		ConstantPool pool = new ConstantPool("a.Code");
		ObjectValue made = new ObjectValue(12, "a.Thing");
		made.markMerged(12);
		Value merged = made.merge();
		assertInstanceOf(MergedValue.class, merged);
		assertEquals(7, merged.getKind());
		assertEquals("a.Thing", pool.pool.getClassInfo(merged.getSize(pool)));
		assertFalse(made.copy().merged);
	}

	@Test
	void objectValuesAreTheSameTypeOnlyWithTheSameOffsetAndName() {
		ObjectValue made = new ObjectValue(12, "a.Thing");
		assertTrue(made.isSameType(new ObjectValue(12, "a.Thing")));
		assertFalse(made.isSameType(new ObjectValue(13, "a.Thing")));
		assertFalse(made.isSameType(new NamedValue("a.Thing")));
	}

	@Test
	void uninitThisIsMergedOnlyByItsOwnConstructorCall() {
		UninitThisValue self = new UninitThisValue("a.Thing");
		assertEquals(6, self.getKind());
		assertEquals("uninit:this", self.copy().toString());
		self.markMerged(0);
		assertInstanceOf(CopiedValue.class, self.merge());
		self.markMerged(-1);
		assertInstanceOf(MergedValue.class, self.merge());
	}

	@Test
	void arrayOfAClassValueIsItsArrayDescriptor() throws Exception {
		Value array = ArrayWrapper.wrap(new NamedValue("a.Thing"));
		assertEquals("[La/Thing;", array.descriptor());
		assertEquals("[[La/Thing;", ArrayWrapper.wrap(array).descriptor());
		assertSame(array, ArrayWrapper.wrap(Holder.wrap(array)));
	}

	@Test
	void arrayOfAValueWithNoClassIsABadStore() {
		assertThrows(BytecodeException.class, () -> ArrayWrapper.wrap(new CopiedValue(new NamedValue("a.Thing"))));
	}

	private static Map<String, ReadContext> types(ReadContext... ts) {
		Map<String, ReadContext> m = new HashMap<>();
		for (ReadContext t : ts) {
			m.put(t.getName(), t);
		}
		return m;
	}

	@Test
	void constraintSetResolvesToTheOneCandidateLeft() {
		ReadContext a = new ReadContext("a.A", null), b = new ReadContext("a.B", null);
		ConstraintSet set = new ConstraintSet(types(a, b));
		assertEquals(ConstraintValue.ANY.getType(), set.getType());
		assertTrue(set.refine(ConstraintValue.of(b)));
		assertSame(b, set.getType());
		assertEquals("a.B", set.toString());
	}

	@Test
	void constraintSetFallsBackWhenNoCandidateFits() {
		ReadContext base = new ReadContext("a.Base", null);
		ReadContext a = new ReadContext("a.A", base), c = new ReadContext("a.C", base);
		ConstraintSet set = new ConstraintSet(types(a), ConstraintValue.of(base));
		assertTrue(set.refine(ConstraintValue.of(c)));
		assertSame(base, set.getType());
	}

	@Test
	void constraintSetWithoutFallbackFailsAnEmptyIntersection() {
		ReadContext a = new ReadContext("a.A", null), c = new ReadContext("a.C", null);
		ConstraintSet set = new ConstraintSet(types(a));
		assertFalse(set.refine(ConstraintValue.of(c)));
		assertSame(ConstraintValue.ANY.getType(), set.getType());
		assertSame(ConstraintValue.CONFLICT, set.meet(ConstraintValue.of(c)));
	}

	@Test
	void meetingTwoSetsKeepsTheCommonCandidatesAndReportsTheChange() {
		ReadContext a = new ReadContext("a.A", null), b = new ReadContext("a.B", null), c = new ReadContext("a.C", null);
		ConstraintSet left = new ConstraintSet(types(a, b, c));
		ConstraintSet right = new ConstraintSet(types(a, b));
		assertSame(left, left.meet(right));
		assertEquals(right, left);
		assertTrue(left.consumeChanged());
		assertFalse(left.consumeChanged());
	}
}
