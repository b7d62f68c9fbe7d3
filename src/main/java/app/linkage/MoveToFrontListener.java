package app.linkage;

import java.util.function.Consumer;

// Given to each part of a HUD window: a left click on it drags the whole window.
class MoveToFrontListener implements Consumer<Element> {
	final FloatingWindow2 window;

	MoveToFrontListener(FloatingWindow2 window) {
		this.window = window;
	}

	@Override
	public void accept(Element element) {
		if (element instanceof Widget) {
			((Widget) element).addHandler(null, (widget, mouseX, mouseY, button) -> {
				if (button == 0) {
					window.setDragging(true);
				}
			});
		}
	}
}
