package app.linkage;

// A literal of the script that can be written out and turned into a constant-pool entry.
abstract class Tag {
	abstract void writeTo(Context context) throws ParseError;

	// Adds the parsed value to the pool as the given type and returns its index (0 when it doesn't fit).
	int applyValue(ConstantPool pool, ReadContext type, Object value) {
		if (value instanceof String && "java.lang.String".equals(type.getName())) {
			return pool.addString((String) value);
		} else if (value instanceof Number && type == ReadContext.DOUBLE) {
			return pool.addDouble(((Number) value).doubleValue());
		} else if (value instanceof Number && type == ReadContext.FLOAT) {
			return pool.addFloat(((Number) value).floatValue());
		} else if (value instanceof Number && type == ReadContext.LONG) {
			return pool.addLong(((Number) value).longValue());
		} else if (value instanceof Number && type == ReadContext.INT) {
			return pool.addInteger(((Number) value).intValue());
		} else if (value instanceof Boolean && type == ReadContext.BOOLEAN) {
			return pool.addInteger((Boolean) value ? 1 : 0);
		}
		return 0;
	}
}
