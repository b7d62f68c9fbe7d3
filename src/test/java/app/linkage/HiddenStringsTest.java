package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HiddenStringsTest {

	@Test
	void sitesGivePlaceholdersOnly() {
		DoubleWrapper value = DoubleWrapper.valueOf(1.0);
		assertEquals(1.0, value.doubleValue());
		// 1.0 in hex: the prefix site and the normal-number site give their placeholders; the fraction is
		// compared with a placeholder, so it stays as digits
		assertEquals("#2946#29490000000000000p0", DoubleWrapper.toHexString(1.0));
	}
}
