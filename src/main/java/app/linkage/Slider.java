/*
 * Implements a two-knob range slider that keeps a low and a high value between a fixed minimum and
 * maximum, rounded to a step, and draws them as a filled span on an OpenGL track with the numbers
 * printed above it. When a label is given, the object becomes a wrapper that lays out a text label
 * and a second, unlabelled Slider, and forwards values, sizes, colour, highlight and config entry
 * to that inner slider, which does all drawing and dragging. update() turns mouse drags into
 * values, slowing the motion as the pointer moves away vertically, and onKeyTyped() nudges the
 * current knob with the arrow keys. The static half resolves classes, fields and methods from
 * packed long keys into the shared arrays linkCache and nameTable, binds them to MutableCallSite
 * targets, and keeps lazily built call sites and handles in CallLinkage slots so each is built at
 * most once.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Knob selection is kept in dragTarget: 1 means the low knob, 2 the high knob; the key handler
 * treats any value other than 1 as the high knob.
 */
public class Slider extends Widget implements Pressable, Stylable, Toggleable2 {
    private static final double SCALE = 0.8;
    /**
     * For a labelled slider this is the inner unlabelled slider that holds the real values; for an
     * unlabelled slider it is the object itself.
     */
    private final Slider plain;
    private final ValueFormatter title;
    private final double maximum;
    private final double minimum;
    private final String caption;
    private final String name;
    /**
     * True only when a label was passed in; most overrides branch on this to either forward to
     * plain or act directly.
     */
    private final boolean decorated;
    private final String labelText;
    private TextLabel2 label;
    private double scale = 1;
    private double lowValue = 0;
    private double highValue = 0;
    private boolean dragging = false;
    private int dragTarget = 0;
    private boolean focused = false;
    /**
     * Pixel midpoint between the two knobs, recomputed at the end of each update() and read
     * through getMidpoint().
     */
    private double midpoint = 0;
    private double step;
    /**
     * Horizontal offset, in pixels, where the pointer last sat within 3 pixels of the track; it
     * anchors the damped drag.
     */
    private double dragStart = 0;
    /**
     * Value change accumulated during a damped drag; it is added to the anchor value to get the
     * knob value.
     */
    private double drift;
    /**
     * Raw value under the pointer at the previous update; 0.0 doubles as the "no drag in progress"
     * marker.
     */
    private double lastPosition;

    static {
        // The lookup tables must exist before any static resolution helper runs, so they are
        // filled when the class is initialised.
        initCaches();
    }

    public Slider(final double max, final double min, final double stepSize, final String nameArg, final String captionArg, final String labelArg)
    {
        this.maximum = max;
        this.minimum = min;
        this.step = stepSize;
        this.caption = captionArg;
        this.name = nameArg;
        this.labelText = labelArg;
        this.title = new ValueFormatter(nameArg);
        // A null label builds the plain variant; anything else builds a wrapper around a
        // recursively constructed plain Slider, whose own label argument is null so the recursion
        // stops at one level.
        if (labelArg == null) {
            this.plain = this;
            this.decorated = false;
        }
        else {
            this.decorated = true;
            this.label = new TextLabel2(labelArg, Font2.DEFAULT, 0.8, false);
            // Initial label height is the text height scaled by 0.8; draw() later replaces it
            // every frame with a value that also includes the scale.
            this.label.setHeight(this.getRenderer().getStringHeight(labelArg) * 0.8);
            this.plain = new Slider(max, min, stepSize, nameArg, captionArg, null);
            // The label is added before the inner slider, so it comes first in the grid.
            this.setLayout(new GridLayout(0.0, 0.0, 2, 1, new Insets(0, 0, 0, 0)));
            this.addChild(this.label);
            this.addChild(this.plain);
        }
        // The low and high knob areas get their own listeners, which receive this slider so they
        // can change its drag state.
        this.addHandler(new LowKnobArea(this, 0.0, 0.0, 0.0, 100.0), new LowKnobListener(this));
        this.addHandler(new HighKnobArea(this, 0.0, 0.0, 0.0, 100.0), new HighKnobListener(this));
        // These run after plain exists, so the overridden setColor also passes the colour down to
        // the inner slider; setScale is not forwarded, so the inner slider keeps its own value.
        this.setScale(0.5);
        this.setColor(Color.green);
        this.setBorderColor(new Color(110, 110, 110, 70));
    }

    /**
     * Keeps the inner slider in the wrapper's colour, because the inner slider is the one that
     * paints the filled span.
     */
    @Override
    public void setColor(final Color color) {
        super.setColor(color);
        if (this.decorated) {
            this.plain.setColor(color);
        }
    }

