package app.linkage;

import java.util.Arrays;
import java.util.List;

/**
 * The module categories; the click GUI shows one window per category. ALL and NONE are the
 * research panel's choices for every category and for none.
 */
public enum Category {
	RENDER, MOVEMENT, PLAYER, GAMEPLAY, MISC, DEFAULT, ALL, NONE;

	public static List<Category> all() {
		return Arrays.asList(values());
	}

	/** The name shown for the category: its constant's name in title case. */
	public String getDisplayName() {
		return name().charAt(0) + name().substring(1).toLowerCase();
	}
}
