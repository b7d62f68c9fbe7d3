package app.linkage;

import java.awt.Insets;

// The notes window: a line typed in the field is added to the list by Enter or the add button.
public class FormPanel extends FloatingWindow {
	private final Button field;
	private final ScrollPane list;

	public FormPanel() {
		super("Notes", false);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 2, 0, 2)));
		LabelPanel add = new LabelPanel("+", true);
		add.setHeight(12.0D);
		add.setWidth(12.0D);
		field = new ContainerKeyHandler(this, 64, add);
		add.setAction((mouseX, mouseY, button) -> {
			if (button == 0) {
				addLine(field.getText());
			}
		});
		field.setHeight(12.0D);
		field.setWidth(100.0D);
		list = new ScrollPane(false);
		list.setHeight(80.0D);
		list.setWidth(100.0D);
		addContent(field);
		addContent(add);
		addContent(list);
		setWidth(104.0D);
		setHeight(20.0D);
	}

	public void addLine(String text) {
		if (text.isEmpty()) {
			return;
		}
		LabelPanel row = new LabelPanel(text, false);
		row.setHeight(10.0D);
		row.setWidth(100.0D);
		list.addEntry(row);
		field.setText("");
	}
}
