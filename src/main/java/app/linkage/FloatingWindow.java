/*
 * Builds a draggable floating window: a header with a title and a button bar (a pin button when
 * pinnable, plus a collapse button) above a frame that wraps the content container callers fill.
 * Collapse state is the content's visibility, so isEnabled is true while content is hidden, and
 * both setEnabled and setVisible switch the listeners of every content child. update moves the
 * window by the drag delta, the clamp helpers keep it within screen-relative limits, tint steps
 * hue through nested children, and toJson and fromJson store position and flags under keys
 * returned by decodeValue helpers. Static helpers link call sites lazily, one cell each, and
 * resolve reflected members from long keys.
 */
package app.linkage;

import java.awt.Insets;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class FloatingWindow extends Container implements Pressable, Toggleable, Nameable {

	protected static final int baseLevel = 0;

	/**
	 * Fixed at construction; decides whether a pin button is built, whether isPinned can ever
	 * report true, and whether toJson writes the pinned flag.
	 */
	private final boolean pinnable;
	/**
	 * When false, setEnabled forces its argument to false, which keeps the content shown;
	 * setCollapsible also adds or removes the collapse button to match.
	 */
	private boolean collapsible;
	private final Container header;
	private final TextLabel2 titleLabel;
	private final Container buttonBar;
	/**
	 * Holds the caller's elements; its visibility is the window's collapse state, read back by
	 * isEnabled.
	 */
	private final Container content;
	/**
	 * Wraps content and is the only child that draw renders under a scissor region; setEnabled
	 * keeps its visibility equal to the content's.
	 */
	private final Container frame;
	private final TextLabel titleText;
	/**
	 * Overwritten on every draw of the frame with the four values read from GL_SCISSOR_BOX, in x,
	 * y, width, height order.
	 */
	private final Rect scissorBox = new Rect(0.0D, 0.0D, 0.0D, 0.0D);
	/**
	 * update only moves the window while this is true; it changes only through setDragging.
	 */
	private boolean dragging = false;
	private boolean pinned = false;
	private List<Element> extraChildren = new ArrayList<Element>();
	private int index = -1;
	/**
	 * When false, draw skips starting the scissor region before the frame, although the scissor
	 * box is still read and the test is still disabled afterwards.
	 */
	private boolean clipEnabled = true;
	/**
	 * A plain flag with its own setter; it is separate from the content-visibility state that
	 * setEnabled and isEnabled use.
	 */
	private boolean collapsed;
	/**
	 * Null until initSettings runs; toJson and the last branch of fromJson check for null, but the
	 * settings-shown branch of fromJson does not.
	 */
	private CompletionTarget settings;
	private LabelPanel titleButton;
	private LabelPanel collapseButton;
	private IconPanel pinButton;
	private boolean resizing;
	private boolean movable = true;

	/**
	 * Steps run in a fixed order: titleLabel must exist before titleText copies its text,
	 * collapseButton and content must exist before setEnabled, and getTitle needs titleLabel
	 * before titleButton is built.
	 */
	public FloatingWindow(String title, boolean pinnable) {
		super(false);
		collapsible = true;
		this.pinnable = pinnable;

		// Alpha 240 of 255 makes header and content about 94 percent opaque; the same Color object
		// is shared by both.
		Color bg = new Color(30, 30, 30, 240);
		this.setLayout(new GridLayout(0.0D, 0.0D, 2, 1, new Insets(0, 0, 0, 0)));

		// The header is built with true and the button bar and frame with false; the same flag is
		// passed to the content container, which also gets the background colour.
		header = new Container(true);
		header.setColor(bg);
		header.setLayout(new GridLayout(0.0D, 0.0D, 1, 3, new Insets(0, 0, 0, 0)));

		// titleLabel is parented to the header before titleText reads its text, so the small text
		// label shows the same title at scale 0.4 offset 3 units in from the header's corner.
		titleLabel = new TextLabel2(title, Font2.DEFAULT, 1.0D);
		titleLabel.setParent(header);
		String t2 = titleLabel.getText();
		titleText = new TextLabel(t2, 0.4F, true);
		// titleText is added before titleLabel, so it comes first in the header's children and in
		// the header's three-column layout.
		header.addChild(titleText);
		titleText.setOffsetY(3.0F);
		titleText.setOffsetX(3.0F);
		header.addChild(titleLabel);

		buttonBar = new Container(false);
		buttonBar.setLayout(new GridLayout(1.0D, 0.0D, 1, 2, new Insets(5, 0, 0, 2)));
		header.addChild(buttonBar);

		// The pin button is built only here, so pinButton stays null for windows that are not
		// pinnable.
		if (pinnable) {
			pinButton = new IconPanel(decodeValue0(745, 342100852395224L), 10.0F, 10.0F, 0.9F, false);
			pinButton.setAction(new PinListener(FloatingWindow.this));
			pinButton.setHeight(10.0D);
			pinButton.setWidth(10.0D);
			buttonBar.addChild(pinButton);
			// update is called after each addChild so the grid layout places the new 10 by 10
			// button straight away.
			buttonBar.update();
		}

		// The collapse button is created even for windows that later become non-collapsible;
		// setCollapsible only detaches it from the bar.
		collapseButton = new LabelPanel(decodeValue1(746, 342100852395224L), false);
		collapseButton.setAction(new CollapseListener(this));
		collapseButton.setHeight(10.0D);
		collapseButton.setWidth(10.0D);
		buttonBar.addChild(collapseButton);
		buttonBar.update();

		// The drag handler is registered on the header alone, so only the title row starts a drag.
		header.addHandler(null, new DragListener(this));

		frame = new Container(false);
		frame.setLayout(new GridLayout(0.0D, 0.0D, 1, 1, new Insets(0, 0, 0, 0)));

		content = new Container(true);
		content.setColor(bg);
		// The content registers a handler over its own bounds with no listener.
		content.addHandler(content.getBounds(), null);
		frame.addChild(content);

		// Header is added before frame, so the root grid puts it first and draw renders it first.
		addChild(header);

		addChild(frame);

		// With collapsible already true this hides the content and the frame, so a new window
		// starts collapsed, and it sets the collapse button's text for that state.
		setEnabled(true);

		// Built from getTitle, which reads titleLabel, so it must come after the title label
		// exists; it is never added as a child but receives clicks through onMouseClicked.
		titleButton = new LabelPanel(getTitle(), true);
		titleButton.setAction(new WriteAction(this));
	}

	/**
	 * Creates a fresh settings object on each call, replacing any earlier one, and returns true in
	 * every case.
	 */
	public boolean initSettings() {
		settings = new CompletionTarget(this);
		return true;
	}

	public CompletionTarget getSettings() {
		return settings;
	}

	/**
	 * Draws a faint one-pixel loop around the header rectangle with 30 percent alpha, then
	 * re-enables texturing and disables blending and line smoothing, leaving GL as draw expects.
	 */
	private void drawOutline() {
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		GL11.glColor4f(0.15F, 0.15F, 0.15F, 0.3F);
		GL11.glLineWidth(1.0F);
		GL11.glEnable(GL11.GL_LINE_SMOOTH);
		GL11.glBegin(GL11.GL_LINE_LOOP);
		GL11.glVertex2d(this.header.getX(), this.header.getY());
		GL11.glVertex2d(this.header.getX() + this.header.getWidth(), this.header.getY());
		GL11.glVertex2d(this.header.getX() + this.header.getWidth(), this.header.getY() + this.header.getHeight());
		GL11.glVertex2d(this.header.getX(), this.header.getY() + this.header.getHeight());
		GL11.glEnd();
		GL11.glDisable(GL11.GL_LINE_SMOOTH);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glDisable(GL11.GL_BLEND);
	}

	@Override
	public void draw(boolean hud) {
		// Children are drawn in list order, so the header appears before the frame and content.
		if (isVisible()) {
			for (Element child : getChildren()) {
				if (child.equals(this.frame)) {
					// The scissor strip starts at the window's top edge, is as tall as header plus
					// frame, and spans 999999 units wide, so it clips vertically but not
					// horizontally.
					if (this.clipEnabled) {
						RectRenderer.startScissor(0.0D, getY(), 999999.0D,
								this.frame.getHeight() + this.header.getHeight());
					}

					// Sixteen ints is more room than GL_SCISSOR_BOX needs; only the first four are
					// read, in the order GL writes them.
					IntBuffer scissorBuffer = BufferUtils.createIntBuffer(16);

					GL11.glGetInteger(GL11.GL_SCISSOR_BOX, scissorBuffer);

					this.scissorBox.setX(scissorBuffer.get());
					this.scissorBox.setY(scissorBuffer.get());
					this.scissorBox.setWidth(scissorBuffer.get());
					this.scissorBox.setHeight(scissorBuffer.get());

					// The frame draws its content with the scissor still active, so elements below
					// the window's height are cut off.
					this.frame.draw(hud);
					// Turning the scissor test off here keeps later children and anything drawn
					// after this window from being clipped.
					GL11.glDisable(GL11.GL_SCISSOR_TEST);
				} else {
					child.draw(hud);
				}
			}
		}
		// endScissor runs only while the header is visible, and that visibility was set by the
		// previous draw call, since the header's state changes just below.
		if (isVisible()) {
			if (this.header.isVisible()) {
				RectRenderer.endScissor();
			}
			// A HUD draw hides the header for following frames and a normal draw shows it again,
			// so the title row appears only in the regular interface.
			this.header.setVisible(!hud);
		}
	}

	/**
	 * Example: width 120, frame width 0, button bar 24 gives a title label of 96; once the frame
	 * has a width, that width replaces the argument in the sum.
	 */
	@Override
	public void setWidth(double parentWidth) {
		super.setWidth(parentWidth);
		if (this.frame.getWidth() != 0.0D) {
			parentWidth = this.frame.getWidth();
		}
		this.titleLabel.setWidth(parentWidth - this.buttonBar.getWidth());
	}

	@Override
	public void setHeight(double width) {
		super.setHeight(width);
		this.header.setHeight(width);
		this.titleText.setHeight(width);
		this.titleLabel.setHeight(width);

		// The top inset centres the 10-unit buttons; height 16 gives (int) 6.0 / 2 = 3, and height
		// 15 gives (int) 5.0 / 2 = 2, because the cast happens before the integer division.
		this.buttonBar.setLayout(
				new GridLayout(0.0D, 0.0D, 1, 2, new Insets((int) (width - 10.0D) / 2, 0, 0, 2)));
	}

	@Override
	public void update() {
		// The superclass update runs before the drag step, so the delta read below is the one left
		// after it.
		super.update();

		if (isDragging()) {
			// The target position is the current one plus this update's delta, so each call moves
			// the window by the pointer motion since the last.
			double xOffset = getX() + getDeltaX();
			double yOffset = getY() + getDeltaY();
			// Holding left shift keeps the window from being dropped onto another visible window
			if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {

				// Only other windows that are visible take part; the window never blocks itself.
				List<FloatingWindow> pwc = Client2.getWindows();
				for (FloatingWindow p : pwc) {
					if (p.isVisible() && !p.equals(this)) {
						// Edges that touch count as overlap; for example a window moving to x 100
						// with width 50 meets one at x 140, because 150 >= 140 and 100 <= 200, and
						// the same test is then made on y.
						if ((xOffset + getWidth() >= p.getX())
								&& (xOffset <= p.getX() + p.getWidth())) {
							if ((yOffset + getHeight() >= p.getY())
									&& (yOffset <= p.getY() + p.getHeight())) {

								// Returning here leaves x and y unchanged for this update, so the
								// window stays at its last position until the shift key is
								// released or the overlap ends.
								return;
							}
						}
					}
				}
			}

			setX(xOffset);
			setY(yOffset);
		}
	}

	@Override
	public boolean isDragging() {
		return this.dragging;
	}

	@Override
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	@Override
	public boolean isEnabled() {
		// Inverted on purpose: enabled means the content is hidden, so the collapse state reads
		// true while the window is folded.
		return !this.content.isVisible();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A non-collapsible window cannot hide its content, so any request is turned into showing
		// it.
		if (!this.collapsible) {
			enabled = false;
		}
		// The frame follows the content's visibility, so a folded window draws only its header.
		this.content.setVisible(!enabled);
		this.frame.setVisible(this.content.isVisible());

		// Listeners of each content child are made active only while the content is shown, so
		// folded elements stop reacting.
		Iterator<Element> cit = getContent().getChildren().iterator();
		while (cit.hasNext()) {
			Set<ChangeListener> il = cit.next().getListeners();
			for (ChangeListener iv : il) {
				iv.setActive(!enabled);
			}
		}
		// The button text is picked from isEnabled after the change, so it always matches the
		// state just set.
		this.collapseButton.getLabel().setText(isEnabled() ? decodeValue2(747, 342100852395224L)
				: decodeValue3(748, 342100852395224L));
	}

	public boolean isPinned() {

		// Both flags are required, so a window built without pinning never reports pinned, even
		// after setPinned(true).
		return (this.pinned && this.pinnable);
	}

	/**
	 * Needs a pinnable window, because pinButton is only created when pinnable was true; the
	 * button shows white when pinned and grey otherwise.
	 */
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
		this.pinButton.setTextColor(pinned ? Color.WHITE : Color.GRAY);
	}

	public TextLabel2 getTitleLabel() {
		return this.titleLabel;
	}

	/**
	 * Returns its argument so a caller can add and keep a reference in one expression.
	 */
	public Element addContent(Element element) {
		this.content.addChild(element);
		return element;
	}

	/**
	 * Adds in array order and returns the same array.
	 */
	public Element[] addContents(Element[] elements) {
		for (Element e : elements)
			this.content.addChild(e);
		return elements;
	}

	public Container getContent() {
		return this.content;
	}

	public List<Element> getExtraChildren() {
		return this.extraChildren;
	}

	public Container getHeader() {
		return this.header;
	}

	/**
	 * Recursively colours the subtree under element and returns the colour the next sibling should
	 * start from; h is the hue carried between siblings at this level.
	 */
	public Color tintChildren(Color color, Element element, boolean alternate, float h) {
		List<Element> c = new ArrayList<Element>();
		// Each container kind exposes its children differently, so they are gathered into one
		// list; any other element type yields an empty list.
		if (element instanceof ModulePanel) {
			c.addAll(((ModulePanel) element).getContainer().getChildren());
		} else if (element instanceof FloatingWindow) {
			c.addAll(((FloatingWindow) element).getContent().getChildren());
		} else if (element instanceof ScrollPane) {
			c.addAll(((ScrollPane) element).getView().getChildren());
		} else if (element instanceof Container6) {
			c.addAll(((Container6) element).getChildren());
		}

		// A module panel always takes the incoming colour, and when alternate is set and the panel
		// is enabled its children are left untouched and the colour is returned unchanged.
		if (element instanceof ModulePanel) {
			element.setColor(color);
			if (alternate && ((ModulePanel) element).isEnabled())
				return color;

		}

		// With no children there is nothing further to colour, so the incoming colour passes
		// through.
		if (c.isEmpty()) {
			return color;
		}

		// Non-colourable elements stop the recursion, except scroll panes, whose views are still
		// coloured.
		if (!element.isColorable() && !(element instanceof ScrollPane)) {
			return color;
		}

		// Saturation and brightness stay those of the colour passed into this level; only the hue
		// slot is rewritten for each child.
		float[] hsbvals = new float[3];
		Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsbvals);
		Color c2 = color;

		for (Element child : c) {
			if (child.isColorable()) {
				// In alternate mode each colourable child steps the hue down by 0.025; starting
				// from 0.04 the first child gets 0.015 and the second drops below zero and wraps
				// to 1.0.
				if (alternate) {
					h -= 0.025F;
					if (h <= 0.0F) {
						h = 1.0F;
					}
					hsbvals[0] = h;
					int value = Color.HSBtoRGB(hsbvals[0], hsbvals[1], hsbvals[2]);
					c2 = new Color(value);
				}

				child.setColor(c2);
			}

			// The result of colouring this child's subtree becomes the starting colour of its next
			// sibling, so the shift runs on through the whole tree.
			c2 = tintChildren(c2, child, alternate, h);
		}

		return c2;
	}

	/**
	 * Seeds the hue from the given colour and starts the recursion at this window, so its content
	 * children get the first shades.
	 */
	public Color tint(Color color, boolean alternate) {
		// A window with no children returns the colour as given and colours nothing.
		if (getChildren().size() <= 0) {
			return color;
		}

		float[] hsbvals = new float[3];
		Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsbvals);

		return tintChildren(color, this, alternate, hsbvals[0]);
	}

	public void fromJson(JsonObject data) {
		// Each value is applied only when its key is present and not JSON null; any key may be
		// missing and the matching setting stays as it is.
		if ((data.get(decodeValue4(749, 342100852395224L)) != null)
				&& !data.get(decodeValue5(750, 342100852395224L)).isJsonNull()) {
			setX(data.get(decodeValue6(751, 342100852395224L)).getAsDouble());
		}

		if ((data.get(decodeValue7(752, 342100852395224L)) != null)
				&& !data.get(decodeValue8(753, 342100852395224L)).isJsonNull()) {
			setY(data.get(decodeValue9(754, 342100852395224L)).getAsDouble());
		}

		if ((data.get(decodeValue10(755, 342100852395224L)) != null)
				&& !data.get(decodeValue11(756, 342100852395224L)).isJsonNull()) {
			// This goes through setEnabled, so a non-collapsible window still ends up with its
			// content shown.
			setEnabled(data.get(decodeValue12(757, 342100852395224L)).getAsBoolean());
		}

		if ((data.get(decodeValue13(758, 342100852395224L)) != null)
				&& !data.get(decodeValue14(759, 342100852395224L)).isJsonNull()) {
			// Calls getSettings without a null check, so initSettings must already have run when
			// this key is present.
			this.getSettings().setShown(data.get(decodeValue15(760, 342100852395224L)).getAsBoolean());
		}

		if ((data.get(decodeValue16(761, 342100852395224L)) != null)
				&& !data.get(decodeValue17(762, 342100852395224L)).isJsonNull()) {
			// Reaches setPinned, which needs a pinnable window for its pin button.
			setPinned(data.get(decodeValue18(763, 342100852395224L)).getAsBoolean());
		}

		if ((data.get(decodeValue19(764, 342100852395224L)) != null)
				&& !data.get(decodeValue20(765, 342100852395224L)).isJsonNull()) {
			// The stored flag is negated before setExpanded, so true in the data means collapsed
			// settings.
			if (this.settings != null)
				this.settings.getPanel().setExpanded(!data.get(decodeValue21(766, 342100852395224L)).getAsBoolean());
		}
	}

	/**
	 * Writes title, position, collapse state and visibility each time; the pinned flag is written
	 * only for pinnable windows and the settings flag only after initSettings.
	 */
	public JsonObject toJson() {
		JsonObject data = new JsonObject();
		data.addProperty(decodeValue22(767, 342100852395224L), getTitleLabel().getText());
		data.addProperty(decodeValue23(768, 342100852395224L), Double.valueOf(getX()));
		data.addProperty(decodeValue24(769, 342100852395224L), Double.valueOf(getY()));
		data.addProperty(decodeValue25(770, 342100852395224L), Boolean.valueOf(isEnabled()));
		data.addProperty(decodeValue26(771, 342100852395224L), Boolean.valueOf(isVisible()));
		if (this.pinnable) {
			data.addProperty(decodeValue27(772, 342100852395224L), Boolean.valueOf(isPinned()));
		}
		if (this.settings != null) {
			// Written as the negation of isExpanded, the same way fromJson negates its last key
			// before applying it.
			data.addProperty(decodeValue28(773, 342100852395224L), Boolean.valueOf(!this.settings.getPanel().isExpanded()));
		}
		return data;
	}

	@Override
	public String getTitle() {
		return this.getTitleLabel().getText();
	}

	@Override
	public void setVisible(boolean v) {
		// Hiding the window deactivates the listeners of every content child and showing it
		// reactivates them, regardless of collapse state.
		super.setVisible(v);

		Iterator<Element> cit = getContent().getChildren().iterator();
		while (cit.hasNext()) {
			Set<ChangeListener> il = cit.next().getListeners();
			for (ChangeListener iv : il) {
				iv.setActive(v);
			}
		}
	}

	public void setClipEnabled(boolean clipEnabled) {
		this.clipEnabled = clipEnabled;
	}

	public boolean isCollapsed() {
		return this.collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	/**
	 * At most three quarters of the window may leave the right edge; with a screen 800 wide and a
	 * window 100 wide the limit is 775.
	 */
	public double getRightLimit(Resolution gui) {
		return gui.getWidth() - getWidth() * 0.25D;
	}

	public double getLeftLimit(Resolution gui) {
		// The left limit lets three quarters slide off; a window 100 wide may go down to x -75.
		return -(getWidth() * 0.75D);
	}

	public boolean isPastRightLimit(Resolution gui) {
		double rightLimit = getRightLimit(gui);
		return getX() > rightLimit;
	}

	/**
	 * Returns the clamped x without moving the window; for width 100 on an 800 screen, x -90 gives
	 * -75 and x 790 gives 775.
	 */
	public double clampX(Resolution gui) {
		double rightLimit = getRightLimit(gui);
		double leftLimit = getLeftLimit(gui);
		if (getX() < leftLimit)
			return leftLimit;
		if (getX() > rightLimit) {
			return rightLimit;
		}
		return getX();
	}

	/**
	 * Corrects only a right-side overrun; a window past the left limit is left as it is.
	 */
	public void clampToRight(Resolution gui) {
		if (isPastRightLimit(gui))
			setX(clampX(gui));
	}

	/**
	 * The vertical limits use the title label height; with height 16 a window may rise to y -12.
	 */
	public double getTopLimit(Resolution gui) {
		return -(getTitleLabel().getHeight() * 0.75D);
	}

	public double getBottomLimit(Resolution gui) {
		// With title height 16 on a 600-high screen the bottom limit is 592, so at least half the
		// title row stays on screen.
		return gui.getHeight() - getTitleLabel().getHeight() * 0.5D;
	}

	public boolean isOutOfVerticalBounds(Resolution gui) {
		double topLimit = getTopLimit(gui);
		double bottomLimit = getBottomLimit(gui);
		return (getY() < topLimit) || (getY() > bottomLimit);
	}

	/**
	 * Returns the clamped y without moving the window; y -20 gives -12 and y 700 gives 592 in the
	 * example above.
	 */
	public double clampY(Resolution gui) {
		double topLimit = getTopLimit(gui);
		double bottomLimit = getBottomLimit(gui);
		if (getY() < topLimit)
			return topLimit;
		if (getY() > bottomLimit) {
			return bottomLimit;
		}
		return getY();
	}

	/**
	 * Sets y only when it is outside the limits, so an in-range window keeps its exact position.
	 */
	public void clampVertical(Resolution gui) {
		if (isOutOfVerticalBounds(gui))
			setY(clampY(gui));
	}

	public LabelPanel getTitleButton() {
		return this.titleButton;
	}

	public void onMouseReleased(int mouseX, int mouseY, int state) {
	}

	@Override
	public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
		// The title button gets every click first, but only the superclass result is returned to
		// the caller.
		this.titleButton.onMouseClicked(mouseX, mouseY, mouseButton);
		return super.onMouseClicked(mouseX, mouseY, mouseButton);
	}

	public void setResizing(boolean resizing) {
		this.resizing = resizing;
	}

	public boolean isResizing() {
		return this.resizing;
	}

	public void setMovable(boolean movable) {
		this.movable = movable;
	}

	public boolean isMovable() {
		return this.movable;
	}

	protected boolean isOnRightHalf() {
		// Compares the left edge, not the centre, with half the screen width, so a window starting
		// at x 400 on an 800-wide screen counts as on the right half.
		return getX() >= GameClient.getResolution().getWidth() / 2.0D;
	}

	public void setCollapsible(boolean collapsible) {
		// Removal and insertion each check membership first, so repeated calls never add the
		// button twice; the collapse state itself is not changed until setEnabled next runs.
		if (!collapsible) {
			if (this.buttonBar.hasChild(this.collapseButton)) {
				this.buttonBar.removeChild(this.collapseButton);
				this.buttonBar.update();
			}
		} else if (!this.buttonBar.hasChild(this.collapseButton)) {
			this.buttonBar.addChild(this.collapseButton);
			this.buttonBar.update();
		}

		this.collapsible = collapsible;
	}

	public void onReset() {
	}

	public boolean isOutOfBounds(Resolution gui) {
		// A window past the left limit is not counted as out of bounds; only the right and
		// vertical checks are combined.
		boolean pastRight = isPastRightLimit(gui);
		boolean outOfVertical = isOutOfVerticalBounds(gui);
		return pastRight || outOfVertical;
	}

	/**
	 * Set to 100 during class initialisation, because computeInitFlag sees the default 0 and
	 * returns 2.
	 */
	private static int sessionState;
	/**
	 * Slots start as raw strings or classes and are replaced by resolved Class, Field or Method
	 * objects; stringCache holds the decoded text for the same slot.
	 */
	private static final Object[] constantCache = new Object[5];
	private static final String[] stringCache = new String[5];

	static {
		// initConstants must fill the caches before any key lookup, since decodeString reads both
		// arrays.
		initConstants();
		if (computeInitFlag() != 0) {
			setSessionState(100);
		}
	}

	public static void setSessionState(int state) {
		sessionState = state;
	}

	public static int getSessionState() {
		return sessionState;
	}

	public static int computeInitFlag() {
		// Returns 2 only while the state is still 0, and 0 otherwise.
		int state = getSessionState();

		try {
			if (state == 0) {
				return 2;
			}
			return 0;
		} catch (GameException obj) {
			throw passException(obj);
		}
	}

	/**
	 * Returns the exception unchanged so the caller can throw it.
	 */
	private static GameException passException(GameException i) {
		return i;
	}

	// Decodes the cached entry selected by the top bits of the key with a 6-part XOR key
	private static int decodeString(long key) {
		// The top 18 bits of the key select the cache slot; a slot with decoded text already is
		// returned at once, so each string is decoded once.
		int index = (int) (key >>> 46);
		if (stringCache[index] != null)
			return index;
		Object cacheRef = constantCache[index];
		// Slots already holding a resolved class, field or method need no text, so their index is
		// returned unchanged.
		if (!(cacheRef instanceof String))
			return index;
		int base;
		// Bits 42 to 47 of the key pick one base value from the table below.
		switch ((int) ((key >>> 42) & 63L)) {
			case 0:
				base = 53;
				break;
			case 1:
				base = 41;
				break;
			case 2:
				base = 15;
				break;
			case 3:
				base = 23;
				break;
			case 4:
				base = 5;
				break;
			case 5:
				base = 56;
				break;
			case 6:
				base = 40;
				break;
			case 7:
				base = 32;
				break;
			case 8:
				base = 9;
				break;
			case 9:
				base = 11;
				break;
			case 10:
				base = 44;
				break;
			case 11:
				base = 2;
				break;
			case 12:
				base = 21;
				break;
			case 13:
				base = 57;
				break;
			case 14:
				base = 58;
				break;
			case 15:
				base = 52;
				break;
			case 16:
				base = 46;
				break;
			case 17:
				base = 7;
				break;
			case 18:
				base = 33;
				break;
			case 19:
				base = 55;
				break;
			case 20:
				base = 36;
				break;
			case 21:
				base = 49;
				break;
			case 22:
				base = 28;
				break;
			case 23:
				base = 50;
				break;
			case 24:
				base = 51;
				break;
			case 25:
				base = 45;
				break;
			case 26:
				base = 0;
				break;
			case 27:
				base = 8;
				break;
			case 28:
				base = 62;
				break;
			case 29:
				base = 16;
				break;
			case 30:
				base = 17;
				break;
			case 31:
				base = 25;
				break;
			case 32:
				base = 22;
				break;
			case 33:
				base = 26;
				break;
			case 34:
				base = 54;
				break;
			case 35:
				base = 29;
				break;
			case 36:
				base = 1;
				break;
			case 37:
				base = 42;
				break;
			case 38:
				base = 60;
				break;
			case 39:
				base = 14;
				break;
			case 40:
				base = 37;
				break;
			case 41:
				base = 24;
				break;
			case 42:
				base = 61;
				break;
			case 43:
				base = 38;
				break;
			case 44:
				base = 18;
				break;
			case 45:
				base = 4;
				break;
			case 46:
				base = 39;
				break;
			case 47:
				base = 48;
				break;
			case 48:
				base = 43;
				break;
			case 49:
				base = 13;
				break;
			case 50:
				base = 59;
				break;
			case 51:
				base = 35;
				break;
			case 52:
				base = 10;
				break;
			case 53:
				base = 34;
				break;
			case 54:
				base = 6;
				break;
			case 55:
				base = 20;
				break;
			case 56:
				base = 27;
				break;
			case 57:
				base = 47;
				break;
			case 58:
				base = 3;
				break;
			case 59:
				base = 30;
				break;
			case 60:
				base = 12;
				break;
			case 61:
				base = 19;
				break;
			case 62:
				base = 63;
				break;
			default:
				base = 31;
				break;
		}
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Each of the six parts is a 7-bit group of the low 42 key bits minus the base, taken
			// modulo 128; a raw group of 3 with base 10 gives -7, then 121.
			int part = (int) ((key >>> (7 * (5 - i))) & 127L) - base;
			if (part < 0) {
				part += 128;
			}
			keys[i] = part;
		}
		char[] arr = ((String) cacheRef).toCharArray();
		// Characters are XORed with the six parts in turn, so character 6 reuses part 0.
		for (int i = 0; i < arr.length; i++) {
			int kv = keys[i % keys.length];
			// A zero part ends the loop, leaving that character and all later ones unchanged.
			if (kv == 0) {
				break;
			}
			arr[i] ^= kv;
		}
		// The decoded text is stored in stringCache and the raw value stays in constantCache until
		// a resolver replaces it.
		stringCache[index] = new String(arr);
		return index;
	}

	private static void initConstants() {
		Object[] cache = constantCache;
		cache[0] = "";
		// Slot 1 holds a Class directly and already has text, so decodeString returns at once and
		// resolveClass returns that class.
		cache[1] = (int.class);
		stringCache[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Loads the class named by the decoded text the first time and stores the Class in place of
	 * the string, so later calls with the same slot skip Class.forName.
	 */
	private static Class resolveClass(long key) {
		Object what = null;
		int index = decodeString(key);
		what = constantCache[index];
		try {
			if (what instanceof String) {
				Class clazz = Class.forName(stringCache[index]);

				constantCache[index] = clazz;
				return clazz;
			}

		} catch (Exception e) {
			// Load failures are rethrown as unchecked exceptions carrying only the original
			// message text.
			throw new RuntimeException(e.toString());
		}

		return (Class) what;
	}

	/**
	 * Matches the exact name and the exact field type by identity among the class's own declared
	 * fields, or returns null.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class type) {
		Field[] fields = clazz.getDeclaredFields();

		for (Field f : fields) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Searches the class's own fields and then its interfaces depth first; superclasses are not
	 * visited here.
	 */
	private static Field findField(Class start, String name, Class type) {
		Field field = findDeclaredField(start, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = start.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field i2 = findField(interfaces[i], name, type);
				if (i2 != null) {
					return i2;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded text has the form classKey, backspace, field name, backspace, typeKey, with both
	 * keys in base 36; in a made-up "1z\bvalue\b2a" the class key is 71 and the type key is 82.
	 */
	private static Field resolveField(long key) {
		int index = decodeString(key);
		Object f = constantCache[index];
		if (f instanceof String) {
			String data = stringCache[index];
			int p0 = data.indexOf('\b'), p1 = p0;
			Class clazz = resolveClass(Long.parseLong(data.substring(0, p0), 36));
			p0++;
			p1 = data.indexOf('\b', p0);
			String name = data.substring(p0, p1);
			p1++;
			Class type = resolveClass(Long.parseLong(data.substring(p1), 36));
			Class startWith = clazz;
			// Each class in the chain is checked first by its own fields and then by its
			// interfaces before moving to its superclass.
			while (true) {
				Field field = findDeclaredField(startWith, name, type);
				if (field != null) {
					// The found Field replaces the text in the cache so later lookups return it
					// directly.
					constantCache[index] = field;
					return field;
				}
				Class[] interfaces;

				if ((interfaces = startWith.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field i2 = findField(interfaces[i], name, type);
						if (i2 != null) {
							constantCache[index] = i2;
							return i2;
						}
					}
				}

				// Reaching java.lang.Object without a match ends the search with an exception
				// naming class, type and field.
				if (startWith.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ");
					sb.append(clazz.getName()).append(' ');
					sb.append(type.getName()).append(' ');
					sb.append(name);
					throw new RuntimeException(sb.toString());
				}

				startWith = startWith.getSuperclass();
				// A class with no superclass continues from a class resolved from a fixed key
				// instead of stopping.
				if (startWith == null) {
					startWith = resolveClass(219995144691542L);
				}
			}
		}

		return (Field) f;
	}

	/**
	 * Matches name, exact return type, parameter count and each parameter type by identity among
	 * declared methods only.
	 */
	private static Method findDeclaredMethod(Class clazz, String name, Class ret,
			int count, Class[] parameterTypes) {
		Method[] method = clazz.getDeclaredMethods();

		for (Method m : method) {
			if (!m.getName().equals(name))
				continue;

			if (m.getReturnType() != ret)
				continue;

			Class[] pt = m.getParameterTypes();
			if (pt.length == count) {
				boolean find = true;

				for (int i = 0; i < count; i++) {
					if (pt[i] != parameterTypes[i]) {
						find = false;
						break;
					}
				}
				if (find) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Searches the class's own methods and then its interfaces depth first, without visiting
	 * superclasses.
	 */
	private static Method findMethod(Class start, String name, Class ret, int count,
			Class[] parameterTypes) {
		Method method = findDeclaredMethod(start, name, ret, count, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = start.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method i2 = findMethod(interfaces[i], name, ret, count, parameterTypes);
				if (i2 != null) {
					return i2;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded text is classKey, name, then every type key followed by a backspace, parameters
	 * first and the return type last.
	 */
	private static Method resolveMethod(long key) {
		int index = decodeString(key);
		Class startWith;

		Object m = constantCache[index];

		if (m instanceof String) {
			String data = stringCache[index];
			int p0 = data.indexOf('\b'), p1 = p0;
			Class clazz = resolveClass(Long.parseLong(data.substring(0, p0), 36));
			p0++;
			p1 = data.indexOf('\b', p0);
			String name = data.substring(p0, p1);
			// count ends as the number of backspaces after the name; in "c\bm\bp\br\b" two follow
			// it, giving one parameter p and return type r.
			int count = -1;
			int scan = p1;
			Class ret;
			do {
				count++;
				scan++;
			} while ((scan = data.indexOf('\b', scan)) > -1);
			// One fewer slot than count, because the last type is the return type rather than a
			// parameter.
			Class[] parameterTypes = new Class[count - 1];
			ret = null;
			Class type = null;
			p0 = p1 + 1;
			// The last encoded type is the return type, the ones before it are the parameters
			for (int i = 0; i < count; i++) {
				p1 = data.indexOf('\b', p0);
				type = resolveClass(Long.parseLong(data.substring(p0, p1), 36));

				if (i < parameterTypes.length) {
					parameterTypes[i] = type;
				} else {
					ret = type;
				}
				p0 = p1 + 1;
			}
			startWith = clazz;

			// The first pass walks the superclass chain checking only declared methods, so a class
			// method wins over an interface method.
			while (true) {
				Method method = findDeclaredMethod(startWith, name, ret, parameterTypes.length,
						parameterTypes);
				if (method != null) {
					constantCache[index] = method;
					return method;
				}
				if (startWith.getName().equals("java.lang.Object")) {
					break;
				}

				startWith = startWith.getSuperclass();
				if (startWith == null) {
					startWith = resolveClass(219995144691542L);
					continue;
				}
			}

			// The second pass walks the same chain again, checking interfaces at each level.
			startWith = clazz;
			while (true) {
				Class[] interfaces;

				if ((interfaces = startWith.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method i2 = findMethod(interfaces[i], name, ret, parameterTypes.length,
								parameterTypes);
						if (i2 != null) {
							constantCache[index] = i2;
							return i2;
						}
					}
				}
				if (startWith.getName().equals("java.lang.Object")) {
					break;
				}

				startWith = startWith.getSuperclass();
				if (startWith == null) {
					startWith = resolveClass(219995144691542L);
				}
			}
			// Neither pass found a match, so the exception lists the class, return type, name and
			// parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ");
			sb.append(clazz.getName()).append(' ');
			sb.append(ret.getName()).append(' ');
			sb.append(name).append('(');
			for (int i = 0; i < parameterTypes.length; i++) {
				sb.append(parameterTypes[i].getName());
				if (i + 1 < parameterTypes.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}

		return (Method) m;
	}

	// The first character of the name selects field access or the kind of method invocation
	private static MethodHandle createMethodHandle(MethodHandles.Lookup caller,
			MutableCallSite callSite, String name, MethodType type, long key) {
		// Field access is chosen by character code 193, 'y', 'þ' or 'ð'; any other first character
		// resolves a method.
		char ch = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle target;
			if ((ch == 193) || (ch == 'y') || (ch == 'þ') || (ch == 'ð')) {
				field = resolveField(key);
				Class clazz = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				// 193 gives an instance getter, 'y' an instance setter, 'þ' a static getter and
				// 'ð' a static setter.
				if (ch == 193) {
					target = caller.findGetter(clazz, fieldName, fieldType);
				} else if (ch == 'y') {
					target = caller.findSetter(clazz, fieldName, fieldType);
				} else if (ch == 'þ') {
					target = caller.findStaticGetter(clazz, fieldName, fieldType);
				} else {
					target = caller.findStaticSetter(clazz, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(key);
				Class clazz = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(),
						method.getParameterTypes());
				// 'L' gives a virtual call, 'P' a static call, and any other character a special
				// call bound to the caller's lookup class.
				if (ch == 'L') {
					target = caller.findVirtual(clazz, methodName, methodType);
				} else if (ch == 'P') {
					target = caller.findStatic(clazz, methodName, methodType);
				} else {
					target = caller.findSpecial(clazz, methodName, methodType, caller.lookupClass());
				}
			}
			// The call site's last parameter is the long key, so it is dropped and the target
			// receives only the real arguments.
			target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
			return target;
		} catch (Exception e) {
			// Lookup failures are rethrown with the exception class, the field or method if one
			// was resolved, and the original message.
			StringBuilder exSb = new StringBuilder();
			exSb.append(e.getClass().getName()).append(" : ");
			exSb.append(field != null ? field.toString()
					: (method != null ? method.toString() : " null ")).append(" : ");
			exSb.append(e.toString());
			throw new RuntimeException(exSb.toString());
		}
	}

	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite,
			String name, MethodType type, Object[] args) {
		try {
			// The key is read from the last argument, so every site linked this way must pass its
			// long key last.
			long key = ((Long) args[args.length - 1]).longValue();

			MethodHandle target = createMethodHandle(caller, callSite, name, type, key);
			// Replacing the target means later calls go straight to the resolved member and skip
			// this linking step.
			callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
			// The first call still needs a result, so the new target is invoked with the same
			// arguments spread from the array.
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			// rethrow passes the original throwable on without wrapping.
			throw rethrow(t);
		}
	}

	/**
	 * Returns a mutable call site whose first target collects the arguments into an array and
	 * calls the invokeBootstrap handle with caller, site, name and type bound in front.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle wrap = invokeBootstrapHandle().asCollector(Object[].class,
					type.parameterCount());
			MethodHandle bound = MethodHandles.insertArguments(wrap, 0, caller, callSite, name, type);
			// explicitCastArguments adapts the collector's Object types to the site's declared
			// type, which setTarget requires to match exactly.
			callSite.setTarget(MethodHandles.explicitCastArguments(bound, type));
		} catch (Exception e) {
			throw new RuntimeException(
					new StringBuilder().append("").append(" : ").append(name).append(" : ")
							.append(type.toString()).toString(),
					e);
		}
		return callSite;
	}

	/**
	 * The cast to T is erased, so the original throwable, checked or not, is thrown unchanged; the
	 * return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String decodeValue0(int id, long key) {
		// Cell 0 keeps this helper's linked call site so linking happens once; cell 1 is used by
		// bootstrapHandle, so later helpers start at cell 2.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				// Links through the handle from bootstrapHandle with this class's lookup and the
				// (int, long) String type; site checks the returned target has exactly that type.
				linked = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				// A linkage failure is stored too, so every later call rethrows the same error
				// from get instead of linking again.
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the exact (int, long) String signature, which the cast and the int
			// and long arguments supply.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle to the static bootstrap method of Strings, shared by every
		// decodeValue helper.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(
						1,
						MethodHandles.lookup().findStatic(
								Strings.class, "bootstrap",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				// A reflective failure is turned into a matching LinkageError before caching, so
				// get can throw it as an unchecked error.
				linked = CallSiteLinkage.keep(1, null,
						CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * The (Lookup, String, MethodType) CallSite shape is the one the handle lookup above requires.
	 */
	private static MethodType bootstrapType() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Every decodeValue site has this shape, and site compares each linked target against it.
	 */
	private static MethodType decodeType() {
		Class[] parameters = new Class[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String decodeValue1(int id, long key) {
		// Cell 2 belongs to this helper; each decodeValue n from 1 to 28 uses cell n plus 1.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue2(int id, long key) {
		// Same linking and caching steps as decodeValue0, with this helper's own cell 3.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue3(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue4(int id, long key) {
		// The first of the fromJson key helpers; fromJson produces each key three times through
		// consecutive helpers and cells.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue5(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue6(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue7(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue8(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue9(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue10(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(11, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue11(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(12, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue12(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(13,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(13, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue13(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(14,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(14, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue14(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(15,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(15, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue15(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(16,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(16, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue16(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(17,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(17, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue17(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(18,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(18, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue18(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(19,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(19, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue19(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(20,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(20, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue20(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(21,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(21, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue21(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(22,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(22, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue22(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(23,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(23, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue23(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(24);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(24,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(24, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue24(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(25,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(25, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue25(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(26,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(26, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue26(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(27);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(27,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(27, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue27(int id, long key) {
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(28);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(28,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(28, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String decodeValue28(int id, long key) {
		// Cell 29 is the last decodeValue cell; cell 30 is reserved for invokeBootstrapHandle.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(29);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(29,
						CallSiteLinkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "",
								decodeType()),
						null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(29, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle invokeBootstrapHandle() {
		// Cell 30 caches a handle to a static method of this class with the invokeBootstrap
		// signature, used by bootstrap for each new mutable call site.
		CallSiteLinkage linked = (CallSiteLinkage) CallSiteLinkage.cells.get(30);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(
						30,
						MethodHandles.lookup().findStatic(
								FloatingWindow.class, "",
								invokeBootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(30, null,
						CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(30, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Lookup, MutableCallSite, String, MethodType and Object[] returning Object, in the order
	 * bootstrap binds them.
	 */
	private static MethodType invokeBootstrapType() {
		Class[] parameters = new Class[] { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	// Lazily linked call sites and handles, one cell per site; a linkage failure is kept and rethrown
	private static final class CallSiteLinkage {
		/**
		 * Holds the linked call site or handle when linking succeeded.
		 */
		final Object value;
		/**
		 * Holds the linking error when it failed; get rethrows it in place of the value.
		 */
		final LinkageError error;
		/**
		 * Thirty-one cells, indexed 0 to 30, one per call site or handle above.
		 */
		static final AtomicReferenceArray cells = new AtomicReferenceArray(31);

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored entry, so if two threads link at once both use
			// the winner's result.
			cells.compareAndSet(cell, (Object) null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(cell);
		}

		Object get() {
			// A stored error is thrown on each access, so a failed site fails the same way every
			// time.
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] must be the expected MethodType; a non-CallSite result or a target of
		 * another type is rejected.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (made instanceof CallSite) {
					if (!((CallSite) made).getTarget().type()
							.equals(arguments[2])) {
						throw new WrongMethodTypeException();
					} else {
						return made;
					}
				} else {
					throw new ClassCastException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and
		 * treats arguments[2] as the expected Class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					// Passing the result through an identity handle for that Class checks that the
					// value has the expected type.
					return MethodHandles.identity(((Class) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is; otherwise the exception type picks the
			// error, defaulting to IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(
					thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// The cause becomes the error's cause when present, otherwise the reflective exception
			// itself, so the original failure stays visible.
			error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same erased-cast throw as rethrow, used by the decodeValue helpers to let any throwable
		 * leave unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
