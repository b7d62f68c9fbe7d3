package app.linkage;

// A row of the sessions window: the record's title; a right click removes the row.
public class Client extends LabelPanel {
	private final SessionRecord record;

	public Client(SessionRecord record) {
		super(record.getTitle(), true);
		this.record = record;
		setBackground((mouseX, mouseY, button) -> {
			if (button == 1 && getWindow() instanceof ScenePanel) {
				((ScenePanel) getWindow()).removeItem(record);
			}
		});
	}

	public SessionRecord getRecord() {
		return record;
	}
}
