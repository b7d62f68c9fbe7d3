package app.linkage;

import java.awt.Color;

public final class ColorUtil {
	/** The client's accent colour: check marks and highlights. */
	private static final Color ACCENT = new Color(0x3C, 0xB4, 0x6E);

	private ColorUtil() {
	}

	/** The colour lightened by amount on each channel, with the given alpha. */
	public static Color shade(Color color, int amount, int alpha) {
		return new Color(Math.min(255, color.getRed() + amount), Math.min(255, color.getGreen() + amount),
				Math.min(255, color.getBlue() + amount), alpha);
	}

	/** The accent colour as ARGB. */
	public static int getAccentColor() {
		return ACCENT.getRGB();
	}

	/** The accent colour as ARGB with the given alpha. */
	public static int withAlpha(int alpha) {
		return (alpha & 0xFF) << 24 | (ACCENT.getRGB() & 0xFFFFFF);
	}
}
