package app.linkage;

/** Told once a tick by the element it is added to (Widget.addTickListener). */
public interface Listener2 {

	void handle(Element element);
}
