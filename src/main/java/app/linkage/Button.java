package app.linkage;

import java.awt.Color;

import org.lwjgl.input.Keyboard;

/**
 * A one-line text field: a click on it gives it the keys, typed characters are added up to its length
 * limit, Backspace takes the last one away. Its text is held by its label.
 */
public class Button extends Widget implements Toggleable2 {
	/** The length limit of a field made without one. */
	private static final int DEFAULT_LENGTH = 32;
	private final TextLabel2 label = new TextLabel2("", Font2.MIDDLE_LEFT, 1.0D, false);
	private final int maxLength;
	private String placeholder = "";
	private boolean focused;

	public Button(int maxLength) {
		this.maxLength = maxLength;
		setColor(new Color(20, 20, 20, 200));
		setBorderColor(new Color(90, 90, 90, 200));
		addChild(label);
		addHandler(null, new ClickHandler(this));
	}

	public Button() {
		this(DEFAULT_LENGTH);
	}

	@Override
	public boolean isColorable() {
		return false;
	}

	public TextLabel2 getLabel() {
		return label;
	}

	public String getText() {
		return label.getText();
	}

	public void setText(String text) {
		label.setText(text.length() > maxLength ? text.substring(0, maxLength) : text);
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	/** Open while it has the keys or holds text. */
	public boolean isExpanded() {
		return isFocused() || !getText().isEmpty();
	}

	@Override
	public boolean isFocused() {
		return focused;
	}

	@Override
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	@Override
	public void setWidth(double width) {
		super.setWidth(width);
		label.setWidth(width - 4.0D);
	}

	@Override
	public void setHeight(double height) {
		super.setHeight(height);
		label.setHeight(height);
	}

	@Override
	public void update() {
		label.setX(getX() + 2.0D);
		label.setY(getY());
		super.update();
	}

	@Override
	public void draw(boolean hud) {
		if (!isVisible()) {
			return;
		}
		RectRenderer.drawRect(getX(), getY(), getX() + getWidth(), getY() + getHeight(), focused ? getBorderColor() : getColor());
		RectRenderer.drawRect(getX() + 0.5D, getY() + 0.5D, getX() + getWidth() - 0.5D, getY() + getHeight() - 0.5D, getColor());
		String text = getText();
		boolean caret = focused && System.currentTimeMillis() / 500 % 2 == 0;
		if (text.isEmpty() && !focused) {
			label.setText(placeholder);
			label.setColor(Color.GRAY);
			super.draw(hud);
			label.setText(text);
			label.setColor(Color.WHITE);
		} else {
			label.setText(caret ? text + "_" : text);
			super.draw(hud);
			label.setText(text);
		}
	}

	@Override
	public boolean onMouseClicked(int mouseX, int mouseY, int button) {
		if (!isVisible()) {
			return false;
		}
		setFocused(isMouseOver());
		return super.onMouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean onKeyTyped(char typedChar, int keyCode) {
		if (!focused || !isVisible()) {
			return false;
		}
		String text = getText();
		if (keyCode == Keyboard.KEY_BACK) {
			if (!text.isEmpty()) {
				label.setText(text.substring(0, text.length() - 1));
			}
			return true;
		}
		if (keyCode == Keyboard.KEY_ESCAPE) {
			setFocused(false);
			return true;
		}
		if (typedChar >= ' ' && typedChar != 127 && typedChar != '\u00a7') {
			if (text.length() < maxLength) {
				label.setText(text + typedChar);
			}
			return true;
		}
		return false;
	}
}
