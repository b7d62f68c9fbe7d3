package app.linkage;

import javassist.bytecode.ByteArray;

// Big-endian u2 reads and writes in an attribute's bytes, handed on to Javassist.
class ByteUtil {
	static int readU2(byte[] data, int offset) {
		return ByteArray.readU16bit(data, offset);
	}

	static void writeU2(int value, byte[] data, int offset) {
		ByteArray.write16bit(value, data, offset);
	}
}
