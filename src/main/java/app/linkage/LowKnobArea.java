package app.linkage;

/** The part of a range slider left of the middle between its knobs: a click there takes the low knob. */
class LowKnobArea extends Rect {
	final Slider slider;

	LowKnobArea(Slider slider, double x, double y, double width, double height) {
		super(x, y, width, height);
		this.slider = slider;
	}

	@Override
	public double getWidth() {
		return Slider.getMidpoint(slider);
	}
}
