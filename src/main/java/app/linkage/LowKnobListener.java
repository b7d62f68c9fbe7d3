package app.linkage;

/** A click in the low knob's area: the slider drags that knob and takes the arrow keys for it. */
class LowKnobListener implements SlotHandler {
	final Slider slider;

	LowKnobListener(Slider slider) {
		this.slider = slider;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		Slider.setDragTarget(slider, 1);
		slider.setDragging(true);
		slider.setFocused(true);
	}
}
