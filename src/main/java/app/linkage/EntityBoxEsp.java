package app.linkage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class EntityBoxEsp extends Module3 {
    private ModuleSettings settings = App.instance.getRegistry().getModule(ModuleSettings.class);
    private List<EspBox> boxes = new ArrayList<EspBox>();
    private static Marker[] markers;

    static {
        if (getMarkers() != null) {
            setMarkers(new Marker[4]);
        }
    }

    public EntityBoxEsp(Category module, String name) {
        super(module, name);
    }

    public void onRender(RenderEntityEvent event) {
        if (GameClient.getCamera().isLoading()) {
            return;
        }
        PropertyHandle entity = event.getEntity();
        double x = event.getX();
        double y = event.getY();
        double z = event.getZ();
        Color color = this.settings.colorOf(entity.getHandle());
        if (color == null) {
            return;
        }
        float partialTicks = entity.getAlpha();
        MatrixRef size = entity.getVelocity().transform(partialTicks, partialTicks, partialTicks);
        MatrixRef matrix = MatrixRef.create(size.getDeterminant() - entity.getX(), size.getTrace() - entity.getY(), size.getNorm() - entity.getZ(), size.getInverse() - entity.getX(), size.getLength() - entity.getY(), size.getAngle() - entity.getZ());
        EspBox espBox = new EspBox(this, x, y, z, matrix, entity, color);
        if (!EspBox.isValid(espBox)) {
            return;
        }
        this.boxes.add(espBox);
        if (this.settings.showLabel.getValue()) {
            event.setCancelled(true);
        }
    }

    public void renderBoxes() {
        for (EspBox box : this.boxes) {
            Resolution projection = Resolution.create(new GameClient(), GameClient.getScreenWidth(), GameClient.getScreenHeight());
            float partialTicks = GameClient.getScreenHeight();
            double left = EspBox.getMinX(box) / (double)projection.getScaleFactor();
            double right = EspBox.getMaxX(box) / (double)projection.getScaleFactor();
            double top = ((double)partialTicks - EspBox.getMinY(box)) / (double)projection.getScaleFactor();
            double bottom = ((double)partialTicks - EspBox.getMaxY(box)) / (double)projection.getScaleFactor();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glLineWidth(1.5f);
            GL11.glEnable(GL11.GL_LINE_SMOOTH);
            RectRenderer.setColor(EspBox.getColor(box));
            GL11.glBegin(GL11.GL_LINE_LOOP);
            GL11.glVertex2d(left, top);
            GL11.glVertex2d(right, top);
            GL11.glVertex2d(right, bottom);
            GL11.glVertex2d(left, bottom);
            GL11.glEnd();
            if (EspBox.getEntity(box).isInstance(Items.valuePropertyType)) {
                ValueProperty value = new ValueProperty(EspBox.getEntity(box).getHandle());
                if (this.settings.healthBar.getValue() && value.getHealth() >= 0.0f && value.getMaxHealth() >= 0.0f) {
                    double progress = Math.min(1.0f, value.getHealth() / value.getMaxHealth());
                    GL11.glColor4d(0.0, 0.0, 0.0, 0.45);
                    GL11.glBegin(GL11.GL_QUADS);
                    GL11.glVertex2d(left - 1.5, bottom);
                    GL11.glVertex2d(left - 1.5, top);
                    GL11.glVertex2d(left - 4.5, top);
                    GL11.glVertex2d(left - 4.5, bottom);
                    GL11.glEnd();
                    double filledTop = top + (bottom - top - 1.0) * progress;
                    if (progress >= 0.9) {
                        GL11.glColor4d(0.0, 1.0, 0.0, 1.0);
                    } else if (progress >= 0.75) {
                        GL11.glColor4d(0.9, 1.0, 0.0, 1.0);
                    } else if (progress >= 0.5) {
                        GL11.glColor4d(1.0, 1.0, 0.0, 1.0);
                    } else if (progress >= 0.25) {
                        GL11.glColor4d(1.0, 0.5, 0.0, 1.0);
                    } else if (progress >= 0.0) {
                        GL11.glColor4d(1.0, 0.0, 0.0, 1.0);
                    }
                    GL11.glBegin(GL11.GL_QUADS);
                    GL11.glVertex2d(left - 2.5, filledTop);
                    GL11.glVertex2d(left - 2.5, top + 1.0);
                    GL11.glVertex2d(left - 3.5, top + 1.0);
                    GL11.glVertex2d(left - 3.5, filledTop);
                    GL11.glEnd();
                }
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                if (this.settings.showLabel.getValue()) {
                    double scale = (double)projection.getScaleFactor() / Math.pow(projection.getScaleFactor(), 1.5);
                    GL11.glPushMatrix();
                    FontRenderer font = App.instance.getFontRenderer();
                    GL11.glTranslated(right + (left - right) / 2.0 - (double)font.getStringWidth(value.getName()) / 3.0, top - 7.0, 0.0);
                    GL11.glScaled(scale, scale, scale);
                    font.drawString(value.getName(), 0.0, 0.0, -1);
                    GL11.glPopMatrix();
                }
            }
            GL11.glDisable(GL11.GL_LINE_SMOOTH);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        }
        this.boxes.clear();
    }

    public static void setMarkers(Marker[] markers) {
        EntityBoxEsp.markers = markers;
    }

    public static Marker[] getMarkers() {
        return markers;
    }
}
