package app.linkage;

import java.util.Random;

public final class MathHelper {

	private MathHelper() {
	}

	/** The value rounded to the nearest multiple of step (the value itself when step is not positive). */
	public static double roundToStep(double value, double step) {
		if (step <= 0) {
			return value;
		}
		return Math.round(value / step) * step;
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : (value > max ? max : value);
	}

	public static double randomBetween(Random random, double min, double max) {
		return min + random.nextDouble() * (max - min);
	}
}
