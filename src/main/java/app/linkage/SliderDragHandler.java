package app.linkage;

/** A click on a number slider: it follows the mouse while the button is held and takes the arrow keys. */
class SliderDragHandler implements SlotHandler {
	final NumberSlider slider;

	SliderDragHandler(NumberSlider slider) {
		this.slider = slider;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		slider.setDragging(true);
		slider.setFocused(true);
	}
}
