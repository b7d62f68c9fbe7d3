package app.linkage;

/** A left click on a module's title row switches the module on or off. */
class ModuleListener implements ChangeListener {
	final SettingsPanel panel;
	final ModuleManager2 registry;
	final Module3 module;

	ModuleListener(SettingsPanel panel, ModuleManager2 registry, Module3 module) {
		this.panel = panel;
		this.registry = registry;
		this.module = module;
	}

	@Override
	public void onChange(int mouseX, int mouseY, int button) {
		if (button == 0) {
			module.toggle();
		}
	}
}
