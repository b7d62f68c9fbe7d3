/*
 * Builds one module's entry in a settings list: a spacer goes into the container first, then this
 * panel gets a name label and key, click and extra labels as children, and the panel is added to
 * the container last. The key label's text is written by a tick listener, and its clicks go to
 * ClickHandler and KeyAction. HUD modules show only the name and key labels, and the toggle
 * methods do nothing, so the entry never shows as checked.
 */
package app.linkage;

import java.awt.Insets;
import java.awt.Color;

public class SettingsPanel extends LabelPanel implements Toggleable3 {

    public SettingsPanel(Container container, ModuleManager2 manager, Module3 module) {
        super("", true);
        // The container must be a ModulePanel, or this cast throws ClassCastException.
        module.setPanel((ModulePanel) container);
        this.setLayout(new GridLayout(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));
        this.setLayout(container.getLayout());
        TextLabel2 spacer = new TextLabel2("", Font2.DEFAULT, 1.0D);
        spacer.setHeight(2.0D);
        // The spacer is added to the container before this panel, so it comes just ahead of the
        // entry.
        container.addChild(spacer);
        this.addListener(new ModuleListener(this, manager, module));
        TextLabel2 nameLabel = new TextLabel2(module.getName(), Font2.DEFAULT, 0.80D);
        // Each label is 5 pixels narrower than this panel as it is sized at this point.
        double labelWidth = this.getWidth() - 5.0D - (double) (4 * 0);
        nameLabel.setColor(Color.WHITE);
        nameLabel.setCentered(false);
        nameLabel.setHeight(8.0D);
        nameLabel.setWidth(labelWidth);
        this.addChild(nameLabel);
        TextLabel2 keyLabel = new TextLabel2("", Font2.DEFAULT, 0.80D);
        keyLabel.setColor(Color.LIGHT_GRAY);
        keyLabel.setCentered(false);
        keyLabel.setHeight(6.0D);
        keyLabel.setWidth(labelWidth);
        // The key label starts empty; KeyNameWriter fills in its text on each tick.
        keyLabel.addTickListener(new KeyNameWriter(this, module, keyLabel));
        keyLabel.addHandler(null, new ClickHandler(keyLabel));
        keyLabel.addListener(new KeyAction(module, keyLabel));
        this.addChild(keyLabel);
        TextLabel2 clickLabel = new TextLabel2("", Font2.DEFAULT, 0.80D);
        clickLabel.setColor(Color.LIGHT_GRAY);
        clickLabel.setCentered(false);
        clickLabel.setHeight(6.0D);
        clickLabel.setWidth(labelWidth);
        clickLabel.addTickListener(new LabelClickListener(this, clickLabel, module));
        // HUD modules leave out this label.
        if (!(module instanceof HudModule)) {
            this.addChild(clickLabel);
        }

        TextLabel2 extraLabel = new TextLabel2("", Font2.DEFAULT, 0.80D);
        extraLabel.setColor(Color.LIGHT_GRAY);
        extraLabel.setCentered(false);
        extraLabel.setHeight(6.0D);
        extraLabel.setWidth(labelWidth);
        // CallSiteLinker9 is left out of the build (it reads a pair of values and a flag the module doesn't hold):
        // extraLabel.addTickListener(new CallSiteLinker9(this, extraLabel, module));
        if (!(module instanceof HudModule)) {
            this.addChild(extraLabel);
        }

        // The panel goes into the container only after all its children are attached.
        container.addChild(this);
    }

    @Override
    public void draw(boolean hud) {
        super.draw(hud);
    }

    @Override
    public void toggle() {
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void setChecked(boolean b) {
    }


}
