package app.linkage;

import java.awt.Color;
import java.util.Set;

/**
 * A piece of the GUI: it has bounds, a parent, a config entry (the setting it shows), tick and click listeners,
 * and it draws itself, updates once a tick and takes mouse clicks and typed keys.
 */
public interface Element {

	/** The fill colour a widget starts with. */
	Color DEFAULT_COLOR = new Color(40, 40, 40, 200);

	/** The border colour a widget starts with. */
	Color DEFAULT_BORDER_COLOR = new Color(20, 20, 20, 160);

	/** Draws the element and its children; hud is true while it draws as the HUD with the click GUI closed, where a window hides its header. */
	void draw(boolean hud);

	void update();

	double getX();

	void setX(double x);

	double getY();

	void setY(double y);

	double getWidth();

	void setWidth(double width);

	double getHeight();

	void setHeight(double height);

	Rect getBounds();

	Container6 getParent();

	void setParent(Container6 parent);

	boolean onKeyTyped(char typedChar, int keyCode);

	boolean onMouseClicked(int mouseX, int mouseY, int button);

	Set<ChangeListener> getListeners();

	Set<Listener2> getTickListeners();

	boolean isVisible();

	void setVisible(boolean visible);

	void setColor(Color color);

	ConfigEntry getConfigEntry();

	void setConfigEntry(ConfigEntry entry);

	void setTooltipText(String text);

	boolean isEnabled3();

	/** Whether a window's theme colours it (FloatingWindow.tintChildren). */
	boolean isColorable();
}
