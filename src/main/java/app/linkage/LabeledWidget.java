/*
 * Places a TextLabel holding the name, and optionally the panel's own label from LabelPanel, in a
 * GridLayout with no insets. The grid has one cell when only a name is given and two when a second
 * text is given. Width and height changes are passed on to the name label so it stays in step with
 * the panel.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;

public class LabeledWidget extends LabelPanel {
    private TextLabel label;

    /**
     * Same as the five-argument form with highlight set to false.
     */
    public LabeledWidget(String name, float scale, float xOff, float yOff) {
        this(name, scale, xOff, yOff, false);
    }

    public LabeledWidget(String name, float scale, float xOff, float yOff,
            boolean highlight) {
        super(highlight);
        this.setLayout(new GridLayout(0, 0, 1, 1,
                new Insets(0, 0, 0, 0)));

        // In this form the name label is the only child; the panel's own label is not attached.
        this.addChild(this.label = new TextLabel(name, scale, false, false));

        this.label.setOffsetX(xOff);
        this.label.setOffsetY(yOff);
    }

    public LabeledWidget(String name, String label, float scale, float xOff, float yOff,
            boolean highlight) {
        super(highlight);
        this.setLayout(new GridLayout(0, 0, 1, 2,
                new Insets(0, 0, 0, 0)));

        this.addChild(this.label = new TextLabel(name, scale, false, false));

        this.label.setOffsetX(xOff);
        this.label.setOffsetY(yOff);

        // The panel's label shows the second text and is added after the name, filling the second
        // cell.
        this.getLabel().setText(label);
        this.addChild(this.getLabel());
    }

    @Override
    public void setWidth(double width) {
        super.setWidth(width);

        // The name label takes the full width only while the panel's own label text is empty;
        // otherwise its width is left unchanged.
        if (this.getLabel().getText().equalsIgnoreCase("")) {
            this.label.setWidth(width);
        }
    }

    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        // Unlike width, the height is copied to the name label in every case.
        this.label.setHeight(height);
    }

    public void setTextColor(Color color) {
        this.label.setColor(color);
    }

    public TextLabel getTextLabel() {
        return this.label;
    }
}
