/*
 * Provides a toggleable panel that draws a faint corner frame, a fill quad (tinted when a tint is
 * set) and a dark overlay while hovered, and then draws its children. The checked flag is mirrored
 * into setEnabled2, and toggle goes through setChecked to keep the two in step.
 */
package app.linkage;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class OutlinedPanel extends LabelPanel implements Toggleable3 {

    private boolean toggled = false;
    private Color tint = null;

    /**
     * Registers listeners that receive this panel. It starts disabled to match the initial
     * unchecked state, with a disabled white label.
     */
    public OutlinedPanel(String text, boolean bordered) {
        super(text, bordered);

        addListener(new ReplaceListener(this));
        addListener(new KeyHandler(this));

        setEnabled2(false);

        getLabel().setEnabled2(false);
        getLabel().setColor(Color.WHITE);
    }

    @Override
    public void setColor(Color color) {
        super.setColor(color);
    }

    @Override
    public void draw(boolean hud) {
        if (isVisible()) {
            // Inset applied to every quad edge. At 0 the quads fill the panel's full bounds.
            float shade = 0.0f;
            // Remembers whether blending was already on, so it is only disabled afterwards if this
            // method enabled it.
            boolean blend = GL11.glIsEnabled(GL_BLEND);

            if (!blend) {
                GL11.glEnable(GL_BLEND);
            }

            GL11.glDisable(GL_TEXTURE_2D);
            GL11.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            RectRenderer.drawCorners(new Color(48, 48, 48, 32), shade, this, new Integer[]{4});

            // With no tint, getColor alone fills the quad. Otherwise the tinted variant receives
            // both colours.
            if (tint == null)
                RectRenderer.drawQuad(getColor(), getX() + shade, getY() + getHeight() - shade,
                        getX() + getWidth() - shade, getY() + getHeight() - shade,
                        getX() + getWidth() - shade, getY() + shade,
                        getX() + shade, getY() + shade);
            else
                RectRenderer.drawQuadTinted(getColor(), tint, getX() + shade, getY() + getHeight() - shade,
                        getX() + getWidth() - shade, getY() + getHeight() - shade,
                        getX() + getWidth() - shade, getY() + shade,
                        getX() + shade, getY() + shade);

            if (isMouseOver()) {
                RectRenderer.drawQuad(new Color(0, 0, 0, 48), getX() + shade, getY() + getHeight() - shade,
                        getX() + getWidth() - shade, getY() + getHeight() - shade,
                        getX() + getWidth() - shade, getY() + shade,
                        getX() + shade, getY() + shade);
            }

            GL11.glEnable(GL_TEXTURE_2D);

            if (!blend) {
                GL11.glDisable(GL_BLEND);
            }

            // Children are drawn after textures are re-enabled and blending is restored.
            for (Element entry : getChildren()) {
                entry.draw(hud);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public boolean isChecked() {
        return toggled;
    }

    /**
     * Keeps the enabled flag equal to the checked state on every change.
     */
    @Override
    public void setChecked(boolean value) {
        toggled = value;
        setEnabled2(isChecked());
    }

    /**
     * Passing null returns the fill to the plain colour.
     */
    public void setTint(Color color) {
        this.tint = color;

    }
}
