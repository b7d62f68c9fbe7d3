package app.linkage;

// The sessions window's input row: a switch, the title field and the add button.
class ListGroup extends Container {
	final ScenePanel panel;

	ListGroup(ScenePanel panel, boolean filled) {
		super(filled);
		this.panel = panel;
	}
}
