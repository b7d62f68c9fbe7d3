package app.linkage;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The click callback of a widget (Widget.addListener, LabelPanel.setAction): told the mouse position
 * and button of each click on the widget, while it is active.
 */
public interface ChangeListener {

	/** The listeners that setActive(false) turned off. */
	Set<ChangeListener> INACTIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	void onChange(int mouseX, int mouseY, int button);

	default void setActive(boolean active) {
		if (active) {
			INACTIVE.remove(this);
		} else {
			INACTIVE.add(this);
		}
	}

	default boolean isActive() {
		return !INACTIVE.contains(this);
	}
}
