package app.linkage;

/**
 * A number setting shown as a slider between a minimum and a maximum, moved in steps.
 */
public class DoubleSetting extends ConfigEntry<Double, NumberSlider> {

	public DoubleSetting(Object parent, String name, NumberSlider context) {
		super(parent, name, context);
	}

	public static DoubleSetting create(Object parent, String name, String label, String description, double min, double value, double max, double step, String suffix) {
		NumberSlider slider = new NumberSlider(max, min, step, label, suffix, name);
		slider.setHeight(7.0);
		slider.setTooltipText(description);
		DoubleSetting setting = new DoubleSetting(parent, name, slider);
		slider.setConfigEntry(setting);
		setting.setDefaultValue(value);
		setting.setValue(value);
		return setting;
	}

	public static DoubleSetting create(Object parent, String name, String label, String description, double min, double value, double max, double step) {
		return create(parent, name, label, description, min, value, max, step, "");
	}

	public static DoubleSetting create(Object parent, String name, String label, String description, double min, double value, double max, String suffix) {
		return create(parent, name, label, description, min, value, max, 0.1, suffix);
	}

	public static DoubleSetting create(Object parent, String name, String label, String description, double min, double value, double max) {
		return create(parent, name, label, description, min, value, max, 0.1, "");
	}

	public static DoubleSetting create(Object parent, String name, String label, double step, double min, double value, double max) {
		return create(parent, name, label, "", min, value, max, step, "");
	}

	@Override
	public Double getValue() {
		return getContext().getValue();
	}

	@Override
	public void setValue(Double value) {
		getContext().setValue(value);
	}

	@Override
	public void setLabel(String text) {
		setValue(Double.parseDouble(text));
	}
}
