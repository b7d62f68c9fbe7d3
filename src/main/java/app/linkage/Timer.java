package app.linkage;

/** Measures the time since it was created or last reset. */
public class Timer {
	private long start = System.currentTimeMillis();

	public void reset() {
		start = System.currentTimeMillis();
	}

	public long getElapsed() {
		return System.currentTimeMillis() - start;
	}

	public boolean hasElapsed(long millis) {
		return getElapsed() >= millis;
	}
}
