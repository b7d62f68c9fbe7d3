/*
 * Acts as a collapsible selector: a header row shows the chosen option's name, and a hidden grid
 * pane holds one label per option. Being "enabled" means collapsed: isEnabled and setEnabled only
 * read and flip the option pane's visibility, so a new group starts collapsed. Each option label
 * gets an OptionListener, plus a SingleColumnOptionListener when there is only one column. Size
 * setters push widths and heights down to the children, and draw adds corner shapes whose set
 * depends on whether the pane is open.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ChoiceGroup<O extends ModeOption> extends Widget implements Toggleable, Stylable {
    private static final int SPACING = 2;
    private final Container headerPane = new Container(false);
    private final Container optionPane = new Container(false);
    private final LabelPanel valueLabel;
    private TextLabel2 titleLabel;
    private double scale = 0.5D;
    /**
     * Stays null until setSelected runs, so getSelected can return null before then.
     */
    private O selected;
    private int columns;

    public ChoiceGroup(String title, int columns, O... options) {
        this.columns = columns;
        setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));
        if (title != null) {
            titleLabel = new TextLabel2(title, Font2.CENTER, 0.7D);
            titleLabel.setColor(Color.WHITE);
            titleLabel.setEnabled2(false);
        }
        valueLabel = new LabelPanel("", true);
        valueLabel.setEnabled2(false);
        valueLabel.getLabel().setColor(Color.WHITE);
        valueLabel.getLabel().setEnabled2(false);
        valueLabel.addListener(new ValueLabelListener(this));
        headerPane.setLayout(new GridLayout(0.0D, 0.0D, 1, 2, new Insets(0, 0, 0, 0)));
        headerPane.addChild(valueLabel);
        headerPane.setColor(new Color(120, 120, 120));
        headerPane.setEnabled2(false);
        headerPane.setScrollable(true);


        optionPane.setVisible(false);
        // The grid has one row slot per option and the requested column count, with 2-unit insets
        // on the left and right.
        optionPane.setLayout(new GridLayout(0.0D, 0.0D, options.length, columns, new Insets(0, 2, 0, 2)));
        for (O option : options) {
            LabelPanel label = option.createLabel();
            label.addListener(new OptionListener(this, option));
            // Only single-column groups get this second listener, so each of their labels has two
            // listeners in this order.
            if (columns == 1)
                label.addListener(new SingleColumnOptionListener(this, option));
            optionPane.addChild(label);
        }

        if (titleLabel != null)
            addChild(titleLabel);
        addChild(headerPane);
        addChild(optionPane);
    }


    @Override
    public void setWidth(double width) {
        super.setWidth(width);
        valueLabel.setWidth(width);
        for (Element child : optionPane.getChildren())
            child.setWidth((width - 4) / this.columns);
        if (titleLabel != null)
            titleLabel.setWidth(width);
    }


    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        valueLabel.setHeight(height);
        headerPane.setHeight(height);
        for (Element child : optionPane.getChildren())
            child.setHeight(height);
        if (titleLabel != null)
            titleLabel.setHeight(height * 0.6D);
    }


    @Override
    public void draw(boolean hud) {
        super.draw(hud);
        if (isVisible()) {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

            // When collapsed, only the header gets corners, from one index list. When open, both
            // the header and the option pane get corners from different lists.
            if (isEnabled()) {
                RectRenderer.drawCorners(new Color(45, 45, 45), getScale(), headerPane, new Integer[]{Integer.valueOf(4)});
            } else {
                RectRenderer.drawCorners(new Color(45, 45, 45), getScale(), headerPane, new Integer[]{Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(1)});
                RectRenderer.drawCorners(new Color(45, 45, 45), getScale(), optionPane, new Integer[]{Integer.valueOf(0), Integer.valueOf(2), Integer.valueOf(3)});
            }

            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_BLEND);
        }
    }

    @Override
    public boolean isEnabled() {
        return !optionPane.isVisible();
    }


    @Override
    public void setEnabled(boolean enabled) {
        optionPane.setVisible(!enabled);
    }


    public O getSelected() {
        return this.selected;
    }

    public void setSelected(O option) {
        selected = option;
        // Stores the option first, then updates the header text. A null option throws a
        // NullPointerException in describe, after selected has already been set to null.
        valueLabel.getLabel().setText(describe(option));
    }

    private String describe(O option) {
        // Uses the display name only for options that implement Nameable, and toString for all
        // others.
        return option instanceof Nameable ? option.getDisplayName() : option.toString();
    }


    @Override
    public double getScale() {
        return this.scale;
    }

    @Override
    public void setScale(double scale) {
        this.scale = scale;
    }


    /**
     * Package-level static way to read the selection, taking a raw ChoiceGroup.
     */
    static ModeOption getSelectedOf(ChoiceGroup s) {
        return s.selected;
    }
}
