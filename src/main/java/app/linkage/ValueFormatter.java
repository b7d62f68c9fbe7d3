package app.linkage;

import java.util.Locale;

/** Writes a slider's value with as many decimals as its pattern has after the point ("0.00": two). */
public class ValueFormatter {
	private final int precision;

	public ValueFormatter(String pattern) {
		int point = pattern.indexOf('.');
		precision = point < 0 ? 0 : pattern.length() - point - 1;
	}

	public String format(Number value) {
		return String.format(Locale.ROOT, "%." + precision + "f", value.doubleValue());
	}

	/** The number of decimals the pattern shows. */
	public int getPrecision() {
		return precision;
	}
}
