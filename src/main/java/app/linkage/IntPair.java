package app.linkage;

/** Two ints: a position (first is x, second is y) or a size. */
public class IntPair {
	public final int first;
	public final int second;

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