    /**
     * Static accessor for the pixel midpoint, letting code outside the instance read it without a
     * public getter.
     */
    static double getMidpoint(final Slider l) {
        return l.midpoint;
    }

    /**
     * Sets the knob selection and returns the stored value, so a caller can set and test it in one
     * expression.
     */
    static int setDragTarget(final Slider l, final int value) {
        return l.dragTarget = value;
    }

    /**
     * Draws the track only for the unlabelled variant; a wrapper only resizes its label here and
     * leaves the track to its inner slider.
     */
    @Override
    public void draw(final boolean hovered) {
        // A drag ends as soon as the left mouse button is up, even if the release happened away
        // from the knob handlers.
        if (this.isDragging() && !Mouse.isButtonDown(0)) {
            this.setDragging(false);
        }
        if (this.decorated) {
            this.label.setHeight(this.getRenderer().getStringHeight(this.labelText) + this.getScale() + 3.0);
        }
        if (this.isVisible() && !this.decorated) {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // Example with x 10 and width 100: len is 97, the end caps sit at x1 = 9.5 and x2 =
            // 106, and the grey bar runs from xs = 10.5 to 106.5.
            final double len = this.getWidth() - 3.0;
            final double thick = 3.0;
            final double inset = 1.0;
            final double x1 = this.getX() - 0.5;
            final double x2 = this.getX() + len - inset;
            final double y = this.getY() + 2.0;
            final Color shade = Color.BLACK.brighter();
            // The two end pieces use icon strings obtained through decodeStringA and
            // decodeStringB, each drawn 2 pixels wide and 3 pixels tall in the same dark shade as
            // the bar.
            IconRenderer.drawIcon(shade, (float)x1, (float)y, decodeStringA(560, 310956625337629L), (float)inset * 2.0f, (float)thick, false);
            IconRenderer.drawIcon(shade, (float)x2, (float)y, decodeStringB(561, 310956625337629L), (float)inset * 2.0f, (float)thick, false);
            final double xs = x1 + inset;
            RectRenderer.drawQuad(shade, xs, y + thick, xs + len - inset, y + thick, xs + len - inset, y, xs, y);
            // Coloured span between the knobs; with minimum 0, maximum 10, low 2, high 8 and width
            // 100, lowPixel is 20 and highPixel 80, so the span runs from 31 to 89.5 with x at 10.
            RectRenderer.drawQuad(this.getColor(), this.getX() + this.lowPixel() + inset, y + thick, xs + this.highPixel() - inset, y + thick, xs + this.highPixel() - inset, y, this.getX() + this.lowPixel() + inset, y);
            final double capLeft = -2.5;
            final double capRight = -1.0;
            // High knob marker spans x + highPixel + scale - 2.5 to - 1.0 horizontally and Y +
            // scale to Y + scale + trackWidth vertically; with the numbers above and scale 0.5
            // that is 88 to 89.5.
            RectRenderer.drawQuad(ColorUtil.shade(this.getColor(), 80, 150), this.getX() + this.highPixel() + this.getScale() + capLeft, this.getY() + this.getScale() + this.trackWidth(), this.getX() + this.highPixel() + this.getScale() + capRight, this.getY() + this.getScale() + this.trackWidth(), this.getX() + this.highPixel() + this.getScale() + capRight, this.getY() + this.getScale(), this.getX() + this.highPixel() + this.getScale() + capLeft, this.getY() + this.getScale());
            final double startOff = 0.0;
            final double endOff = 1.5;
            // Low knob marker starts at the low pixel and extends 1.5 to the right, so with the
            // same numbers it spans 30.5 to 32.
            RectRenderer.drawQuad(ColorUtil.shade(this.getColor(), 80, 150), this.getX() + this.lowPixel() + this.getScale() + startOff, this.getY() + this.getScale() + this.trackWidth(), this.getX() + this.lowPixel() + this.getScale() + endOff, this.getY() + this.getScale() + this.trackWidth(), this.getX() + this.lowPixel() + this.getScale() + endOff, this.getY() + this.getScale(), this.getX() + this.lowPixel() + this.getScale() + startOff, this.getY() + this.getScale());
            // Texturing is switched back on before the value text is drawn, and blending is
            // switched off afterwards, undoing the state changes made at the start.
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            this.getRenderer().drawString(this.title.format(this.lowValue), this.getX() + 2.0, this.getY() - this.trackWidth() + this.getScale() + 1.0, -1);
            // The high value is right-aligned: its left edge is the widget's right edge minus the
            // text width minus the scale.
            this.getRenderer().drawString(this.title.format(this.highValue), this.getX() + (this.getWidth() - this.getRenderer().getStringWidth(this.title.format(this.highValue))) - this.getScale(), this.getY() - this.trackWidth() + this.getScale() + 1.0, -1);
            GL11.glDisable(GL11.GL_BLEND);
        }
        super.draw(hovered);
    }

