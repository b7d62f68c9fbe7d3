package app.linkage;

/** A click in the high knob's area: the slider drags that knob and takes the arrow keys for it. */
class HighKnobListener implements SlotHandler {
	final Slider slider;

	HighKnobListener(Slider slider) {
		this.slider = slider;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		Slider.setDragTarget(slider, 2);
		slider.setDragging(true);
		slider.setFocused(true);
	}
}
