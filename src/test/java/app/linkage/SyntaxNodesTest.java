package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SyntaxNodesTest {
	@Test
	void nodesDispatchToTheirVisitorMethodInListOrder() throws Exception {
		NewObjectInsn made = NewObjectInsn.create(1, null, null);
		ListNode body = new ListNode(made);
		InstanceOfInsn check = new InstanceOfInsn(body, 4, made);
		List<Object> seen = new ArrayList<>();
		body.accept(new InsnVisitor() {
			public void visit(InstanceOfInsn node) { seen.add(node.describe()); }
			public void visit(NewObjectInsn node) { seen.add(node); }
		});
		assertEquals(2, seen.size());
		assertSame(made, seen.get(0));
		assertEquals(check.describe(), seen.get(1));
		assertTrue(check.describe().startsWith("instanceof:4:"));
	}

	@Test
	void aVisitorErrorStopsTheWalk() {
		MissingFieldException missing = new MissingFieldException("count", null);
		ListNode body = new ListNode(new InstanceOfInsn(1, 2, null));
		List<Object> seen = new ArrayList<>();
		new InstanceOfInsn(body, 3, null);
		ParseError thrown = assertThrows(ParseError.class, () -> body.accept(new InsnVisitor() {
			public void visit(InstanceOfInsn node) throws ParseError { seen.add(node); throw missing; }
			public void visit(NewObjectInsn node) { seen.add(node); }
		}));
		assertSame(missing, thrown);
		assertEquals("count", missing.getFieldName());
		assertEquals(1, seen.size());
	}

	@Test
	void slotFactoryMakesNumberedSlotsOfTheOutermostScope() {
		Scope method = new Scope(null);
		Node[] slots = new SlotFactory2(new Scope(new Scope(method))).createSlots(3);
		assertInstanceOf(IndexedNode[].class, slots);
		assertEquals(2, slots[2].index);
		assertSame(method, ((IndexedNode) slots[0]).context);
	}
}
