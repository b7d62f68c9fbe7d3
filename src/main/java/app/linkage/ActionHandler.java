package app.linkage;

// The add button of the sessions window: a left click adds the title typed in the field as a new record.
class ActionHandler implements ChangeListener {
	final ScenePanel panel;

	ActionHandler(ScenePanel panel) {
		this.panel = panel;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		Button field = ScenePanel.getFileField(panel);
		if (button == 0 && !field.getText().isEmpty()) {
			panel.addItem(new SessionRecord(field.getText()));
			field.setText("");
		}
	}
}
