package app.linkage;

/** A widget that takes the keys while it is focused; a click on another widget takes the focus away. */
public interface Toggleable2 {

	boolean isFocused();

	void setFocused(boolean focused);
}
