package app.linkage;

// A value read from one of the context's tables, as a holder hands it out.
public class ResultBox {

	private final Object value;

	public ResultBox(Object value) {
		this.value = value;
	}

	public Object value() {
		return value;
	}
}
