package app.linkage;

import java.awt.Color;

// A button that shows a module's name and switches the module on or off; it is lit while the module is on.
public class ModuleToggle extends LabelPanel {
	private final Module3 module;

	public ModuleToggle(Module3 module) {
		super(module.getName(), true);
		this.module = module;
		setAction((mouseX, mouseY, button) -> {
			if (button == 0) {
				module.toggle();
			}
		});
	}

	@Override
	public void draw(boolean hud) {
		setBorderColor(module.isEnabled() ? new Color(60, 120, 60) : new Color(45, 45, 45));
		super.draw(hud);
	}
}
