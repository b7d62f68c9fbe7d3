package app.linkage;

// A block that a tracer worker found for a block-search entry: the entry's id, the block's place and the
// entry's colour.
public class TracerTarget {
	public final int id;
	public final double x;
	public final double y;
	public final double z;
	final int color;

	public TracerTarget(int id, double x, double y, double z, int color) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.z = z;
		this.color = color;
	}
}
