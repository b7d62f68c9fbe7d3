package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

class ModuleRegistryTest {

	@Test
	void appRegistersTheModulesAndAModuleKeyTogglesIt() {
		new App();
		ModuleManager2 registry = App.instance.getRegistry();

		ZoomModule zoom = registry.getModule(ZoomModule.class);
		zoom.setKeyCodes(Collections.singletonList(Keyboard.KEY_Z));
		new KeyPressEvent(Keyboard.KEY_Z, true).fire();
		assertTrue(registry.isModuleEnabled(ZoomModule.class));
		assertTrue(registry.getEnabledModules().contains(zoom));

		new KeyPressEvent(Keyboard.KEY_Z, false).fire();
		assertTrue(zoom.isEnabled(), "a released key toggles nothing");

		new KeyPressEvent(Keyboard.KEY_Z, true).fire();
		assertFalse(zoom.isEnabled());
		assertFalse(registry.getEnabledModules().contains(zoom));
	}
}