    @Override
    public FontRenderer getRenderer() {
        return App.instance.getFontRenderer();
    }

    /**
     * Only the plain variant works out values from the mouse; a wrapper just runs the base update.
     */
    @Override
    public void update() {
        super.update();
        if (!this.decorated) {
            if (this.isDragging()) {
                final IntPair pos = RectRenderer.getMousePosition();
                // The usable width loses the scale on both sides; with width 100 and scale 0.5 it
                // is 99.
                final double innerX = this.getX() - this.getScale();
                final double innerWidth = this.getWidth() - this.getScale() * 2.0;
                if (this.dragTarget == 1) {
                    final double offset = pos.first - 1 - innerX;
                    final double ratio = offset / innerWidth;
                    final double range = this.maximum - this.minimum;
                    // Maps the pointer linearly to a value; with minimum 0, maximum 10, x 10 and
                    // scale 0.5, a pointer at 60 gives offset 49.5 and value 5.0.
                    double value = ratio * range + this.minimum;
                    double distance = Math.abs(this.getY() - pos.second);
                    // lastPosition is reset to 0.0 whenever no drag is active, so a zero here
                    // marks the first frame of a drag; a genuine raw value of 0.0 is treated the
                    // same way.
                    final boolean firstDrag = this.lastPosition == 0.0;
                    // Within 3 pixels of the track the knob follows the pointer directly and the
                    // anchor, drift and last value are reset to the current point.
                    if (distance < 3.0) {
                        distance = 0.0;
                        this.dragStart = offset;
                        this.drift = 0.0;
                        this.lastPosition = value;
                    }
                    // Farther away, pointer motion is scaled by (50 - distance) / 50: at 25 pixels
                    // a raw change of 4 moves the knob by 2; at exactly 50 the factor is 0 and the
                    // knob stays put.
                    if (distance != 0.0 && !firstDrag) {
                        double damping = (50.0 - distance) / 50.0;
                        // Beyond 50 pixels the factor would go negative; it is replaced by 0.01,
                        // so at 60 pixels a raw change of 4 moves the knob by only 0.04.
                        if (damping < 0.0) {
                            damping = 0.01;
                        }
                        // Value at the anchor offset, to which the accumulated drift is added.
                        final double base = this.dragStart / innerWidth * range + this.minimum;
                        final double delta = value - this.lastPosition;
                        if (delta != 0.0) {
                            this.drift += delta * damping;
                        }
                        this.lastPosition = value;
                        value = this.drift + base;
                    }
                    // The value is clamped to the range here and again inside the setter.
                    if (value > this.getMaximum()) {
                        this.setLowValue(this.getMaximum());
                    }
                    else if (value < this.getMinimum()) {
                        this.setLowValue(this.getMinimum());
                    }
                    else {
                        this.setLowValue(value);
                    }
                }
                else if (this.dragTarget == 2) {
                    final double offset = pos.first - 1 - innerX;
                    final double ratio = offset / innerWidth;
                    final double range = this.maximum - this.minimum;
                    double value = ratio * range + this.minimum;
                    double distance = Math.abs(this.getY() - pos.second);
                    final boolean firstDrag = this.lastPosition == 0.0;
                    if (distance < 3.0) {
                        distance = 0.0;
                        this.dragStart = offset;
                        this.drift = 0.0;
                        this.lastPosition = value;
                    }
                    if (distance != 0.0 && !firstDrag) {
                        double damping = (50.0 - distance) / 50.0;
                        if (damping < 0.0) {
                            damping = 0.01;
                        }
                        final double base = this.dragStart / innerWidth * range + this.minimum;
                        final double delta = value - this.lastPosition;
                        if (delta != 0.0) {
                            this.drift += delta * damping;
                        }
                        this.lastPosition = value;
                        value = this.drift + base;
                    }
                    if (value > this.getMaximum()) {
                        this.setHighValue(this.getMaximum());
                    }
                    else if (value < this.getMinimum()) {
                        this.setHighValue(this.getMinimum());
                    }
                    else {
                        this.setHighValue(value);
                    }
                }
            }
            else {
                // Clearing the drag state lets the next drag start fresh through the first-drag
                // path.
                this.dragStart = 0.0;
                this.drift = 0.0;
                this.lastPosition = 0.0;
            }
            // The config entry must be a RangeOption; any other type throws a ClassCastException
            // here on every update of the plain variant.
            final RangeOption rangeOption = (RangeOption)this.getConfigEntry();
            // When both labels are equal, every update pushes the selected knob outward by one
            // step (high up, low down) until the setter's clamping holds it.
            if (rangeOption.getMinLabel().equals(rangeOption.getMaxLabel())) {
                if (this.dragTarget == 2) {
                    this.setHighValue(this.getHighValue() + this.step);
                }
                else {
                    this.setLowValue(this.getLowValue() - this.step);
                }
            }
            // Midpoint in pixels relative to x; with low 20 and high 80 it is 50.
            this.midpoint = (this.lowPixel() + this.highPixel()) / 2.0;
        }
    }

