package app.linkage;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A packet macro: a game packet kept under a title. A click on its row sends it again
 * (KeyActionHandler); pushAttributes copies the packet's fields, one "name=value" a line, to the clipboard.
 */
public class InputEvent extends Packet {
	private final String title;

	public InputEvent(String title, Object packet) {
		super(packet);
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void pushAttributes() {
		StringBuilder text = new StringBuilder();
		for (Field field : getHandle().getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				try {
					text.append(field.getName()).append('=').append(field.get(getHandle())).append('\n');
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
	}
}
