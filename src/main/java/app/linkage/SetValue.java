package app.linkage;

/**
 * Ticks with a mode setting's drop-down: when the option picked there changes, the setting
 * takes it as its value and tells its listeners.
 */
class SetValue implements Listener2 {
	private Object last;

	@Override
	public void handle(Element element) {
		ConfigEntry setting = element.getConfigEntry();
		if (setting == null) return;
		Object value = ((ChoiceGroup) element).getSelected();
		if (value != null && last != null && !value.equals(last)) {
			setting.setValue(value);
			setting.refresh();
		}
		last = value;
	}
}