    /**
     * A wrapper gives the full width to both its label and its inner slider.
     */
    @Override
    public void setWidth(final double width) {
        super.setWidth(width);
        if (this.decorated) {
            this.label.setWidth(width);
            this.plain.setWidth(width);
        }
    }

    /**
     * Only the inner slider follows the wrapper's height, because draw() sets the label's height
     * itself.
     */
    @Override
    public void setHeight(final double height) {
        super.setHeight(height);
        if (this.decorated) {
            this.plain.setHeight(height);
        }
    }

    /**
     * A click outside the slider drops focus before the base class handles the click, which may
     * focus it again.
     */
    @Override
    public boolean onMouseClicked(final int mouseX, final int mouseY, final int button) {
        if (!this.isMouseOver()) {
            this.setFocused(false);
        }
        return super.onMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Arrow keys move the selected knob only while the slider has focus; the keys are consumed by
     * returning true, and other keys go to the base class.
     */
    @Override
    public boolean onKeyTyped(final char typed, final int keyCode) {
        if (this.isFocused()) {
            // Left Control is checked first and wins: with step 0.5, Control moves by 5, Shift
            // alone by exactly 1.0 whatever the step, and no modifier by 0.5.
            final double base = this.step;
            final double fast = 10.0 * base;
            final double normal = 1.0 * base;
            final double tiny = 0.1 * base;
            if (keyCode == Keyboard.KEY_LEFT) {
                if (this.dragTarget == 1) {
                    this.setLowValue(this.getLowValue() - (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? fast : (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 1.0 : normal)));
                }
                else {
                    this.setHighValue(this.getHighValue() - (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? fast : (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 1.0 : normal)));
                }
                return true;
            }
            if (keyCode == Keyboard.KEY_RIGHT) {
                if (this.dragTarget == 1) {
                    this.setLowValue(this.getLowValue() + (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? fast : (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 1.0 : normal)));
                }
                else {
                    this.setHighValue(this.getHighValue() + (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? fast : (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 1.0 : normal)));
                }
                return true;
            }
        }
        return super.onKeyTyped(typed, keyCode);
    }

    /**
     * Returns a boxed Double; a wrapper reports its inner slider's value.
     */
    public Double getLowValue() {
        if (this.decorated) {
            return this.plain.getLowValue();
        }
        return this.lowValue;
    }

    /**
     * A wrapper rounds the value and passes it to the inner slider, which rounds it again after
     * its own checks.
     */
    public void setLowValue(double value) {
        if (this.decorated) {
            this.plain.setLowValue(MathHelper.roundToStep(value, this.step));
        }
        else {
            // The high value is the upper bound: anything above it becomes high minus one step, so
            // with high 5 and step 1 a request of 7 gives 4. Only the first matching branch
            // applies, and the result is rounded to the step.
            if (value > this.highLimit()) {
                value = this.highLimit() - this.step;
            }
            else if (value > this.maximum) {
                value = this.maximum;
            }
            else if (value < this.minimum) {
                value = this.minimum;
            }
            this.lowValue = MathHelper.roundToStep(value, this.step);
        }
    }

    public Double getHighValue() {
        if (this.decorated) {
            return this.plain.getHighValue();
        }
        return this.highValue;
    }

    public double getMinimum() {
        return this.minimum;
    }

    public double getMaximum() {
        return this.maximum;
    }

    /**
     * Mirror of setLowValue: anything below the low value becomes low plus one step, otherwise the
     * value is clamped to the range, and the result is rounded to the step.
     */
    public void setHighValue(double value) {
        if (this.decorated) {
            this.plain.setHighValue(MathHelper.roundToStep(value, this.step));
        }
        else {
            if (value < this.lowLimit()) {
                value = this.lowLimit() + this.step;
            }
            else if (value > this.maximum) {
                value = this.maximum;
            }
            else if (value < this.minimum) {
                value = this.minimum;
            }
            this.highValue = MathHelper.roundToStep(value, this.step);
        }
    }

    /**
     * A highlighted slider never reports dragging, whatever the stored flag says.
     */
    @Override
    public boolean isDragging() {
        return this.dragging && !this.isHighlighted();
    }

    @Override
    public void setDragging(final boolean value) {
        this.dragging = value;
    }

    @Override
    public double getScale() {
        return this.scale;
    }

    @Override
    public void setScale(final double value) {
        this.scale = value;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    /**
     * Focus changes are ignored while the slider is highlighted, so the current focus state is
     * kept.
     */
    @Override
    public void setFocused(final boolean focus) {
        if (this.isHighlighted()) {
            return;
        }
        this.focused = focus;
    }

    /**
     * Height left for the knob markers after removing the scale at top and bottom.
     */
    private double trackWidth() {
        return this.getHeight() - this.getScale() * 2.0;
    }

    /**
     * Linear map of the low value to a pixel offset from x across the full width.
     */
    private double lowPixel() {
        return (this.lowValue - this.minimum) / (this.maximum - this.minimum) * this.getWidth();
    }

    private double highPixel() {
        return (this.highValue - this.minimum) / (this.maximum - this.minimum) * this.getWidth();
    }

    /**
     * The current low value serves as the lower bound when the high knob is set.
     */
    private double lowLimit() {
        return this.lowValue;
    }

    /**
     * The current high value serves as the upper bound when the low knob is set.
     */
    private double highLimit() {
        return this.highValue;
    }

    public ValueFormatter getTitle() {
        return this.title;
    }

    /**
     * Two-element array, low first then high, read through the getters so a wrapper returns its
     * inner slider's values.
     */
    public DoubleWrapper[] getValues() {
        return new DoubleWrapper[] { new DoubleWrapper(this.getLowValue()), new DoubleWrapper(this.getHighValue()) };
    }

    /**
     * The inner slider gets the entry first, since its update() reads it and casts it to
     * RangeOption.
     */
    @Override
    public void setConfigEntry(final ConfigEntry feature) {
        if (this.decorated) {
            this.plain.setConfigEntry(feature);
        }
        super.setConfigEntry(feature);
    }

    /**
     * Highlighting is mirrored so the inner slider's dragging and focus checks see the same state.
     */
    @Override
    public void setHighlighted(final boolean value) {
        super.setHighlighted(value);
        if (this.decorated) {
            this.plain.setHighlighted(value);
        }
    }

    // Decodes the table entry selected by the packed key once and returns its index.
    private static int decodeEntry(final long packed) {
        final Object[] cache = linkCache;
        // Bits 46 and above select the table slot; a slot already decoded in nameTable, or whose
        // cache entry is not a String, is returned without further work.
        final int i = (int)(packed >>> 46);
        if (nameTable[i] != null) {
            return i;
        }
        final Object o = cache[i];
        if (!(o instanceof String)) {
            return i;
        }
        // Bits 42 to 47 pick one of 64 seeds from the fixed switch below; selector 63 falls to the
        // default.
        final int sel = (int)(packed >>> 42 & 0x3FL);
        int seed = 0;
        switch (sel) {
            case 0: {
                seed = 49; break;
            }
            case 1: {
                seed = 6; break;
            }
            case 2: {
                seed = 15; break;
            }
            case 3: {
                seed = 34; break;
            }
            case 4: {
                seed = 54; break;
            }
            case 5: {
                seed = 50; break;
            }
            case 6: {
                seed = 30; break;
            }
            case 7: {
                seed = 36; break;
            }
            case 8: {
                seed = 29; break;
            }
            case 9: {
                seed = 17; break;
            }
            case 10: {
                seed = 40; break;
            }
            case 11: {
                seed = 2; break;
            }
            case 12: {
                seed = 46; break;
            }
            case 13: {
                seed = 25; break;
            }
            case 14: {
                seed = 39; break;
            }
            case 15: {
                seed = 35; break;
            }
            case 16: {
                seed = 57; break;
            }
            case 17: {
                seed = 52; break;
            }
            case 18: {
                seed = 4; break;
            }
            case 19: {
                seed = 21; break;
            }
            case 20: {
                seed = 19; break;
            }
            case 21: {
                seed = 24; break;
            }
            case 22: {
                seed = 41; break;
            }
            case 23: {
                seed = 12; break;
            }
            case 24: {
                seed = 20; break;
            }
            case 25: {
                seed = 44; break;
            }
            case 26: {
                seed = 1; break;
            }
            case 27: {
                seed = 63; break;
            }
            case 28: {
                seed = 31; break;
            }
            case 29: {
                seed = 43; break;
            }
            case 30: {
                seed = 13; break;
            }
            case 31: {
                seed = 26; break;
            }
            case 32: {
                seed = 33; break;
            }
            case 33: {
                seed = 0; break;
            }
            case 34: {
                seed = 32; break;
            }
            case 35: {
                seed = 38; break;
            }
            case 36: {
                seed = 62; break;
            }
            case 37: {
                seed = 42; break;
            }
            case 38: {
                seed = 55; break;
            }
            case 39: {
                seed = 23; break;
            }
            case 40: {
                seed = 58; break;
            }
            case 41: {
                seed = 5; break;
            }
            case 42: {
                seed = 59; break;
            }
            case 43: {
                seed = 37; break;
            }
            case 44: {
                seed = 14; break;
            }
            case 45: {
                seed = 10; break;
            }
            case 46: {
                seed = 11; break;
            }
            case 47: {
                seed = 27; break;
            }
            case 48: {
                seed = 51; break;
            }
            case 49: {
                seed = 56; break;
            }
            case 50: {
                seed = 9; break;
            }
            case 51: {
                seed = 53; break;
            }
            case 52: {
                seed = 7; break;
            }
            case 53: {
                seed = 18; break;
            }
            case 54: {
                seed = 16; break;
            }
            case 55: {
                seed = 28; break;
            }
            case 56: {
                seed = 8; break;
            }
            case 57: {
                seed = 47; break;
            }
            case 58: {
                seed = 45; break;
            }
            case 59: {
                seed = 60; break;
            }
            case 60: {
                seed = 22; break;
            }
            case 61: {
                seed = 3; break;
            }
            case 62: {
                seed = 48; break;
            }
            default: {
                seed = 61; break;
            }
        }
        final int base = seed;
        // Six 7-bit groups, taken from the high end of the low 42 bits, each minus the seed modulo
        // 128, form the key; a group of 3 with seed 5 gives 126.
        final int[] key = new int[6];
        for (int j = 0; j < 6; ++j) {
            int kv = (int)(packed >>> 7 * (5 - j) & 0x7FL);
            kv -= base;
            if (kv < 0) {
                kv += 128;
            }
            key[j] = kv;
        }
        final char[] chars = ((String)o).toCharArray();
        // Characters are XORed with the key values in turn, repeating every six; a key value of 0
        // stops the loop and leaves the rest of the string unchanged.
        for (int k = 0; k < chars.length; ++k) {
            final int kj = key[k % key.length];
            if (kj == 0) {
                break;
            }
            final char[] array = chars;
            final int n = k;
            array[n] ^= (char)kj;
        }
        // The result is stored in nameTable, so the check at the top returns early next time.
        nameTable[i] = new String(chars);
        return i;
    }

    private static Object[] linkCache;
    private static String[] nameTable;

    /**
     * Slot 1 already holds a Class in linkCache, so decodeEntry returns it at once; String slots
     * are the ones still to be decoded and resolved.
     */
    private static void initCaches() {
        linkCache = new Object[] { "", Integer.TYPE, "", "", "" };
        nameTable = new String[] { null, "java/lang/Integer", null, null, null };
    }

    /**
     * Turns a decoded class name into a Class via Class.forName and replaces the cache entry with
     * it, so later calls return the cached Class; a lookup failure becomes a RuntimeException
     * carrying only the message text.
     */
    private static Class<?> loadClass(final long id) {
        final int k = decodeEntry(id);
        Object o = linkCache[k];
        try {
            if (o instanceof String) {
                o = Class.forName(nameTable[k]);
                linkCache[k] = o;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>)o;
    }

    /**
     * Matches only fields declared directly on cls whose name and exact type both match; returns
     * null when none does.
     */
    private static Field lookupField(final Class<?> cls, final String name, final Class<?> type) {
        for (final Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first search of cls and then its interfaces, recursively, stopping at the first match.
     */
    private static Field lookupFieldFromInterfaces(final Class<?> cls, final String name, final Class<?> type) {
        Field r = lookupField(cls, name, type);
        if (r != null) {
            return r;
        }
        final Class<?>[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                r = lookupFieldFromInterfaces(ifaces[i], name, type);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * A cached Field is returned directly; otherwise the decoded entry holds three parts separated
     * by char 8: the owner's key in base 36, the field name, and the field type's key in base 36.
     */
    private static Field resolveField(final long dataValue) {
        final int k = decodeEntry(dataValue);
        final Object o = linkCache[k];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        final String data = nameTable[k];
        int p = data.indexOf(8);
        final Class owner = loadClass(Long.parseLong(data.substring(0, p), 36));
        p++;
        int q = data.indexOf(8, p);
        final String fname = data.substring(p, q);
        q++;
        final Class ft = loadClass(Long.parseLong(data.substring(q), 36));
        Class<?> cls = owner;
        Field result = null;
        // Each class on the chain is checked, then its interfaces, before moving to the
        // superclass; the search stops with a RuntimeException once java.lang.Object has been
        // searched.
        while (true) {
            result = lookupField(cls, fname, ft);
            if (result != null) {
                linkCache[k] = result;
                return result;
            }
            final Class<?>[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; ++i) {
                    result = lookupFieldFromInterfaces(ifaces[i], fname, ft);
                    if (result != null) {
                        linkCache[k] = result;
                        return result;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ft.getName()).append(' ').append(fname).toString());
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                // A null superclass means cls was an interface or root type; the search then
                // continues from the class loaded for a fixed key.
                cls = loadClass(232659940024533L);
            }
        }
    }

    private static Method lookupMethod(final Class<?> cls, final String name, final Class<?> rtype, final int pn, final Class<?>[] ptypes) {
        for (final Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == rtype) {
                final Class<?>[] methodPTypes = method.getParameterTypes();
                if (methodPTypes.length == pn) {
                    int i = 0;
                    while (i < pn) {
                        if (methodPTypes[i] != ptypes[i]) {
                            break;
                        }
                        ++i;
                    }
                    if (i == pn) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method lookupMethodFromInterfaces(final Class<?> cls, final String name, final Class<?> rtype, final int pn, final Class<?>[] ptypes) {
        Method r = lookupMethod(cls, name, rtype, pn, ptypes);
        if (r != null) {
            return r;
        }
        final Class<?>[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                r = lookupMethodFromInterfaces(ifaces[i], name, rtype, pn, ptypes);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Entry layout is owner key, method name, then one or more type keys, each ending with char 8;
     * for "O\bm\bA\bR\b" the loop counts 2 types, so A is the one parameter and R the return type.
     */
    private static Method resolveMethod(final long dataValue) {
        final int k = decodeEntry(dataValue);
        final Object o = linkCache[k];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        final String data = nameTable[k];
        int p = data.indexOf(8);
        final Class owner = loadClass(Long.parseLong(data.substring(0, p), 36));
        p++;
        int q = data.indexOf(8, p);
        final String mname = data.substring(p, q);
        int argn = -1;
        int idx = q;
        do {
            ++argn;
            ++idx;
            idx = data.indexOf(8, idx);
        } while (idx > -1);
        // the last listed type is the return type, the others are parameters
        final int paramCount = argn - 1;
        final Class<?>[] argt = new Class[paramCount];
        Class retType = null;
        q++;
        // Every listed type passes through retType, so after the loop it holds the last one, the
        // return type.
        for (int i = 0; i < argn; ++i) {
            idx = data.indexOf(8, q);
            retType = loadClass(Long.parseLong(data.substring(q, idx), 36));
            if (i < paramCount) {
                argt[i] = retType;
            }
            q = idx + 1;
        }
        Class<?> cls = owner;
        Method result = null;
        // First pass walks only the class chain, looking at declared methods; interfaces are
        // searched in a second pass so a class's own method wins over an interface one.
        while (true) {
            result = lookupMethod(cls, mname, retType, paramCount, argt);
            if (result != null) {
                linkCache[k] = result;
                return result;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = loadClass(232659940024533L);
                continue;
            }
        }
        // Second pass restarts at the owner and searches each class's interfaces recursively while
        // climbing to java.lang.Object.
        cls = owner;
        while (true) {
            final Class<?>[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; ++i) {
                    result = lookupMethodFromInterfaces(ifaces[i], mname, retType, paramCount, argt);
                    if (result != null) {
                        linkCache[k] = result;
                        return result;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls != null) {
                continue;
            }
            cls = loadClass(232659940024533L);
        }
        // When neither pass finds the method, the exception message lists owner, return type, name
        // and parameter types.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(mname).append('(');
        int n = 0;
        while (n < paramCount) {
            buffer.append(argt[n].getName());
            if (++n < paramCount) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    // Resolves the member behind a call site; the first character of the name selects the access kind.
    private static MethodHandle indyLinkHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String type, final MethodType mtype, final long location) {
        final char c = type.charAt(0);
        Method m = null;
        Field f = null;
        Object o = null;
        try {
            // Field kinds: 'X' instance getter, 'à' instance setter, 'î' static getter, 'Á' static
            // setter; handles come from the caller's lookup, so its access rules apply.
            if (c == 'X' || c == 'à' || c == 'î' || c == 'Á') {
                f = resolveField(location);
                final Class knownClass = f.getDeclaringClass();
                final String fname = f.getName();
                final Class<?> ft = f.getType();
                if (c == 'X') {
                    o = lookup.findGetter(knownClass, fname, ft);
                }
                else if (c == 'à') {
                    o = lookup.findSetter(knownClass, fname, ft);
                }
                else if (c == 'î') {
                    o = lookup.findStaticGetter(knownClass, fname, ft);
                }
                else {
                    o = lookup.findStaticSetter(knownClass, fname, ft);
                }
            }
            else {
                m = resolveMethod(location);
                final Class knownClass = m.getDeclaringClass();
                final String fname = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                // Method kinds: '¤' virtual, 'ü' static, any other character a special invocation
                // bound to the lookup's own class.
                if (c == '¤') {
                    o = lookup.findVirtual(knownClass, fname, methodType);
                }
                else if (c == 'ü') {
                    o = lookup.findStatic(knownClass, fname, methodType);
                }
                else {
                    o = lookup.findSpecial(knownClass, fname, methodType, lookup.lookupClass());
                }
            }
            // The call site's last parameter is the long key; an ignored long is added at that
            // position so the handle fits the site's parameter list.
            return MethodHandles.dropArguments((MethodHandle)o, mtype.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            sb.append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site: it resolves the target from the trailing key,
     * installs it as the site's permanent target, and completes this first call by spreading the
     * collected arguments into the new handle.
     */
    private static Object indyBootstrapCall(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String type, final MethodType mtype, final Object[] args) {
        try {
            final MethodHandle mh = indyLinkHandle(lookup, callSite, type, mtype, (long)args[args.length - 1]);
            // Later calls go straight to the linked member; explicitCastArguments adapts the
            // handle's types to the site's declared type.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, mtype));
            return mh.asSpreader((Class)Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            // The throwable is passed on as is, checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * The site's first target collects all call arguments into an Object[] and calls the handle
     * from indyCallHandle with the lookup, the site, the name and the type placed in front.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String type, final MethodType mtype) {
        final MutableCallSite callSite = new MutableCallSite(mtype);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(indyCallHandle().asCollector(Object[].class, mtype.parameterCount()), 0, lookup, callSite, type, mtype), mtype));
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + type + " : " + mtype.toString(), (Throwable)e);
        }
        return callSite;
    }

    /**
     * The unchecked cast lets a checked throwable leave a method that does not declare it; the
     * declared return type only lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Builds the call site for slot 0 on first use and caches it, or caches the LinkageError if
     * building fails, so every later call rethrows the same error.
     */
    private static String decodeStringA(int index, long key) {
        CallLinkage site = CallLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallLinkage.keep(0, CallLinkage.site(indyBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                site = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the arguments
            // stay primitive and the result is cast to String.
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Handle to a static method named bootstrap on Strings with the bootstrapType signature,
     * cached in slot 1; reflective failures are stored as the matching LinkageError.
     */
    private static MethodHandle indyBootstrapHandle() {
        CallLinkage site = CallLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                site = CallLinkage.keep(1, null, CallLinkage.failure(e));
            }
            catch (LinkageError e2) {
                site = CallLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Same parameter and return shape as indyBootstrapCall, so a handle of this type can receive
     * the lookup, site, name, type and argument array.
     */
    private static MethodType callType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeStringA but with its own call site cached in slot 2.
     */
    private static String decodeStringB(int index, long key) {
        CallLinkage site = CallLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallLinkage.keep(2, CallLinkage.site(indyBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError e) {
                site = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Static method of Slider with the callType signature, cached in slot 3; it is the handle that
     * every site built by bootstrap calls first.
     */
    private static MethodHandle indyCallHandle() {
        CallLinkage site = CallLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallLinkage.keep(3, MethodHandles.lookup().findStatic(Slider.class, "", callType()), null);
            }
            catch (ReflectiveOperationException e) {
                site = CallLinkage.keep(3, null, CallLinkage.failure(e));
            }
            catch (LinkageError e2) {
                site = CallLinkage.keep(3, null, e2);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * Holds either a value or a LinkageError for one of four slots, so lazy setup runs once and
     * its outcome, good or bad, is reused.
     */
    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(4);
        final LinkageError error;
        final Object value;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell if two threads race, and both then return that
         * same cell.
         */
        static CallLinkage keep(final int i, final Object value, final LinkageError error) {
            CallLinkage.cells.compareAndSet(i, null, new CallLinkage(value, error));
            return CallLinkage.cells.get(i);
        }

        /**
         * Rethrows a stored failure on every call instead of retrying the setup.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle and checks that it returned a CallSite whose target type equals
         * args[2], the requested site type; Errors pass through unchanged and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle boot, final Object... args) {
            try {
                final Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, then runs it and
         * converts the result through an identity handle for the class in args[2], so it must be
         * of that type.
         */
        static Object constant(final MethodHandle boot, final Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object result = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(result);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is; otherwise the checks run in order
         * and the last match wins, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the string helpers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
}
