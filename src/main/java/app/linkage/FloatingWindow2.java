/*
 * Provides a fixed, pinned, non-movable panel with a zero-sized header and a single-column content
 * layout. Its own frame (border, translucent fill, centered title) is drawn only outside the HUD,
 * and highlights while hovered or dragged. Position setters refuse any spot that overlaps another
 * visible window of the same type, and otherwise clamp to the screen with a 1-unit margin.
 * getScreenQuadrant sorts the window's center into one of nine screen regions.
 */
package app.linkage;

import java.awt.Insets;

import org.lwjgl.opengl.GL11;

public class FloatingWindow2 extends FloatingWindow implements Pressable, Nameable {
    private Rect bounds;
    private double anchorX;
    private double anchorY;


    public FloatingWindow2(String title, double content, double header) {
        super(title, true);
        getContent().setLayout(new GridLayout(0.0D, 0.0D, (int) 5e3, 1, new Insets(0, 0, 0, 0)));
        setMovable(false);
        getContent().setScrollable(false);
        // The constructor arguments named content and header are used as the initial width and
        // height.
        setWidth(content);
        setHeight(header);
        getHeader().setWidth(0.0D);
        getHeader().setHeight(0.0D);
        setEnabled(false);
        setPinned(true);
        bounds = new WindowBounds(this, 0.0d, 0.0d, 0.0d, 0.0d);

        // Puts a MoveToFrontListener on this window and every descendant.
        forEachDescendant(this, new MoveToFrontListener(this));
    }


    @Override
    public void draw(boolean hud) {
        // Draws only in the click GUI; as the HUD (hud true) it draws nothing.
        if (!hud) {
            GL11.glPushMatrix();
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            IntPair screen = RectRenderer.getMousePosition();
            // Hover is tested against the bounds object made in the constructor, not against
            // getX/getY directly.
            boolean highlighted = bounds.containsPoint(screen) || isDragging();
            int borderColor = highlighted ? App.instance.getChat().palette.getHighlight() : -1275068416;
            // These four strips draw a 1-unit border outside the window area: left, right, top,
            // then bottom.
            RectRenderer.drawRect(getX() - 1.0D, getY() - 1.0D, getX(), getY() + getHeight() + 1.0D, borderColor);
            RectRenderer.drawRect(getX() + getWidth(), getY() - 1.0D, getX() + getWidth() + 1.0D, getY() + getHeight() + 1.0D, borderColor);
            RectRenderer.drawRect(getX(), getY() - 1.0D, getX() + getWidth(), getY(), borderColor);
            RectRenderer.drawRect(getX(), getY() + getHeight(), getX() + getWidth(), getY() + getHeight() + 1.0D, borderColor);
            RectRenderer.fillRectTinted(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0.7D, 0.7D, 0.7D, 0.15D);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            FontRenderer renderer = getRenderer();
            double width = renderer.getStringWidth(getTitle());
            double height = renderer.getStringHeight(getTitle());
            // Centers the title. For x 10, width 80 and text width 40, offX is 10 + 40 - 20 = 30.
            double offX = getX() + getWidth() / 2.0D - width / 2.0D;
            double offY = getY() + getHeight() / 2.0D - height / 2.0D;
            renderer.drawString(getTitle(), offX, offY, highlighted ? App.instance.getChat().palette.getHighlight() : -1258291201);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glPopMatrix();
        }
    }

    @Override
    public void setX(double x) {
        // The overlap check uses the requested x before clamping. If it fails, the call does
        // nothing and the old position stays. For width 80 on a 900-wide screen, x is clamped to
        // the range 1 to 819.
        if (isAreaFree(x, getY())) super.setX(MathHelper.clamp(x, 1.0D, GameClient.getResolution().getWidth() - getWidth() - 1.0D));

    }

    @Override
    public void setY(double y) {
        if (isAreaFree(getX(), y)) super.setY(MathHelper.clamp(y, 1.0D, GameClient.getResolution().getHeight() - getHeight() - 1.0D));

    }


    /**
     * Reports pinned exactly when the window is visible.
     */
    @Override
    public boolean isPinned() {
        return isVisible();
    }

    private boolean isAreaFree(double x, double y) {
        boolean free = true;
        for (FloatingWindow window : Client2.getWindows()) {
            // Ignores itself and any window that is not a FloatingWindow2.
            if (window instanceof FloatingWindow2 && !window.equals(this)) {
                FloatingWindow2 otherWindow = (FloatingWindow2) window;
                if (!otherWindow.isVisible())
                    continue;
                double oX = otherWindow.getBounds().getX();
                double oX2 = oX + otherWindow.getBounds().getWidth();
                double oY = otherWindow.getBounds().getY();
                double oY2 = oY + otherWindow.getBounds().getHeight();

                // the requested area overlaps another visible window
                if (!(x > oX2) && !(x + getWidth() < oX) && !(y > oY2) && !(y + getHeight() < oY)) {
                    free = false;
                }
            }
        }
        // All windows are checked, and one overlap is enough to return false.
        return free;
    }


    public Font2 getScreenQuadrant() {
        Resolution res = GameClient.getResolution();
        double x = getX() + getWidth() / 2.0D;
        double y = getY() + getHeight() / 2.0D;
        // Split points are at equal thirds. For width 900, a midpoint below 300
        // is left and above 600 is right.
        double oThirdX = res.getWidth() / 3.0D;
        double tThirdX = res.getWidth() * 2.0D / 3.0D;
        double oThirdY = res.getHeight() / 3.0D;
        double tThirdY = res.getHeight() * 2.0D / 3.0D;
        Font2 pos;
        // Strict comparisons put a center that lies exactly on a third line into the middle band.
        if (x < oThirdX) {
            if (y < oThirdY) {
                pos = Font2.TOP_LEFT;
            } else if (y > tThirdY) {
                pos = Font2.BOTTOM_LEFT;
            } else {
                pos = Font2.MIDDLE_LEFT;
            }
        } else if (x > tThirdX) {
            if (y < oThirdY) {
                pos = Font2.TOP_RIGHT;
            } else if (y > tThirdY) {
                pos = Font2.BOTTOM_RIGHT;
            } else {
                pos = Font2.MIDDLE_RIGHT;
            }
        } else if (y < oThirdY) {
            pos = Font2.TOP_CENTER;
        } else if (y > tThirdY) {
            pos = Font2.BOTTOM_CENTER;
        } else {
            pos = Font2.CENTER;
        }
        return pos;
    }

    public double getAnchorX() {
        return this.anchorX;
    }

    public double getAnchorY() {
        return this.anchorY;
    }

    private Rect getArea() {
        return this.bounds;
    }
}
