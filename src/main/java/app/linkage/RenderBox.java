package app.linkage;

import java.awt.Color;

// A box in world coordinates around a position (x, z at its middle, y at its bottom), one block in size;
// its faces are drawn in the colour given to BoxRenderer.drawBox, its edges in lineColor.
public class RenderBox {
	final double minX;
	final double minY;
	final double minZ;
	final double maxX;
	final double maxY;
	final double maxZ;
	final int lineColor;

	public RenderBox(double x, double y, double z, int lineColor, Color color) {
		this(x, y, z, lineColor, color, 1.0);
	}

	RenderBox(double x, double y, double z, int lineColor, Color color, double height) {
		this.minX = x - 0.5;
		this.minY = y;
		this.minZ = z - 0.5;
		this.maxX = x + 0.5;
		this.maxY = y + height;
		this.maxZ = z + 0.5;
		this.lineColor = lineColor;
	}
}
