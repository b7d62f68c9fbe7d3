package app.linkage;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HttpSendTest {

	@Test
	void sendReturnsNullWhenTheConnectionCannotOpen() {
		// the base address is a hidden string, so the URL can't be made and no connection opens
		assertNull(new JsonHttpClient().send("/status", new RequestData(), ResponseData.class));
	}
}
