package app.linkage;

/** A widget whose children are its own parts: Widget.forEachDescendant does not walk into it. */
public interface Focusable {
}
