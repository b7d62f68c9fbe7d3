package app.linkage;

/**
 * An armour set: one of the game's five armour materials, in the game's order.
 */
public final class ConstantRef {
	private static final ConstantRef[] MATERIALS = {new ConstantRef(0), new ConstantRef(1), new ConstantRef(2), new ConstantRef(3), new ConstantRef(4)};

	private final int ordinal;

	private ConstantRef(int ordinal) {
		this.ordinal = ordinal;
	}

	public static ConstantRef of(int ordinal) {
		return MATERIALS[ordinal];
	}

	public static ConstantRef first() {
		return MATERIALS[0];
	}

	public static ConstantRef second() {
		return MATERIALS[1];
	}

	public static ConstantRef third() {
		return MATERIALS[2];
	}

	public static ConstantRef fourth() {
		return MATERIALS[3];
	}

	public static ConstantRef fifth() {
		return MATERIALS[4];
	}
}
