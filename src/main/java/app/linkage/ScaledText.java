/*
 * Draws a label panel and then an icon named by text, sized width and height times scale and
 * centred inside the panel's bounds.
 */
package app.linkage;

import java.awt.Color;

public class ScaledText extends LabelPanel {

    private String text;
    private float width, height, scale;
    private Color color = Color.WHITE;

    public ScaledText(String text, float width, float height, float scale, boolean border) {
        super(border);
        this.text = text;
        this.width = width;
        this.height = height;
        this.scale = scale;
        // The panel takes the unscaled size, while the drawn icon is scaled.
        setWidth(width);
        setHeight(height);
    }

    public ScaledText(String text, float width, float height, float scale) {
        this(text, width, height, scale, true);
    }

    @Override
    public void draw(boolean hud) {
        if (!isVisible())
            return;

        super.draw(hud);

        // For a panel 100 wide and an icon 20 wide at scale 0.5, the icon is 10 wide and sits (100
        // - 10) / 2 = 45 from the left.
        float centreX = (float) ((getWidth() - width * scale) / 2.0);
        float centreY = (float) ((getHeight() - height * scale) / 2.0);

        IconRenderer.drawIcon(color, (float) getX() + centreX, (float) getY() + centreY, text, width * scale, height * scale, false);

    }

    public void setTextColor(Color color) {
        this.color = color;
    }
}
