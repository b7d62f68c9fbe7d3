package app.linkage;

/** Where a label puts its text in its bounds: the horizontal and vertical share of the free space before it. */
public enum Font2 {
	TOP_LEFT(0, 0),
	TOP_CENTER(0.5, 0),
	TOP_RIGHT(1, 0),
	MIDDLE_LEFT(0, 0.5),
	CENTER(0.5, 0.5),
	MIDDLE_RIGHT(1, 0.5),
	BOTTOM_LEFT(0, 1),
	BOTTOM_CENTER(0.5, 1),
	BOTTOM_RIGHT(1, 1),
	DEFAULT(0, 0.5),
	REGULAR(0, 0.5),
	SMALL(0, 0.5),
	/** A comparison bar's first value: ends at the label's right edge. */
	firstValueFont(1, 0.5),
	/** A comparison bar's difference: starts at the label's left edge. */
	differenceFont(0, 0.5),
	/** A comparison bar's second value: starts at the label's left edge. */
	secondValueFont(0, 0.5);

	private final double horizontal;
	private final double vertical;

	Font2(double horizontal, double vertical) {
		this.horizontal = horizontal;
		this.vertical = vertical;
	}

	public double getHorizontal() {
		return horizontal;
	}

	public double getVertical() {
		return vertical;
	}
}
