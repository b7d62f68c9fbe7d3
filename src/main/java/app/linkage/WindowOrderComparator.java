package app.linkage;

import java.util.Comparator;

// Orders the windows for the arrange button: the tallest first, so each row starts with its highest window.
class WindowOrderComparator implements Comparator<FloatingWindow> {
	final FlowLayout layout;

	WindowOrderComparator(FlowLayout layout) {
		this.layout = layout;
	}

	@Override
	public int compare(FloatingWindow a, FloatingWindow b) {
		return Double.compare(b.getHeight(), a.getHeight());
	}
}
