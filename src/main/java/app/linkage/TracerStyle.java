package app.linkage;

import java.awt.Color;

// How one entity's tracer line is drawn this frame: colour, line width (1.5 unless given) and outline.
public class TracerStyle {
	private Color color;
	private double width;
	private boolean outlined;

	public TracerStyle(Color color, Double width) {
		this.color = color;
		this.width = width == null ? 1.5 : width;
	}

	public Color getColor() {
		return this.color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public double getWidth() {
		return this.width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public boolean isOutlined() {
		return this.outlined;
	}

	public void setOutlined(boolean outlined) {
		this.outlined = outlined;
	}
}
