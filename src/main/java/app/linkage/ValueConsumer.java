package app.linkage;


// A click in the friends window's list: the rows are laid out again at the window's width (the name
// column takes what the check column leaves).
class ValueConsumer implements SlotHandler {
	final ScrollPanel2 panel;
	final double width;

	ValueConsumer(ScrollPanel2 panel, double width) {
		this.panel = panel;
		this.width = width;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		for (Element child : panel.itemList.getView().getChildren()) {
			child.setWidth(width);
		}
	}
}
