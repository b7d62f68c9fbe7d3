package app.linkage;

/** The part of a range slider right of the middle between its knobs: a click there takes the high knob. */
class HighKnobArea extends Rect {
	final Slider slider;

	HighKnobArea(Slider slider, double x, double y, double width, double height) {
		super(x, y, width, height);
		this.slider = slider;
	}

	@Override
	public double getX() {
		return super.getX() + Slider.getMidpoint(slider);
	}

	@Override
	public double getWidth() {
		return slider.getWidth() - Slider.getMidpoint(slider);
	}
}
