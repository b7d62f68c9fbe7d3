package app.linkage;

// A row of the sessions window: the record's title; a right click removes the row.
public class Client extends LabelPanel {
	private final SessionRecord record;

	public Client(SessionRecord record) {
		super(record.getTitle(), true);
		this.record = record;
		setAction((mouseX, mouseY, button) -> {
			if (button == 1 && getWindow() instanceof ScenePanel) {
				((ScenePanel) getWindow()).removeItem(record);
			}
		});
	}

	public SessionRecord getRecord() {
		return record;
	}

	/** The window that the row sits in. */
	static FloatingWindow getView(Client row) {
		return row.getWindow();
	}

	/** Shows the text and title over the row, across the given container, on the GUI's tooltip layer for the given time. */
	static void showNotification(Client row, Container across, String text, String title, long millis) {
		long until = System.currentTimeMillis() + millis;
		TextLabel2 note = new TextLabel2(text + " " + title, Font2.DEFAULT, 0.8D) {
			@Override
			public void draw(boolean hud) {
				if (System.currentTimeMillis() > until) {
					Client2.hideTooltip(this);
				} else {
					super.draw(hud);
				}
			}
		};
		note.setX(across.getX());
		note.setY(row.getY());
		note.setWidth(across.getWidth());
		note.setHeight(row.getHeight());
		Client2.showTooltip(note);
	}
}
