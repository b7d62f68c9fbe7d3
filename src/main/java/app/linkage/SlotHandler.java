package app.linkage;

/** Handles a click inside an area of a widget (Widget.addHandler). */
public interface SlotHandler {

	void onClick(Widget widget, int mouseX, int mouseY, int button);
}
