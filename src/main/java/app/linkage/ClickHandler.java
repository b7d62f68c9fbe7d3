package app.linkage;

/** A widget's click: each of its active click listeners is told, then a label panel's own action. */
class ClickHandler implements SlotHandler {
	final Widget owner;

	ClickHandler(Widget owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(Widget widget, int mouseX, int mouseY, int button) {
		for (ChangeListener listener : owner.getListeners().toArray(new ChangeListener[0])) {
			if (listener.isActive()) {
				listener.onChange(mouseX, mouseY, button);
			}
		}
		if (owner instanceof LabelPanel) {
			ChangeListener action = LabelPanel.actionOf((LabelPanel) owner);
			if (action != null) {
				action.onChange(mouseX, mouseY, button);
			}
		}
	}
}
