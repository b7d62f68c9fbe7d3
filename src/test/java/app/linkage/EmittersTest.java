package app.linkage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import javassist.bytecode.Bytecode;

import org.junit.jupiter.api.Test;

class EmittersTest {
	private final ConstantPool pool = new ConstantPool("a.Gen");
	private final ClassContext ctx = new ClassContext("a.Gen", pool);

	private static int u2(byte[] code, int at) {
		return ((code[at] & 0xFF) << 8) | (code[at + 1] & 0xFF);
	}

	@Test
	void arrayCallLoadsTheArgumentAndStoresItThroughArray() throws Exception {
		ArrayCallNode node = new ArrayCallNode();
		node.argCount = 1;
		CodeWriter cb = new CodeWriter(pool, 0, 0);
		int used = node.emitCall(ReadContext.DOUBLE, "setDouble", cb, new ReadContext[] { ReadContext.INT, ReadContext.DOUBLE }, ctx);
		assertEquals(5, used);
		byte[] code = cb.getCode();
		assertEquals(0x03, code[0]); // iconst_0
		assertEquals(0x28, code[1]); // dload_2
		assertEquals((byte) 0xB8, code[2]);
		assertEquals("setDouble", pool.pool.getMethodrefName(u2(code, 3)));
		assertEquals("(Ljava/lang/Object;ID)V", pool.pool.getMethodrefType(u2(code, 3)));
	}

	@Test
	void arrayCallPastTheLastArgumentEmitsNothing() throws Exception {
		ArrayCallNode node = new ArrayCallNode();
		node.argCount = 2;
		CodeWriter cb = new CodeWriter(pool, 0, 0);
		assertEquals(0, node.emitCall(ReadContext.INT, "setInt", cb, new ReadContext[] { ReadContext.INT, ReadContext.INT }, ctx));
		assertEquals(0, cb.getCode().length);
	}

	@Test
	void doubleConstantPushesItsValueFromThePool() throws Exception {
		CodeWriter cb = new CodeWriter(pool, 0, 0);
		assertEquals(2, new DoubleConstant(1.5).emitEmptyCall(ReadContext.DOUBLE, "fill", cb, ctx));
		byte[] code = cb.getCode();
		assertEquals(0x14, code[0]); // ldc2_w
		assertEquals(1.5, pool.pool.getDoubleInfo(u2(code, 1)));
		assertEquals("(Ljava/lang/Object;D)V", pool.pool.getMethodrefType(u2(code, 4)));
		assertEquals(0, new DoubleConstant(1.5).loadConstant(pool, ReadContext.INT));
	}

	@Test
	void invokeNodeCallsItsMemberThenHandsTheResultOn() throws Exception {
		InvokeDynamicNode node = new InvokeDynamicNode();
		node.owner = "a/Factory";
		node.memberName = "make";
		node.extraTypes = new String[] { "a.Part" };
		CodeWriter cb = new CodeWriter(pool, 0, 0);
		assertEquals(5, node.emitEmptyCall(ReadContext.OBJECT, "set", cb, ctx), "the array below, then array, copy, index and name");
		byte[] code = cb.getCode();
		int call = code.length - 6;
		assertEquals((byte) 0xB8, code[call]);
		assertEquals("make", pool.pool.getMethodrefName(u2(code, call + 1)));
		assertEquals("([Ljava/lang/String;)Ljava/lang/Object;", pool.pool.getMethodrefType(u2(code, call + 1)));
		assertEquals("set", pool.pool.getMethodrefName(u2(code, call + 4)));
	}

	@Test
	void prologueWriterInsertsTheStaticReplacementCall() throws Exception {
		ReadContext[] params = { ReadContext.INT };
		MethodInfo original = new MethodInfo(pool, "a.Target", "run", "(I)V", AccessFlags.PUBLIC, params);
		MethodInfo replacement = new MethodInfo(pool, "a.Hooks", "run", "(La/Target;I)V", AccessFlags.STATIC, params);
		PrologueWriter writer = new PrologueWriter(ctx, original, replacement);
		writer.resetFrame(pool, new AttributeLookup(3, Map.of()));

		Bytecode body = new Bytecode(pool.pool, 2, 3);
		body.addOpcode(0xB1); // return
		javassist.bytecode.CodeAttribute attr = body.toCodeAttribute();
		writer.emitCall(0xB6, 0, new CodeEmitter(attr), 0, pool);
		assertEquals(2, writer.getMaxStack());

		byte[] code = attr.getCode();
		int call = -1;
		for (int i = 0; i < code.length; i++) {
			if (code[i] == (byte) 0xB8) call = i;
		}
		assertTrue(call > 0);
		assertEquals("a.Hooks", pool.pool.getMethodrefClassName(u2(code, call + 1)));
		assertEquals("(La/Target;I)V", pool.pool.getMethodrefType(u2(code, call + 1)));
		assertEquals((byte) 0xB1, code[code.length - 1]);
	}

	@Test
	void prologueWriterRefusesANonStaticReplacement() {
		MethodInfo m = new MethodInfo(pool, "a.Target", "run", "()V", AccessFlags.PUBLIC, new ReadContext[0]);
		assertThrows(AccessException.class, () -> new PrologueWriter(ctx, m, m));
	}

	@Test
	void adjustDeltaGrowsAnIntervalAroundTheEdit() {
		assertEquals(13, PositionTracker.adjustDelta(0, 10, 5, 3, false));
		assertEquals(10, PositionTracker.adjustDelta(8, 10, 5, 3, false));
		assertEquals(13, PositionTracker.adjustDelta(5, 10, 5, 3, false));
	}

	@Test
	void adjustDeltaAtTheEdgesDependsOnSticky() {
		assertEquals(13, PositionTracker.adjustDelta(0, 10, 10, 3, true));
		assertEquals(10, PositionTracker.adjustDelta(0, 10, 10, 3, false));
		assertEquals(10, PositionTracker.adjustDelta(5, 10, 5, 3, true));
	}

	public static class Counter implements BridgeTarget {
		private static final long serialVersionUID = 1L;
		public int count;
		transient MethodBridge3 bridge;

		public TargetDescriptor getDescriptor() {
			return new TargetDescriptor(Counter.class, "brg");
		}

		public void setBridge(MethodBridge3 bridge) {
			this.bridge = bridge;
		}

		public int brg2_add(int n) {
			return count += n;
		}

		public void brg1_reset() {
			count = 0;
		}
	}

	@Test
	void bridgeSerializesItsTargetAndRebuildsItsMethods() throws Throwable {
		Counter counter = new Counter();
		MethodBridge3 bridge = new MethodBridge3(counter, null);
		bridge.invokeMethod(1, new Object[] { 4 });

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(bridge);
		MethodBridge3 copy = (MethodBridge3) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("add", copy.getMethodName(1));
		assertEquals(7, copy.invokeMethod(1, new Object[] { 3 }));
		assertEquals(7, copy.getFieldValue("count"));
		assertEquals(4, counter.count);
	}
}
