package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes annotation element values in their class-file form: the tag byte, then a u2 constant-pool index.
class TagOutput {
	private final DataOutputStream out;
	private final ConstantPool pool;

	TagOutput(OutputStream out, ConstantPool pool) {
		this.out = new DataOutputStream(out);
		this.pool = pool;
	}

	void writeBoolean(boolean value) throws IOException {
		writeConstant('Z', pool.addInteger(value ? 1 : 0));
	}

	void writeByte(byte value) throws IOException {
		writeConstant('B', pool.addInteger(value));
	}

	private void writeConstant(char tag, int index) throws IOException {
		out.writeByte(tag);
		out.writeShort(index);
		out.flush();
	}
}
