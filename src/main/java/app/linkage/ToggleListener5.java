package app.linkage;

/** A left click on an item row's small button takes the item out of its list setting. */
class ToggleListener5 implements ChangeListener {
	final SettingToggle toggle;
	final SettingGroup group;
	final Setting setting;

	ToggleListener5(SettingToggle toggle, SettingGroup group, Setting setting) {
		this.toggle = toggle;
		this.group = group;
		this.setting = setting;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			group.removeSetting(setting);
		}
	}
}
