package app.linkage;

import java.util.Objects;

/** Keeps a module title row's second line showing the module's description. */
class LabelClickListener implements Listener2 {
	final SettingsPanel panel;
	final TextLabel2 label;
	final Module3 module;

	LabelClickListener(SettingsPanel panel, TextLabel2 label, Module3 module) {
		this.panel = panel;
		this.label = label;
		this.module = module;
	}

	@Override
	public void handle(Element element) {
		label.setText(Objects.toString(module.getDescription(), ""));
	}
}
