package app.linkage;

import static app.linkage.RenderScene.mouseAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

// The text field: a click on it gives it the keys, typed characters are added up to its length limit,
// Backspace takes the last one away, a click elsewhere or Escape ends the editing.
class TextFieldEditingTest {

	@BeforeAll
	static void window() {
		RenderScene.start();
	}

	private static Button field(int length) {
		Button field = new Button(length);
		field.setX(10);
		field.setY(10);
		field.setWidth(60);
		field.setHeight(12);
		field.update();
		return field;
	}

	private static void type(Button field, String text) {
		for (char c : text.toCharArray()) {
			field.onKeyTyped(c, 0);
		}
	}

	@Test
	void aClickedFieldTakesTypedTextUpToItsLimit() {
		Button field = field(5);
		assertFalse(field.onKeyTyped('a', Keyboard.KEY_A));

		mouseAt(20, 15);
		field.onMouseClicked(20, 15, 0);
		assertTrue(field.isFocused());
		type(field, "ab");
		assertTrue(field.onKeyTyped((char) 0, Keyboard.KEY_BACK));
		type(field, "cdefgh");
		assertEquals("acdef", field.getText());
		field.setText("123456789");
		assertEquals("12345", field.getText());

		field.onKeyTyped((char) 27, Keyboard.KEY_ESCAPE);
		assertFalse(field.isFocused());
		type(field, "x");
		assertEquals("12345", field.getText());
	}

	// a list setting's editor: Enter adds the typed name to the list and empties the field
	@Test
	void enterInAListEditorAddsTheTypedName() {
		FeatureGroup group = FeatureGroup.create(null, "Names", "Names", Color.RED, "Alice");
		Button field = ((ContentPanel) group.getContext().getListener()).list;
		field.setFocused(true);
		// the editor starts the field with its hint text
		field.setText("");
		type(field, "Bob");

		assertTrue(field.onKeyTyped('\r', Keyboard.KEY_RETURN));
		assertEquals(2, group.getItems().size());
		assertEquals("Bob", group.getItems().get(1).getLabelText());
		assertEquals("", field.getText());
	}

	// a list setting's row is as high as the other settings' rows, so a click on it opens its editor
	@Test
	void aClickOnAListSettingsRowOpensItsEditor() {
		Screen row = FeatureGroup.create(null, "Names", "Names", Color.RED, "Alice").getContext();
		row.setX(10);
		row.setY(10);
		row.setWidth(60);
		row.update();
		mouseAt(20, 15);
		FollowPanel editors = Client2.instance.getScreen();
		try {
			assertTrue(row.onMouseClicked(20, 15, 0));
			assertTrue(editors.getContent().getChildren().contains(row.getListener()));
		} finally {
			editors.setTarget(null);
		}
	}

	@Test
	void aClickOutsideEndsTheEditing() {
		Button field = field(16);
		mouseAt(20, 15);
		field.onMouseClicked(20, 15, 0);
		type(field, "go");

		mouseAt(150, 150);
		field.onMouseClicked(150, 150, 0);
		assertFalse(field.isFocused());
		assertFalse(field.onKeyTyped('!', 0));
		assertEquals("go", field.getText());
	}
}
