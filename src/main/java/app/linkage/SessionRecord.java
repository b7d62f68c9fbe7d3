package app.linkage;

// An entry of the sessions window: a titled record.
public class SessionRecord {
	private final String title;

	public SessionRecord(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
