package app.linkage;

import java.awt.Insets;

// The windows drop-down of the search bar: its arrange button lays the shown windows out in rows.
public class CategoryPanel extends LabeledPanel {

	public CategoryPanel() {
		super("Windows", 52, 20);
		getContent().setLayout(new GridLayout(0.0D, 1.0D, 5000, 1, new Insets(0, 0, 0, 0)));
		LabelPanel arrange = new LabelPanel("Arrange", true);
		arrange.setHeight(12.0D);
		arrange.setWidth(60.0D);
		arrange.setAction(new FlowLayout(this, App.instance.getRegistry().getModule(Client2.class)));
		addContent(arrange);
		setWidth(60.0D);
		setEnabled(true);
	}
}
