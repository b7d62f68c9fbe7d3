package app.linkage;

import java.awt.Insets;

// The bookmarks window: a path typed in the field (Enter or the add button) or chosen with the browse
// button's file dialog is kept as a row of the list.
public class BookmarkPanel extends FloatingWindow {
	private final Button field;
	private final ScrollPane list;

	public BookmarkPanel() {
		super("Bookmarks", false);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 2, 0, 2)));
		LabelPanel add = new LabelPanel("+", true);
		add.setHeight(12.0D);
		add.setWidth(12.0D);
		field = new KeyNavigator(this, add);
		add.setAction((mouseX, mouseY, button) -> {
			if (button == 0) {
				addBookmark(field.getText());
			}
		});
		field.setHeight(12.0D);
		field.setWidth(100.0D);
		LabelPanel browse = new LabelPanel("...", true);
		browse.setHeight(12.0D);
		browse.setWidth(100.0D);
		browse.setAction(new BootstrapLinker(this));
		list = new ScrollPane(false);
		list.setHeight(80.0D);
		list.setWidth(100.0D);
		addContent(field);
		addContent(add);
		addContent(browse);
		addContent(list);
		setWidth(104.0D);
		setHeight(20.0D);
	}

	public void addBookmark(String path) {
		if (path.isEmpty()) {
			return;
		}
		LabelPanel row = new LabelPanel(path, false);
		row.setHeight(10.0D);
		row.setWidth(100.0D);
		list.addEntry(row);
		field.setText("");
	}

	static void handleFileChosen(BookmarkPanel panel, String path) {
		panel.addBookmark(path);
	}
}
