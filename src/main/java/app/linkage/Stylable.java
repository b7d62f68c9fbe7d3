package app.linkage;

/** A widget drawn with an adjustable scale (inset, shadow or knob size). */
public interface Stylable {

	double getScale();

	void setScale(double scale);
}
