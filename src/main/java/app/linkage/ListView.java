package app.linkage;

import org.lwjgl.input.Keyboard;

/**
 * A list setting's entry field in its editor: Enter adds the typed name to the list (with the editor's
 * count slider as the new item's count where the list keeps counts) and empties the field.
 */
class ListView extends Button {
	final ContentPanel panel;
	final boolean counted;
	final Container5 host;

	ListView(ContentPanel panel, int maxLength, boolean counted, Container5 host) {
		super(maxLength);
		this.panel = panel;
		this.counted = counted;
		this.host = host;
	}

	@Override
	public boolean onKeyTyped(char typedChar, int keyCode) {
		// 28 is the Enter key code
		if (isFocused() && keyCode == Keyboard.KEY_RETURN) {
			String name = getText().trim();
			if (!name.isEmpty()) {
				if (host instanceof FeatureGroup) {
					((FeatureGroup) host).addItem(name);
				} else if (host instanceof SettingGroup) {
					((SettingGroup) host).createSetting(name, counted ? panel.slider.getValue().intValue() : -1);
				}
				setText("");
			}
			return true;
		}
		return super.onKeyTyped(typedChar, keyCode);
	}
}
