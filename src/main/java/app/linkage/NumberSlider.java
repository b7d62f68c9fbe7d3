/*
 * Implements a horizontal number slider widget that keeps a stepped value between a minimum and a
 * maximum, draws a track, a fill and a knob with OpenGL, and changes the value by mouse drag or by
 * the arrow keys. When a linked label is given, the slider becomes a wrapper around a text label
 * and an inner unlinked slider, and it forwards value, focus, colour, size, config entry and
 * highlight calls to that inner slider. Only an unlinked slider draws its bar and handles drags:
 * update reads the mouse each frame while dragging and passes the result to setValue, which snaps
 * and clamps it. The static half of the class resolves classes, fields, methods and text at run
 * time through method handles and mutable call sites, and it caches each resolved result or
 * linkage failure so that later calls reuse it.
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

public class NumberSlider extends Widget implements Pressable, Stylable,
        Toggleable2 {
    /**
     * Scale applied to the linked label's text and height in the constructor, and to the value
     * text drawn beside the bar.
     */
    protected static final double LINKED_SCALE = 0.75;

    /**
     * The bounds clamp the value in setValue and update, and their difference is the range used by
     * getFilledWidth and the drag math; the constructor takes the maximum before the minimum.
     */
    protected final double maxValue;
    protected final double minValue;
    /**
     * Grid the value is snapped to by setValue and during dragging; the five-argument constructor
     * sets it to 0.1.
     */
    protected final double step;
    protected final String suffix;
    /**
     * A non-null label creates the formatter; an empty label makes draw show the value truncated
     * to an int instead of formatting it.
     */
    protected final String label;
    protected final String linkedLabel;

    /**
     * Inner slider in linked mode, or this slider itself in unlinked mode; every forwarding method
     * checks hasLinked first, so the self-reference is never called through.
     */
    protected NumberSlider linkedSlider;

    /**
     * Stays null when label is null; then draw shows no value text and onKeyTyped uses a
     * multiplier of 1.
     */
    private ValueFormatter formatter;
    protected boolean hasLinked;
    protected TextLabel2 linkedText;

    /**
     * Returned by getScale; it insets the drag bar on each side, offsets the knob x, and is
     * subtracted twice in getInnerWidth.
     */
    protected double margin = 0.5;
    /**
     * Meaningful only in an unlinked slider; a linked wrapper reads and writes the inner slider's
     * value instead.
     */
    protected double value = 0.0;
    /**
     * Cleared by draw once the left mouse button is no longer held, and reported as false by
     * isDragging while the widget is highlighted.
     */
    protected boolean dragging = false;
    protected boolean visible2 = true;
    /**
     * Focus flag of an unlinked slider; arrow keys change the value only while it is set.
     */
    private boolean editing = false;

    // Drag smoothing state: tracks position offset and accumulated steps
    private double dragOffset = 0.0;
    /**
     * Sum of the scaled step changes made while the mouse is far from the bar; it is added to the
     * value under the point where that fine adjustment began.
     */
    private double dragAccumulator;
    /**
     * Stepped mouse value from the previous update; 0.0 also means that no target is recorded, and
     * update treats that as the first frame of a drag.
     */
    private double lastTarget;

    /**
     * Passing null as linkedLabel builds a plain slider; any other value builds a wrapper whose
     * inner slider is built with null, so the nesting stops after one level.
     */
    public NumberSlider(final double maxValue, final double minValue, final double step, final String label, final String suffix,
                        final String linkedLabel) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.step = step;
        this.suffix = suffix;
        this.linkedLabel = linkedLabel;
        this.label = label;

        if (label != null) {
            formatter = new ValueFormatter(label);
        }

        if (linkedLabel == null) {
            linkedSlider = this;
            hasLinked = false;
        } else {
            hasLinked = true;
            linkedText = new TextLabel2(linkedLabel, Font2.DEFAULT, LINKED_SCALE, false);
            // Initial label height; draw resets it every frame to the full string height plus 2.
            linkedText.setHeight(getRenderer().getStringHeight(linkedLabel) * LINKED_SCALE);
            linkedSlider = new NumberSlider(maxValue, minValue, step, label, suffix, null);
            setLayout(new GridLayout(0, 0, 2, 1, new Insets(0, 0, 0, 0)));
            // The label is added before the inner slider, so the children are in the order label,
            // then slider.
            addChild(linkedText);
            addChild(linkedSlider);
        }

        addHandler(null, new SliderDragHandler(this));
        // Re-applies the current colour through the overriding setColor so that in linked mode the
        // inner slider receives the same colour at construction.
        setColor(getColor());
        setBorderColor(new Color(110, 110, 110, 70));
    }

    public NumberSlider(final double maxValue, final double minValue, final String label, final String suffix, final String linkedLabel) {
        this(maxValue, minValue, 0.1, label, suffix, linkedLabel);
    }

    @Override
    public void setColor(Color color) {
        super.setColor(color);

        // The wrapper and its inner slider keep the same colour, because the inner slider draws
        // the visible bar.
        if (hasLinked) {
            linkedSlider.setColor(color);
        }
    }

    @Override
    public void draw(boolean hud) {
        // Checked every frame before drawing, so a drag ends as soon as the left button is
        // released.
        if (isDragging() && !Mouse.isButtonDown(0)) {
            setDragging(false);
        }

        if (hasLinked) {
            // Recomputed each frame, so the label height follows the current font renderer.
            linkedText.setHeight(getRenderer().getStringHeight(linkedLabel) + 2.0);
        }

        if (isVisible()) {
            // A linked wrapper draws nothing of its own here; visible2 hides the bar and text of
            // an unlinked slider even while isVisible is true.
            if (!hasLinked && visible2) {
                // Enables alpha blending for the translucent track and icons and turns texturing
                // off for the untextured quads; texturing is turned on again before the text is
                // drawn.
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glEnable(GL11.GL_ALPHA_TEST);
                GL11.glDisable(GL11.GL_TEXTURE_2D);

                // Track geometry, for example with width 100: total width 97, the left cap at x -
                // 0.5 and the right cap at x + 96, both 3 high.
                final double sliderTotalWidth = getWidth() - 3;
                final double sliderHeight = 3, sliderDiameter = 1;
                final double sliderXStart1 = getX() - 0.5, sliderXStart2 = getX() + sliderTotalWidth - sliderDiameter,
                        startY = getY() + 2;

                final Color sliderColor = Color.BLACK.brighter();
                // The grey track is drawn as two end-cap icons with a quad between them.
                IconRenderer.drawIcon(sliderColor, (float) sliderXStart1, (float) startY, lookupText0(959, 351702639382068L), 2, 3, false);
                IconRenderer.drawIcon(sliderColor, (float) sliderXStart2, (float) startY, lookupText1(960, 351702639382068L), (float) sliderDiameter * 2, (float) sliderHeight, false);
                // The quad runs from one diameter past the left cap start to sliderXStart1 +
                // sliderTotalWidth; with width 100 it spans x + 0.5 to x + 96.5 and is 3 high.
                RectRenderer.drawQuad(sliderColor,
                        sliderXStart1 + sliderDiameter, startY + sliderHeight,
                        sliderXStart1 + sliderDiameter + sliderTotalWidth - sliderDiameter, startY + sliderHeight,
                        sliderXStart1 + sliderDiameter + sliderTotalWidth - sliderDiameter, startY, sliderXStart1 + sliderDiameter, startY);

                /// Draw slider part
                double adjust = -2.5;

                // The knob is pulled left by a larger amount as the fill grows, so it is not drawn
                // past the fill's end: fill 0 to 1 gives 0, up to 3 gives -0.5, up to 5 gives
                // -1.0, up to 7 gives -1.5, and more gives -2.5. Shared boundaries take the
                // earlier branch, so a fill of exactly 3 gives -0.5.
                if (getFilledWidth() <= 1) {
                    adjust = 0.0;
                } else if (getFilledWidth() >= 1 && getFilledWidth() <= 3) {
                    adjust = -0.5;
                } else if (getFilledWidth() >= 3 && getFilledWidth() <= 5) {
                    adjust = -1.0;
                } else if (getFilledWidth() >= 5 && getFilledWidth() <= 7) {
                    adjust = -1.5;
                }

                // The filled part uses the same start as the track and is getFilledWidth() - 1
                // long; that width is measured against the whole getWidth(), not against
                // sliderTotalWidth.
                RectRenderer.drawQuad(getColor(),
                        sliderXStart1 + sliderDiameter, startY + sliderHeight,
                        sliderXStart1 + sliderDiameter + getFilledWidth() - sliderDiameter, startY + sliderHeight,
                        sliderXStart1 + sliderDiameter + getFilledWidth() - sliderDiameter, startY,
                        sliderXStart1 + sliderDiameter, startY);

                final Color color = getColor();
                // Redraws the left cap in the fill colour at full alpha, over the grey cap, so the
                // fill appears to start at the cap.
                IconRenderer.drawIcon(new Color(color.getRed(), color.getGreen(), color.getBlue(), 255), (float) sliderXStart1, (float) startY, lookupText2(961, 351702639382068L), 2, 3, false);
                // Knob x, for example with fill 50, x 10, margin 0.5 and adjust -2.5: 50 + 10 +
                // 0.5 - 2.5 - 1 = 57.
                final double sliderX = getFilledWidth() + getX() + getScale() + adjust - 1;
                IconRenderer.drawIcon(getColor(), (float) sliderX, (float) startY, lookupText3(962, 351702639382068L), (float) sliderDiameter * 2, (float) sliderHeight, false);
                // A focused slider gets a larger 7 by 7 ring at alpha 150, drawn behind the 6 by 6
                // knob that follows.
                if (isFocused()) {
                    IconRenderer.drawIcon(new Color(color.getRed(), color.getGreen(), color.getBlue(), 150), (float) sliderX - 1.5f, (float) startY - 2, lookupText4(963, 351702639382068L), 7, 7, false);
                }
                IconRenderer.drawIcon(ColorUtil.shade(getColor(), 80, 240), (float) sliderX - 1, (float) startY - 1.5f, lookupText5(964, 351702639382068L), 6, 6, false);

                GL11.glEnable(GL11.GL_TEXTURE_2D);

                String text = "";

                // The formatter exists only when label is non-null, so label.isEmpty() cannot be
                // reached with a null label.
                if (formatter != null) {
                    text = (label.isEmpty() ? (int) value + "" : formatter.format(value)) + suffix;
                }

                final FontRenderer textRenderer = App.instance.getFontRenderer();

                // Right-aligns the scaled text 2 pixels inside the widget's right edge and raises
                // it by getInnerWidth() - 1; for example, height 10 and margin 0.5 place it at y -
                // 8.
                textRenderer.drawString(text, getX() + (getWidth() - textRenderer.getStringWidth(text) * LINKED_SCALE) - 2, getY() - getInnerWidth() + 1, -1, LINKED_SCALE);
                GL11.glDisable(GL11.GL_BLEND);
            }
        }

        // Runs in both modes, after the bar has been drawn.
        super.draw(hud);
    }

    @Override
    public FontRenderer getRenderer() {
        // Every slider, inner or wrapper, measures text with the application-wide font renderer.
        return App.instance.getFontRenderer();
    }

    @Override
    public void update() {
        super.update();

        // Only an unlinked slider turns the mouse into a value; a wrapper and an idle slider go to
        // the reset branch.
        if (isDragging() && !hasLinked) {
            final IntPair cursor = RectRenderer.getMousePosition();
            // The bar used for dragging starts one margin left of x and is the width minus two
            // margins: with x 10, width 100 and margin 0.5 it starts at 9.5 and is 99 wide, so a
            // mouse at 59 gives ratio 0.5, which is 5.0 on a 0 to 10 range.
            final double sliderX = getX() - getScale(), sliderWidth = getWidth() - getScale() * 2, mouseX = cursor.first;

            // Mouse position relative to the start of the bar
            final double mouseOffset = mouseX - sliderX;
            // The ratio 0-1 representing where the mouse is on the slider bar
            final double mouseRatio = mouseOffset / sliderWidth;
            // Vertical distance between the mouse and the slider
            double yDelta = Math.abs(getY() - cursor.second);
            // Total value range covered by the slider
            final double range = maxValue - minValue;
            // Where the knob would be if it followed the mouse directly
            final double rawValue = mouseRatio * range + minValue;
            // Snapped to the configured step
            double steppedValue = MathHelper.roundToStep(rawValue, step);
            // No previous target recorded yet
            final boolean firstDrag = lastTarget == 0.0;

            // Close to the bar the value follows the mouse directly; further
            // away, movement is scaled down for fine adjustment.
            if (yDelta < 3) {
                // Zeroing yDelta skips the fine branch below on this frame, while dragOffset and
                // lastTarget record the direct position that fine adjustment starts from.
                yDelta = 0;
                dragOffset = mouseOffset;
                dragAccumulator = 0.0;
                lastTarget = steppedValue;
            }

            // On the first frame of a drag nothing is recorded yet, so even a distant mouse sets
            // the value directly.
            if (yDelta != 0 && !firstDrag) {
                // Scale factor shrinks as the mouse moves further from the bar
                double factor = (50.0 - yDelta) / 50.0;

                // Beyond 50px keep a minimal factor
                if (factor < 0.0) {
                    // Examples: 25 pixels away gives a factor of 0.5, exactly 50 gives 0 so steps
                    // add nothing, and over 50 gives 0.01.
                    factor = 0.01;
                }

                // Value at the position where fine adjustment started
                final double physicalPct = dragOffset / sliderWidth;
                // dragOffset is frozen at the last frame spent near the bar, so this is the value
                // under the point where fine adjustment began.
                final double physicalValue = MathHelper.roundToStep(physicalPct * range + minValue, step);

                // Value change since the last update
                final double cycleDelta = steppedValue - lastTarget;

                // Only accumulate if mouse actually moved to a new step
                if (cycleDelta != 0.0) {
                    // Example: the stepped mouse value moves from 4.0 to 5.0 at factor 0.5, so the
                    // accumulator grows by 0.5.
                    dragAccumulator += cycleDelta * factor;
                }

                // Updated on every fine frame, so each step the mouse crosses is counted only
                // once.
                lastTarget = steppedValue;

                // The sum can fall off the step grid; setValue snaps it again.
                steppedValue = dragAccumulator + physicalValue;
            }

            if (steppedValue > maxValue) {
                setValue(maxValue);
            } else if (steppedValue < minValue) {
                setValue(minValue);
            } else {
                setValue(steppedValue);
            }
        } else {
            // Reset tracking state when not dragging
            dragOffset = 0.0;
            // Clearing lastTarget makes the next drag begin as a first drag.
            dragAccumulator = 0.0;
            lastTarget = 0.0;
        }
    }

    @Override
    public void setWidth(double width) {
        super.setWidth(width);

        // Width goes to both children; height below goes only to the inner slider, because draw
        // manages the label's height.
        if (hasLinked) {
            linkedText.setWidth(width);
            linkedSlider.setWidth(width);
        }
    }

    @Override
    public void setHeight(double height) {
        super.setHeight(height);

        if (hasLinked) {
            linkedSlider.setHeight(height);
        }
    }

    @Override
    public boolean onMouseClicked(int screenX, int screenY, int mouseButton) {
        // A click outside the widget drops focus, and the click is still passed on to the
        // superclass.
        if (!isMouseOver()) {
            setFocused(false);
        }

        return super.onMouseClicked(screenX, screenY, mouseButton);
    }

    public Double getValue() {
        // Boxes the primitive value as a Double; a wrapper reports its inner slider's value.
        return hasLinked ? linkedSlider.getValue() : value;
    }

    public void setValue(double value) {
        // Snaps before clamping, so a value beyond a bound becomes that bound exactly, even when
        // the bound is not a multiple of step.
        final double clampedValue = MathHelper.roundToStep(value, step);

        if (hasLinked) {
            // The inner slider has the same bounds and step, and it snaps and clamps again itself.
            linkedSlider.setValue(clampedValue);
        } else if (clampedValue > maxValue) {
            this.value = maxValue;
        } else if (clampedValue < minValue) {
            this.value = minValue;
        } else {
            this.value = clampedValue;
        }
    }

    @Override
    public boolean isDragging() {
        // Highlighting suppresses dragging without clearing the flag, so the drag resumes when the
        // highlight ends if the button is still held.
        return dragging && !isHighlighted();
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public double getScale() {
        return margin;
    }

    @Override
    public void setScale(double margin) {
        this.margin = margin;
    }

    protected double getInnerWidth() {
        // Height minus both margins; draw uses it as the upward offset of the value text.
        return getHeight() - getScale() * 2;
    }

    protected double getFilledWidth() {
        // Fraction of the range times the full width, for example value 2.5 on 0 to 10 at width
        // 100 gives 25.
        return (value - minValue) / (maxValue - minValue) * getWidth();
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    @Override
    public boolean isFocused() {
        // A highlighted slider reports no focus, which also blocks the arrow-key handling.
        if (isHighlighted()) {
            return false;
        }

        return hasLinked ? linkedSlider.isFocused() : editing;
    }

    @Override
    public void setFocused(boolean editing) {
        if (hasLinked) {
            linkedSlider.setFocused(editing);
        } else {
            this.editing = editing;
        }
    }

    @Override
    public boolean onKeyTyped(char letter, int keyCode) {
        // A formatter precision of 2 scales every key increment by 0.1; otherwise the increments
        // are 10, 1 and 0.1.
        double valueMultiplier = formatter != null && formatter.getPrecision() == 2 ? 0.1 : 1.0;
        double upValue = 10 * valueMultiplier;
        double baseValue = 1 * valueMultiplier;
        double downValue = 0.1 * valueMultiplier;

        if (isFocused()) {
            // Control takes priority over shift; for example, precision 2 with control held moves
            // by 1.0. setValue then snaps the result to step, so an increment smaller than step is
            // rounded by MathHelper.roundToStep.
            if (keyCode == Keyboard.KEY_LEFT) {
                setValue(getValue() - (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? upValue :
                        Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? downValue : baseValue));
                return true;

            } else if (keyCode == Keyboard.KEY_RIGHT) {
                setValue(getValue() + (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? upValue :
                        Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? downValue : baseValue));
                return true;
            }
        }

        // Keys other than left and right, and any key while unfocused, go to the superclass.
        return super.onKeyTyped(letter, keyCode);
    }

    public String getSuffix() {
        return suffix;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void setConfigEntry(ConfigEntry module) {
        super.setConfigEntry(module);

        // The wrapper and its inner slider share the config entry and the highlight state.
        if (hasLinked)
            linkedSlider.setConfigEntry(module);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        super.setHighlighted(highlighted);

        if (hasLinked)
            linkedSlider.setHighlighted(highlighted);
    }

    // ---- call site linkage state ----
    private static final Object[] linkCache = new Object[5];
    /**
     * Each slot of linkCache starts as text to be decoded or as a resolved Class, and it is
     * replaced by the resolved Class, Field or Method on first use; nameCache holds the decoded
     * text of each slot once decodeKey has produced it.
     */
    private static final String[] nameCache = new String[5];

    static {
        // Fills the tables during class initialisation, before any decode call can read them.
        initTables();
    }

    /**
     * Uses the top bits of the key as a slot index and, on the first call for a slot holding text,
     * decodes that text into nameCache; later calls and resolved slots just return the index.
     */
    private static int decodeKey(long key) {
        // Shifting by 46 leaves the top 18 bits; the index must fall inside the five slots of the
        // tables.
        int idx = (int) (key >>> 46);
        if (nameCache[idx] != null) return idx;
        Object cached = linkCache[idx];
        if (!(cached instanceof String)) return idx;
        // A 6-bit selector taken from bits 42 to 47 chooses the seed in the switch below.
        int stored = (int) (key >>> 42 & 0x3FL);

        int mask;
        // Fixed table from each selector value to a seed; any selector not listed (63) takes the
        // default.
        switch (stored) {
            case 0:
                mask = 35;
                break;
            case 1:
                mask = 34;
                break;
            case 2:
                mask = 0;
                break;
            case 3:
                mask = 1;
                break;
            case 4:
                mask = 29;
                break;
            case 5:
                mask = 45;
                break;
            case 6:
                mask = 3;
                break;
            case 7:
                mask = 33;
                break;
            case 8:
                mask = 47;
                break;
            case 9:
                mask = 51;
                break;
            case 10:
                mask = 15;
                break;
            case 11:
                mask = 44;
                break;
            case 12:
                mask = 42;
                break;
            case 13:
                mask = 37;
                break;
            case 14:
                mask = 59;
                break;
            case 15:
                mask = 5;
                break;
            case 16:
                mask = 36;
                break;
            case 17:
                mask = 54;
                break;
            case 18:
                mask = 56;
                break;
            case 19:
                mask = 20;
                break;
            case 20:
                mask = 13;
                break;
            case 21:
                mask = 30;
                break;
            case 22:
                mask = 10;
                break;
            case 23:
                mask = 31;
                break;
            case 24:
                mask = 14;
                break;
            case 25:
                mask = 21;
                break;
            case 26:
                mask = 11;
                break;
            case 27:
                mask = 26;
                break;
            case 28:
                mask = 46;
                break;
            case 29:
                mask = 38;
                break;
            case 30:
                mask = 63;
                break;
            case 31:
                mask = 27;
                break;
            case 32:
                mask = 41;
                break;
            case 33:
                mask = 6;
                break;
            case 34:
                mask = 53;
                break;
            case 35:
                mask = 22;
                break;
            case 36:
                mask = 19;
                break;
            case 37:
                mask = 58;
                break;
            case 38:
                mask = 16;
                break;
            case 39:
                mask = 50;
                break;
            case 40:
                mask = 40;
                break;
            case 41:
                mask = 39;
                break;
            case 42:
                mask = 12;
                break;
            case 43:
                mask = 24;
                break;
            case 44:
                mask = 4;
                break;
            case 45:
                mask = 18;
                break;
            case 46:
                mask = 32;
                break;
            case 47:
                mask = 43;
                break;
            case 48:
                mask = 23;
                break;
            case 49:
                mask = 60;
                break;
            case 50:
                mask = 17;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 49;
                break;
            case 53:
                mask = 57;
                break;
            case 54:
                mask = 28;
                break;
            case 55:
                mask = 62;
                break;
            case 56:
                mask = 7;
                break;
            case 57:
                mask = 48;
                break;
            case 58:
                mask = 25;
                break;
            case 59:
                mask = 52;
                break;
            case 60:
                mask = 61;
                break;
            case 61:
                mask = 55;
                break;
            case 62:
                mask = 2;
                break;
            default:
                mask = 9;
                break;
        }

        int seed = mask;
        int[] deltas = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit groups, read from bits 35 to 41 down to bits 0 to 6, each minus the seed
            // and wrapped into 0 to 127; for example, group 10 with seed 35 gives -25 + 128 = 103.
            int d = (int) (key >>> 7 * (5 - i) & 0x7FL) - seed;
            if (d < 0) d += 0x80;
            deltas[i] = d;
        }

        char[] arr = ((String) cached).toCharArray();
        // XORs the characters with the six deltas in turn; a zero delta stops decoding and leaves
        // the remaining characters as they are.
        for (int j = 0; j < arr.length; j++) {
            int d = deltas[j % deltas.length];
            if (d == 0) break;
            arr[j] ^= d;
        }
        nameCache[idx] = new String(arr);
        return idx;
    }

    /**
     * Slot 1 is stored already resolved to int.class, so decodeClass returns it without calling
     * Class.forName; the other slots hold text for decodeKey.
     */
    private static void initTables() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    /**
     * Resolves the named class once, writes the Class back into linkCache, and returns that cached
     * Class on later calls.
     */
    private static Class decodeClass(long key) {
        Class result;
        int idx = decodeKey(key);
        Object cached = linkCache[idx];
        try {
            if (cached instanceof String) {
                result = Class.forName(nameCache[idx]);
                linkCache[idx] = result;
                return result;
            }
        } catch (Exception e) {
            // Only the exception's text is kept as the message; it is not attached as the cause.
            throw new RuntimeException(e.toString());
        }
        result = (Class) cached;
        return result;
    }

    /**
     * Requires the exact name and an identical field type; it looks only at fields the class
     * itself declares.
     */
    private static Field findDeclaredField(Class<?> cl, String name, Class<?> type) {
        for (Field field : cl.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class itself, then each interface depth-first in declaration order, returning
     * the first match.
     */
    private static Field findFieldRecursive(Class<?> cl, String name, Class<?> type) {
        Field ret = findDeclaredField(cl, name, type);
        if (ret != null) {
            return ret;
        }

        Class<?>[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                ret = findFieldRecursive(interfaces[i], name, type);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * The decoded text has three parts separated by '\b': a base-36 key for the owner class, the
     * field name, and a base-36 key for the field type.
     */
    private static Field decodeField(long key) {
        int idx = decodeKey(key);
        Object cached = linkCache[idx];
        if (cached instanceof String) {
            String ds = (String) nameCache[idx];
            int i1 = ds.indexOf('\b');
            // Each key names another slot, which decodeClass decodes and resolves in turn.
            Class<?> cl = decodeClass(Long.parseLong(ds.substring(0, i1), 36));
            int i2 = ds.indexOf('\b', ++i1);
            String name = ds.substring(i1, i2);
            Class<?> fieldType = decodeClass(Long.parseLong(ds.substring(++i2), 36));
            Class<?> realCl = cl;
            // Walks from the owner up through its superclasses and checks each level's interfaces
            // before moving up, stopping with an exception at java.lang.Object.
            while (true) {
                Field ret = findDeclaredField(cl, name, fieldType);
                if (ret != null) {
                    linkCache[idx] = ret;
                    return ret;
                }
                Class<?>[] interfaces = cl.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        ret = findFieldRecursive(interfaces[i], name, fieldType);
                        if (ret != null) {
                            linkCache[idx] = ret;
                            return ret;
                        }
                    }
                }

                if (cl.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(realCl.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }

                cl = cl.getSuperclass();
                if (cl == null) {
                    // When getSuperclass returns null, the search continues from a class decoded
                    // from a fixed key.
                    cl = decodeClass(260237809982172L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    /**
     * Matches name, identical return type, parameter count and the identity of each parameter
     * type, in order.
     */
    private static Method findDeclaredMethod(Class<?> cl, String name, Class<?> rc, int pc, Class<?>[] pcs) {
        for (Method method : cl.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == rc) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == pc) {
                    boolean match = true;
                    for (int i = 0; i < pc; i++) {
                        if (params[i] != pcs[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same order as findFieldRecursive: the class itself, then its interfaces depth-first.
     */
    private static Method findMethodRecursive(Class<?> cl, String name, Class<?> rc, int pc, Class<?>[] pcs) {
        Method ret = findDeclaredMethod(cl, name, rc, pc, pcs);
        if (ret != null) {
            return ret;
        }

        Class<?>[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                ret = findMethodRecursive(interfaces[i], name, rc, pc, pcs);
                if (ret != null) {
                    return ret;
                }
            }
        }

        return null;
    }

    /**
     * The decoded text is the owner key and the method name, followed by type keys that each end
     * with '\b', the last of them being the return type. For example, one parameter gives two
     * keys, pc becomes 2, pcs holds one class, and rc is the second key.
     */
    private static Method decodeMethod(long key) {
        int idx = decodeKey(key);
        Object cached = linkCache[idx];
        if (cached instanceof String) {
            String ds = nameCache[idx];
            int i1 = ds.indexOf('\b');
            Class<?> cl = decodeClass(Long.parseLong(ds.substring(0, i1), 36));
            int i2 = ds.indexOf('\b', ++i1);
            String name = ds.substring(i1, i2);
            int pc = -1;
            int scan = i2;
            // Counts the '\b' characters after the name, which is the number of type keys,
            // parameters plus the return type.
            do {
                ++pc;
            } while ((scan = ds.indexOf('\b', ++scan)) > -1);
            Class<?>[] pcs = new Class<?>[pc - 1];
            Class<?> rc = null;
            i1 = i2 + 1;
            for (int i = 0; i < pc; i++) {
                i2 = ds.indexOf('\b', i1);
                // Every key passes through rc, so after the loop rc holds the last key, the return
                // type.
                rc = decodeClass(Long.parseLong(ds.substring(i1, i2), 36));
                if (i < pc - 1) {
                    pcs[i] = rc;
                }
                i1 = i2 + 1;
            }

            // First pass: only methods declared on the owner and on its superclasses, up to
            // java.lang.Object.
            Class<?> searchCl = cl;
            while (true) {
                Method ret = findDeclaredMethod(searchCl, name, rc, pc - 1, pcs);
                if (ret != null) {
                    linkCache[idx] = ret;
                    return ret;
                }
                if (searchCl.getName().equals("java.lang.Object")) {
                    break;
                }
                searchCl = searchCl.getSuperclass();
                if (searchCl == null) {
                    searchCl = decodeClass(260237809982172L);
                    continue;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass, searched
            // depth-first.
            Class<?> realCl = cl;
            while (true) {
                Class<?>[] interfaces = realCl.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method ret = findMethodRecursive(interfaces[i], name, rc, pc - 1, pcs);
                        if (ret != null) {
                            linkCache[idx] = ret;
                            return ret;
                        }
                    }
                }
                if (realCl.getName().equals("java.lang.Object")) {
                    break;
                }
                realCl = realCl.getSuperclass();
                if (realCl == null) {
                    realCl = decodeClass(260237809982172L);
                }
            }

            // Builds a message listing the owner, the return type, the name and the parameter
            // types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(cl.getName()).append(' ').append(rc.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < pc - 1; i++) {
                sb.append(pcs[i].getName());
                if (i + 1 < pc - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) cached;
        }
    }

    /**
     * Turns a resolved member into a handle; the first character of info picks the access kind, as
     * the inline labels show. Field kinds decode a Field and all other characters decode a Method.
     */
    private static MethodHandle linkFieldOrMethod(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType type, long key) {
        char bi = info.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh = null;
            if (bi == 226 || bi == 'y' || bi == 195 /*getstatic*/ || bi == 245 /*putstatic*/) {
                field = decodeField(key);
                Class<?> declClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (bi == 226 /*getfield*/) {
                    mh = lookup.findGetter(declClass, fieldName, fieldType);
                } else if (bi == 'y' /*putfield*/) {
                    mh = lookup.findSetter(declClass, fieldName, fieldType);
                } else if (bi == 195  /*getstatic*/) {
                    mh = lookup.findStaticGetter(declClass, fieldName, fieldType);
                } else /*putstatic*/ {
                    mh = lookup.findStaticSetter(declClass, fieldName, fieldType);
                }
            } else /*method calls*/ {
                method = decodeMethod(key);
                Class<?> declClass = method.getDeclaringClass();
                String mName = method.getName();
                // Builds the handle type from the reflected return and parameter types, so the
                // lookup matches the exact resolved method.
                MethodType invokeType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (bi == 'S' /*invokevirtual*/) {
                    mh = lookup.findVirtual(declClass, mName, invokeType);
                } else if (bi == 203 /*invokestatic*/) {
                    mh = lookup.findStatic(declClass, mName, invokeType);
                } else /*invokespecial*/ {
                    // Any character other than the virtual and static ones is looked up as a
                    // special call, with the lookup class as the caller.
                    mh = lookup.findSpecial(declClass, mName, invokeType, lookup.lookupClass());
                }
            }
            // The call site passes the key as a trailing long; dropping that argument lets the
            // member's handle accept the full call-site argument list.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Runs on the first call through a site: it links the member using the key in the last
     * argument, then performs that first call itself with the arguments it received.
     */
    private static Object linkInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String info, MethodType type, Object[] args) {
        try {
            MethodHandle mh = linkFieldOrMethod(lookup, callSite, info, type, ((Long) args[args.length - 1]).longValue());
            // Rebinds the site, so later calls go straight to the member without passing through
            // here.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, including checked ones.
            throw rethrow(th);
        }
    }

    /**
     * Creates a site whose first target packs all call arguments into an Object[] and passes them,
     * with lookup, site, info and type in front, to the handle from invokeBootstrap.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String info, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle mh = MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, info, type);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return site;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(info).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Casting to the type variable lets a checked throwable leave a method that does not declare
     * it; the RuntimeException return type lets callers write throw rethrow(th).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazily links a call site in slot 0 through the string bootstrap, then calls its target with
     * the two arguments; a failed link is cached and rethrown on every call.
     */
    private static String lookupText0(int cp, long iv) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(0);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(0, CallSiteLinkage.site((MethodHandle) stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(0, null, (LinkageError) e);
            }
        }
        try {
            // invokeExact needs exactly (int, long) arguments and a String result, which the
            // parameter types and the cast supply to match stringSiteType.
            return (String) ((CallSite) state.get()).getTarget().invokeExact(cp, iv);
        } catch (Throwable th) {
            // pass always throws, so the cast is never applied to a returned value.
            throw (RuntimeException) CallSiteLinkage.pass(th);
        }
    }

    /**
     * Finds Strings.bootstrap once and caches it in slot 1; a reflective failure is stored as the
     * matching LinkageError.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(1);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                state = CallSiteLinkage.keep(1, null, (LinkageError) CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(1, null, (LinkageError) e);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * Shape of a standard bootstrap method: Lookup, name and MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] argv = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, argv);
    }

    /**
     * Every text site takes an int and a long and returns a String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] argv = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, argv);
    }

    /**
     * Same scheme as lookupText0, with its own call site in slot 2.
     */
    private static String lookupText1(int cp, long iv) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(2);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(2, CallSiteLinkage.site((MethodHandle) stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(2, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(cp, iv);
        } catch (Throwable th) {
            throw (RuntimeException) CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same scheme, with its own call site in slot 3.
     */
    private static String lookupText2(int cp, long iv) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(3);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(3, CallSiteLinkage.site((MethodHandle) stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(3, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(cp, iv);
        } catch (Throwable th) {
            throw (RuntimeException) CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same scheme, with its own call site in slot 4.
     */
    private static String lookupText3(int cp, long iv) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(4);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(4, CallSiteLinkage.site((MethodHandle) stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(4, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(cp, iv);
        } catch (Throwable th) {
            throw (RuntimeException) CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same scheme, with its own call site in slot 5.
     */
    private static String lookupText4(int cp, long iv) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(5);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(5, CallSiteLinkage.site((MethodHandle) stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(5, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(cp, iv);
        } catch (Throwable th) {
            throw (RuntimeException) CallSiteLinkage.pass(th);
        }
    }

    /**
     * Same scheme, with its own call site in slot 6.
     */
    private static String lookupText5(int cp, long iv) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(6);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(6, CallSiteLinkage.site((MethodHandle) stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(6, null, (LinkageError) e);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(cp, iv);
        } catch (Throwable th) {
            throw (RuntimeException) CallSiteLinkage.pass(th);
        }
    }

    /**
     * Looks up a static method of this class with the invokeType shape once and caches it in slot
     * 7 for bootstrapCallSite.
     */
    private static MethodHandle invokeBootstrap() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(7);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(7, MethodHandles.lookup().findStatic(NumberSlider.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                state = CallSiteLinkage.keep(7, null, (LinkageError) CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                state = CallSiteLinkage.keep(7, null, (LinkageError) e);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * The same parameter list and Object return as linkInvoke.
     */
    private static MethodType invokeType() {
        Class<?>[] argv = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, argv);
    }

    /**
     * One cached link result, either a value or a LinkageError, held in a fixed slot of cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0 and 2 to 6 hold the text call sites, slot 1 the string bootstrap, and slot 7 the
         * invoke bootstrap.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store to a slot wins; a thread that loses the race gets the winner's
         * state, so every caller sees the same result.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the cached error on every access, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap, then checks that it returned a CallSite whose target type equals
         * the requested type in args[2]; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, and casts its
         * result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Keeps a cause that is already a LinkageError; otherwise it maps access, missing-method
         * and missing-field exceptions to their Error counterparts and everything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();

            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // Attaches the original cause, or the exception itself when it has none.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());

            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the text lookups.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
