package app.linkage;

// The friends window's input row: the name field and the add button.
class ToolbarContainer extends Container {
	final ScrollPanel2 panel;

	ToolbarContainer(ScrollPanel2 panel, boolean filled) {
		super(filled);
		this.panel = panel;
	}
}
