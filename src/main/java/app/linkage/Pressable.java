package app.linkage;

/** A widget that is dragged while the mouse button is held on it. */
public interface Pressable {

	boolean isDragging();

	void setDragging(boolean dragging);
}
