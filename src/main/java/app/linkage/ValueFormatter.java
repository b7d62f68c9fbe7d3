package app.linkage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Writes a slider's value with its decimal pattern (e.g. "0.00"). */
public class ValueFormatter {
	private final DecimalFormat format;

	public ValueFormatter(String pattern) {
		format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	public String format(double value) {
		return format.format(value);
	}

	/** The number of decimals the pattern shows. */
	public int getPrecision() {
		return format.getMaximumFractionDigits();
	}
}
