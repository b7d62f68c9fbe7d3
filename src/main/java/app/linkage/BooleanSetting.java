package app.linkage;

/**
 * An on/off setting shown as a switch row. Its children, the sub-settings, are shown under the
 * switch while it is on.
 */
public class BooleanSetting extends TreeNode<Boolean, ScaledPanel> {

	public BooleanSetting(Object parent, String name, ScaledPanel context) {
		super(parent, name, context);
	}

	public static BooleanSetting createSimple(Object parent, String name, boolean value) {
		ScaledPanel row = new ScaledPanel(name, 14.0);
		row.setHeight(10.0);
		BooleanSetting setting = new BooleanSetting(parent, name, row);
		row.setConfigEntry(setting);
		setting.setDefaultValue(value);
		setting.setValue(value);
		return setting;
	}

	public static BooleanSetting createWithNote(Object parent, String name, boolean value, String note) {
		BooleanSetting setting = createSimple(parent, name, value);
		setting.getContext().setTooltipText(note);
		return setting;
	}

	@Override
	public Boolean getValue() {
		return getContext().isChecked();
	}

	@Override
	public void setValue(Boolean value) {
		getContext().setChecked(value);
	}

	@Override
	public void setLabel(String text) {
		setValue(Boolean.parseBoolean(text));
	}

	@Override
	public boolean isExpanded() {
		return getValue();
	}

	@Override
	public boolean canContain(ConfigEntry c) {
		return true;
	}
}
