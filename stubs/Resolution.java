// Stand-in for the game: the scaled resolution the GUI is drawn in: the largest whole scale that leaves at
// least 320 by 240 units, and the window's size in those units.
package app.linkage;

public class Resolution {

	private final int scale;
	private final int width;
	private final int height;

	private Resolution(int width, int height) {
		int s = 1;
		while (width / (s + 1) >= 320 && height / (s + 1) >= 240) {
			s++;
		}
		this.scale = s;
		this.width = (int) Math.ceil(width / (double) s);
		this.height = (int) Math.ceil(height / (double) s);
	}

	public static Resolution create(GameClient game, int width, int height) {
		return new Resolution(width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getScaleFactor() {
		return scale;
	}
}
