package app.linkage;

/** A widget with an on/off state that a click toggles. */
public interface Toggleable3 {

	void toggle();

	boolean isChecked();

	void setChecked(boolean checked);
}
