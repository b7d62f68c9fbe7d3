package app.linkage;

import java.awt.Insets;

/** A grid layout that the widget applies after its children have updated (their sizes are then known). */
public class DeferredLayout extends GridLayout {

	public DeferredLayout(double horizontalGap, double verticalGap, int rows, int columns, Insets margins) {
		super(horizontalGap, verticalGap, rows, columns, margins);
	}
}
