package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;

class KeyCaptureTest {

	// a click on a module row's bind control, then a key: the module is bound to it and the key toggles it
	@Test
	void theBindControlCapturesTheNextKeyForItsModule() throws Exception {
		RenderScene.start();
		Module3 module = RenderScene.module(SprintToggleModule.class);
		List<Integer> keys = new ArrayList<>(module.getKeyCodes());
		boolean was = module.isEnabled();
		try {
			KeyAction bind = bindControlOf(new ModulePanel(module));
			Robot robot = new Robot();
			robot.mouseMove(Display.getX() + 100, Display.getY() + 100);
			bind.onChange(0, 0, 0);
			assertTrue(bind.isRunning());
			long end = System.currentTimeMillis() + 3000;
			boolean pressed = false;
			while (bind.isRunning() && System.currentTimeMillis() < end) {
				Display.processMessages();
				if (!pressed && System.currentTimeMillis() > end - 2700) {
					robot.keyPress(KeyEvent.VK_K);
					robot.keyRelease(KeyEvent.VK_K);
					pressed = true;
				}
				Thread.sleep(10);
			}
			assertEquals(Collections.singletonList(Keyboard.KEY_K), module.getKeyCodes());
			new KeyPressEvent(Keyboard.KEY_K, true).fire();
			assertEquals(!was, module.isEnabled());
		} finally {
			module.setKeyCodes(keys);
			module.setEnabled(was);
		}
	}

	// the column sizes a row after building it: the row's key line takes the width, so a click can reach it
	@Test
	void aRowsWidthReachesItsKeyLine() {
		RenderScene.start();
		ModulePanel row = new ModulePanel(RenderScene.module(SprintToggleModule.class));
		row.setWidth(100);
		Element keyLine = ((Container6) row.getChildren().get(1)).getChildren().get(2);
		assertNotNull(bindControlOf(keyLine));
		assertEquals(95, keyLine.getWidth());
	}

	private static KeyAction bindControlOf(Element element) {
		for (ChangeListener listener : element.getListeners()) {
			if (listener instanceof KeyAction) return (KeyAction) listener;
		}
		if (element instanceof Container6) {
			for (Element child : ((Container6) element).getChildren()) {
				KeyAction found = bindControlOf(child);
				if (found != null) return found;
			}
		}
		return null;
	}
}
