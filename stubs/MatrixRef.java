// Stand-in for the game's axis-aligned bounding box (the host game can't be had): the min corner is
// (getDeterminant, getTrace, getNorm) and the max corner (getInverse, getLength, getAngle), the names the
// client's callers use; transform grows the box by the given amounts on each side.
package app.linkage;

public class MatrixRef {
	private final double minX;
	private final double minY;
	private final double minZ;
	private final double maxX;
	private final double maxY;
	private final double maxZ;

	private MatrixRef(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		this.minX = Math.min(minX, maxX);
		this.minY = Math.min(minY, maxY);
		this.minZ = Math.min(minZ, maxZ);
		this.maxX = Math.max(minX, maxX);
		this.maxY = Math.max(minY, maxY);
		this.maxZ = Math.max(minZ, maxZ);
	}

	public static MatrixRef create(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return new MatrixRef(minX, minY, minZ, maxX, maxY, maxZ);
	}

	public MatrixRef transform(double x, double y, double z) {
		return new MatrixRef(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
	}

	public double getDeterminant() {
		return this.minX;
	}

	public double getTrace() {
		return this.minY;
	}

	public double getNorm() {
		return this.minZ;
	}

	public double getInverse() {
		return this.maxX;
	}

	public double getLength() {
		return this.maxY;
	}

	public double getAngle() {
		return this.maxZ;
	}
}
