package app.linkage;

// The info box's text: the frames drawn in the last whole second, counted from the calls made each frame.
public class StatusText {
	private static long secondStart = System.currentTimeMillis();
	private static int frames;
	private static int lastCount;

	public static String current() {
		frames++;
		long now = System.currentTimeMillis();
		if (now - secondStart >= 1000L) {
			lastCount = frames;
			frames = 0;
			secondStart = now;
		}
		return String.valueOf(lastCount);
	}
}
