package app.linkage;

import java.awt.Color;

// A box that follows the entity's own height.
public class DetailedRenderBox extends RenderBox {

	public DetailedRenderBox(double x, double y, double z, int lineColor, Color color, double height) {
		super(x, y, z, lineColor, color, height);
	}
}
