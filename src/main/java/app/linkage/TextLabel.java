package app.linkage;

import java.awt.Color;

/**
 * Draws its text at its position plus the offsets, each time draw runs while visible.
 */
public class TextLabel extends Widget {
    private float fontSize;
    private boolean shadow;
    private boolean useCustomColor;
    private String text;
    private float offsetX;
    private float offsetY;
    private Color textColor = Color.WHITE;


    /**
     * Defaults useCustomColor to true, so the label draws the Widget color and setTextColor has no
     * effect.
     */
    public TextLabel(String text, float fontSize, boolean shadow) {
        this(text, fontSize, shadow, true);

    }


    public TextLabel(String text, float fontSize, boolean shadow, boolean useCustomColor) {
        this.text = text;
        this.fontSize = fontSize;
        this.shadow = shadow;
        // Sets the Widget color. textColor, used when useCustomColor is false, starts as white and
        // changes only through setTextColor.
        setColor(Color.WHITE);
        this.useCustomColor = useCustomColor;
    }

    public TextLabel(String text, float fontSize) {
        this(text, fontSize, false);
    }


    @Override
    public void draw(boolean hud) {
        super.draw(hud);
        if (isVisible())
            IconRenderer.drawIconScaledShadow(useCustomColor ? getColor() : textColor, (float) getX() + getOffsetX(), (float) getY() + getOffsetY(), text, fontSize, shadow);
    }


    public float getOffsetX() {
        return this.offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setTextColor(Color color) {
        this.textColor = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }
}
