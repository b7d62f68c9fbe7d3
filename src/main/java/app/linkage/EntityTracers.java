/*
 * Draws a line from the viewpoint to each loaded living entity other than the local player, using
 * per-category toggles, distance ranges and colours. Each frame, onRender has collectEntities fill
 * tracedEntities with one TracerStyle per entity. It then sorts a key snapshot, stores the median
 * distance, lets applyDistanceColors and markNearestEntities change the styles in place, draws
 * each line with drawTracer and clears the map. The setting labels come from the decodeString
 * methods, which link one call site per CallSiteLinkage cell and then invoke it. The static
 * resolve methods turn key-addressed slots into classes, fields and methods, and cache the result
 * in the same slot.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

/**
 * All per-frame state (tracedEntities, entities, medianDistance) is rebuilt on every onRender
 * call, so nothing carries over between frames except the settings.
 */
public class EntityTracers extends Module3 {
    /** Settings */
    private BooleanSetting showPlayers = BooleanSetting.createSimple(this, decodeString0(27, 289883510613534L), true);
    private BooleanSetting showAnimals = BooleanSetting.createSimple(this, decodeString1(28, 289883510613534L), false);
    private BooleanSetting showMobs = BooleanSetting.createSimple(this, decodeString2(29, 289883510613534L), false);
    /**
     * A range limit only matters while its category's show toggle is on, because collectEntities
     * tests the show toggle before it reads the limit.
     */
    private BooleanSetting limitPlayerRange = BooleanSetting.createSimple(this, decodeString3(30, 289883510613534L), false);
    private BooleanSetting limitAnimalRange = BooleanSetting.createSimple(this, decodeString4(31, 289883510613534L), false);
    private BooleanSetting limitMobRange = BooleanSetting.createSimple(this, decodeString5(32, 289883510613534L), false);
    private BooleanSetting hideInvisible = BooleanSetting.createSimple(this, decodeString6(33, 289883510613534L), false);
    /**
     * When on, applyDistanceColors replaces every category or highlight colour with a hue and
     * alpha computed from distance.
     */
    private BooleanSetting colorByDistance = BooleanSetting.createSimple(this, decodeString7(34, 289883510613534L), false);
    /**
     * Read by markNearestEntities. The extra string passed to createWithNote is the setting's
     * note.
     */
    private BooleanSetting highlightNearest = BooleanSetting.createWithNote(this, decodeString8(35, 289883510613534L), false, decodeString9(36, 289883510613534L));
    /**
     * collectEntities reads element 0 of getValue() as the minimum distance and element 1 as the
     * maximum.
     */
    private RangeOption playerRange = RangeOption.create(this, decodeString10(37, 289883510613534L), decodeString11(38, 289883510613534L), "", 0.0d, 0.0d, 32d, 256d);
    private RangeOption animalRange = RangeOption.create(this, decodeString12(39, 289883510613534L), decodeString13(40, 289883510613534L), "", 0.0d, 0.0d, 32d, 256d);
    private RangeOption mobRange = RangeOption.create(this, decodeString14(41, 289883510613534L), decodeString15(42, 289883510613534L), "", 0.0d, 0.0d, 32d, 256d);
    /**
     * The colour is read again for each entity when collectEntities builds its TracerStyle, so
     * changes take effect on the next frame.
     */
    private ColorSetting playerColor = ColorSetting.ofHue(this, decodeString16(43, 289883510613534L), 0d);
    private ColorSetting animalColor = ColorSetting.ofHue(this, decodeString17(44, 289883510613534L), 0d);
    private ColorSetting mobColor = ColorSetting.ofHue(this, decodeString18(45, 289883510613534L), 0d);

    /**
     * Written by sortAndMeasureMedian before applyDistanceColors divides by it, so the two must
     * run in that order within a frame.
     */
    private double medianDistance;
    /** Entities to trace this frame, mapped to their line style */
    private Map<ValueProperty, TracerStyle> tracedEntities = new HashMap<>();
    /**
     * A snapshot of tracedEntities' keys taken in onRender. It is sorted, walked by the colour and
     * width passes, then reversed for drawing.
     */
    private List<ValueProperty> entities;

    public EntityTracers() {
        super(Strings.get(26), -12274966, Category.RENDER);

        // Each show toggle owns its range toggle and colour, and each range toggle owns its range
        // option. The flat array passed to addSettings lists these children again.
        this.showPlayers.addChildren(this.limitPlayerRange, this.playerColor);
        this.showAnimals.addChildren(this.limitAnimalRange, this.animalColor);
        this.showMobs.addChildren(this.limitMobRange, this.mobColor);
        this.limitPlayerRange.addChildren(new ConfigEntry[]{this.playerRange});
        this.limitAnimalRange.addChildren(new ConfigEntry[]{this.animalRange});
        this.limitMobRange.addChildren(new ConfigEntry[]{this.mobRange});
        addSettings(new ConfigEntry[]{this.hideInvisible, this.colorByDistance, this.highlightNearest, this.showPlayers,
           this.limitPlayerRange, this.playerRange, this.playerColor, this.showMobs, this.limitMobRange,
           this.mobRange, this.mobColor, this.showAnimals, this.limitAnimalRange, this.animalRange, this.animalColor});
    }

    /**
     * Only runs when colorByDistance is on, and it overwrites the colour of every style already in
     * tracedEntities.
     */
    private void applyDistanceColors() {
        if (this.colorByDistance.getValue()) {
            EntityPhysicsHandle player = GameClient.getPlayer();
            for (ValueProperty y : this.entities) {
                double d = player.distanceTo(y);

                // The distance is rounded to a multiple of 3 before scaling. With a median of 30
                // and d = 15: round(5)·3 = 15, 15 − 10 = 5, 5/30 ≈ 0.167, giving a hue of about
                // 0.058. At d = 0 the hue is about −0.117, and HSBtoRGB wraps negative hues
                // through their fractional part.
                float hue = (float) (0.35f * ((Math.round(d / 3d) * 3L - this.medianDistance / 3d) / this.medianDistance));
                // Entities beyond the median all share the same hue, 0.35.
                if (d > this.medianDistance) {
                    hue = 0.35f;
                }

                Color color = new Color(Color.HSBtoRGB(hue, 1.0f, 1.0f));
                int alpha = 255;

                if (d > this.medianDistance) {
                    // Past the median, alpha falls as median/d. At d = 45 with a median of 30,
                    // 255/1.5 gives 170. At d = 60 it gives 127, which the floor raises to 150.
                    alpha = (int) (255 / (d / this.medianDistance));
                    if (alpha < 150) {
                        alpha = 150;
                    }
                }

                Color absColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
                // The style object is changed in place, so the draw loop sees the new colour
                // without any reinsertion into the map.
                this.tracedEntities.get(y).setColor(absColor);
            }
        }
    }

    /**
     * Collects entities that can see the player within 5 blocks. If there is at least one, those
     * get width 3 and an outline and all others get width 0.75. If none qualify, every style keeps
     * the width it was built with.
     */
    private void markNearestEntities() {
        if (this.highlightNearest.getValue()) {
            List<ValueProperty> nearEntities = new ArrayList<>();
            EntityPhysicsHandle player = GameClient.getPlayer();
            for (ValueProperty y : this.entities) {
                // Both conditions must hold, so a nearby entity without line of sight is not
                // counted.
                if (y.canSee(player) && DistanceUtil.getDistance(y, player) < 5) {
                    nearEntities.add(y);
                }
            }

            if (!nearEntities.isEmpty()) {
                for (ValueProperty y : this.entities) {
                    TracerStyle style = this.tracedEntities.get(y);
                    // contains is a linear scan of nearEntities, and it matches by the
                    // ValueProperty's equals.
                    if (nearEntities.contains(y)) {
                        style.setWidth(3.0d);
                        style.setOutlined(true);
                    } else {
                        style.setWidth(0.75d);
                    }
                }
            }
        }
    }

    /**
     * Sorts the entities list with DistanceComparator, then takes the median of the map's
     * distances. The median is computed from its own sorted copy, so it does not depend on the
     * comparator's order.
     */
    private void sortAndMeasureMedian() {
        EntityPhysicsHandle player = GameClient.getPlayer();
        Collections.sort(this.entities, new DistanceComparator(this, player));
        List<Double> distances = new ArrayList<>();
        for (Map.Entry<ValueProperty, TracerStyle> entry : this.tracedEntities.entrySet()) {
            distances.add((double) player.distanceTo(entry.getKey()));
        }

        Collections.sort(distances);
        // Index size/2 picks the upper middle for even counts: [2, 5, 9, 14] gives 9. A non-empty
        // map is required, and onRender's early return guarantees it.
        medianDistance = distances.get(distances.size() / 2); // median distance
    }

    public void onRender(RenderEvent event) {
        EntityPhysicsHandle player = GameClient.getPlayer();
        Camera camera = GameClient.getCamera();

        // The map must be filled before the empty check. Returning at this point happens before
        // any GL state changes, so no push or pop is left unbalanced.
        collectEntities();
        if (this.tracedEntities.size() == 0) {
            return;
        }

        GL11.glPushMatrix();
        // With the depth test off, lines are drawn over world geometry. It is turned back on
        // before the matrix is popped.
        GL11.glDisable(GL11.GL_DEPTH_TEST);

        GameClient.getRenderer().disableLightmap(0.0d);
        double camX = camera.getX();
        double camY = camera.getY();
        double camZ = camera.getZ();
        double startY = 0.0d;

        // For major versions above 13 the line starts at eye height. Otherwise it starts at camera
        // height 0; drawTracer may add to startY later.
        if (GameVersion.getMajorVersion() > 13) {
            startY = player.getEyeHeight();
        }

        // A fresh list is taken so that sorting and reversing never touch the map's key set.
        this.entities = new ArrayList<>(this.tracedEntities.keySet());
        // The median must exist before applyDistanceColors divides by it. markNearestEntities only
        // changes width and outline, so it does not undo the colour pass.
        sortAndMeasureMedian();
        applyDistanceColors();
        markNearestEntities();

        // Reversing the sorted order changes which lines are drawn last and therefore end up on
        // top.
        Collections.reverse(this.entities);
        // Draw tracers
        for (ValueProperty y : this.entities) {
            TracerStyle style = this.tracedEntities.get(y);
            Color color = style.getColor();

            // The blue override applies only to this draw call. The stored style keeps its colour.
            if (App.instance.getChat().isMarked(y) && App.instance.getWorld().highlightEnabled.getValue()) {
                color = Color.BLUE;
            }
            // event.getTicks() is the partial-tick fraction that drawTracer uses to interpolate
            // between the previous and current positions.
            drawTracer(y, color, (float) style.getWidth(), event.getTicks(), camX, camY, camZ, startY, style.isOutlined());
        }

        // Resets the colour and undoes the setup steps in reverse order. Clearing the map is what
        // makes the next frame start empty.
        GL11.glColor3d(1.0d, 1.0d, 1.0d);
        GameClient.getRenderer().enableLightmap(0.0d);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glPopMatrix();
        this.tracedEntities.clear();
    }


    /**
     * Builds tracedEntities from the world's loaded entities. An entity is skipped if it is not
     * living, is the local player, or fails the invisibility and exclusion test. It is also
     * skipped if its category is off or it is outside an enabled range.
     */
    private void collectEntities() {
        for (Object o : GameClient.getWorld().getLoadedEntities()) {
            PropertyHandle c = new PropertyHandle(o);

            if (!c.isInstance(Items.LIVING)) {
                continue;
            }

            // Compares the wrapper with the player handle through PropertyHandle.equals.
            if (c.equals(GameClient.getPlayer())) {
                continue;
            }

            ValueProperty y = new ValueProperty(c);

            // Skips the entity when hideInvisible is off and DistanceUtil reports it invisible, or
            // when the chat component excludes it.
            if ((!this.hideInvisible.getValue() && DistanceUtil.isInvisible(y)) || App.instance.getChat().isExcluded(y)) {
                continue;
            }

            float distance = y.distanceTo(GameClient.getPlayer());

            // Categories are checked in this order: player, then animal. Any other living entity
            // falls to the mob branch.
            if (c.isInstance(Items.PLAYER)) { // Is Player
                if (this.showPlayers.getValue()) {
                    if (this.limitPlayerRange.getValue()) {
                        // Both bounds are inclusive. A distance exactly equal to the minimum or
                        // maximum is kept.
                        if (distance < this.playerRange.getValue()[0].doubleValue() || distance > this.playerRange.getValue()[1].doubleValue()) { // Outside the configured range
                            continue;
                        }
                    }
                    // A listed name uses the world highlight colour, but only while highlighting
                    // is enabled. Otherwise it uses the normal player colour.
                    if (App.instance.getWorld().isListed(y.getName()) && App.instance.getWorld().highlightEnabled.getValue()) {
                        this.tracedEntities.put(y, new TracerStyle(App.instance.getWorld().highlightColor.getColor(), null));
                    } else {
                        this.tracedEntities.put(y, new TracerStyle(this.playerColor.getColor(), null));
                    }
                }
            } else if (c.isInstance(Items.ANIMAL)) { // Is Animal
                if (this.showAnimals.getValue()) {
                    if (this.limitAnimalRange.getValue()) {
                        if (distance < this.animalRange.getValue()[0].doubleValue() || distance > this.animalRange.getValue()[1].doubleValue()) { // Outside the configured range
                            continue;
                        }
                    }
                    this.tracedEntities.put(y, new TracerStyle(this.animalColor.getColor(), null));
                }
            } else {
                if (this.showMobs.getValue()) {
                    if (this.limitMobRange.getValue()) {
                        if (distance < this.mobRange.getValue()[0].doubleValue() || distance > this.mobRange.getValue()[1].doubleValue()) {
                            continue;
                        }
                    }
                    this.tracedEntities.put(y, new TracerStyle(this.mobColor.getColor(), null));
                }
            }
        }
    }

    /**
     * Draws one line from the view origin to the top of the entity, in camera-relative
     * coordinates. Blend and lighting are saved first and restored afterwards, only when they were
     * changed.
     */
    private void drawTracer(PropertyHandle entity, Color color, float width, float partialTicks, double camX, double camY, double camZ, double startY, boolean fadeOutline) {
        // Linear interpolation per axis: prev 10, current 12, partialTicks 0.25 gives 10.5, minus
        // the camera coordinate.
        double x = entity.getPrevX() + (entity.getX() - entity.getPrevX()) * (double) partialTicks - camX;
        double y = entity.getPrevY() + (entity.getY() - entity.getPrevY()) * (double) partialTicks - camY;
        double z = entity.getPrevZ() + (entity.getZ() - entity.getPrevZ()) * (double) partialTicks - camZ;
        boolean blendOn = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean lightingOn = GL11.glIsEnabled(GL11.GL_LIGHTING);

        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        if (!blendOn) {
            GL11.glEnable(GL11.GL_BLEND);
        }
        if (lightingOn) {
            GL11.glDisable(GL11.GL_LIGHTING);
        }

        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        double startX = 0.0d;
        double endZ = 0.0d;

        // From major version 23, the start point moves one unit along the view direction. The
        // vector (0, 0, 1) is rotated by negated pitch, then negated yaw, both in radians.
        if (GameVersion.getMajorVersion() >= 23) {
            EntityPhysicsHandle player = GameClient.getPlayer();
            Vec3 vec = new Vec3(0d, 0d, 1d);

            vec.rotatePitch((float) -Math.toRadians(player.getPitch()));
            vec.rotateYaw((float) -Math.toRadians(player.getYaw()));

            startX = vec.getX();
            // This adds to the eye-height start that onRender passed in, instead of replacing it.
            startY += vec.getY();
            endZ = vec.getZ();
        }

        // The outline is drawn first, in black, at 1.5 times the width (3 becomes 4.5), so the
        // coloured line drawn after it sits centred on top.
        if (fadeOutline) {
            GL11.glLineWidth(width + width * 0.5f);
            GL11.glBegin(GL11.GL_LINES);
            RectRenderer.setColor(Color.black);
            GL11.glVertex3d(startX, startY, endZ);
            // The end point is raised by the entity's height, so the line meets the top of the
            // entity rather than its feet.
            GL11.glVertex3d(x, y + (double) entity.getHeight(), z);
            GL11.glEnd();
        }

        GL11.glLineWidth(width);
        GL11.glBegin(GL11.GL_LINES);
        RectRenderer.setColor(color);
        GL11.glVertex3d(startX, startY, endZ);
        GL11.glVertex3d(x, y + (double) entity.getHeight(), z);
        GL11.glEnd();

        if (lightingOn) {
            GL11.glEnable(GL11.GL_LIGHTING);
        }
        if (!blendOn) {
            GL11.glDisable(GL11.GL_BLEND);
        }

        // Texturing is re-enabled unconditionally and line smoothing is turned off, whatever state
        // they were in before the call.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_LINE_SMOOTH);
    }


/**
 * The top 18 bits of the key (>>>46) give the slot and the next 6 bits give a carrier id from 0 to
 * 63. The slot is returned at once if its name is already decoded or its value is not a String.
 * Otherwise the low 42 bits become six 7-bit values, each minus the carrier's offset modulo 128.
 * The string's characters are XORed with these values in turn, and the result is cached in
 * constantNames.
 */
private static int decodeSlotIndex(long key) {
int slotIndex = (int) (key >>> 46);
int carrierId = (int) (key >>> 42) & 0x3f;

if (constantNames[slotIndex] != null) {
return slotIndex;
}

Object encodedString = constantValues[slotIndex];
if (!(encodedString instanceof String)) {
return slotIndex;
}

// offset subtracted from each 7-bit key chunk, chosen by the key's carrier bits
int carrierOffset = 0;
// Each carrier id selects one offset. Ids 0 to 62 are listed here, and the default covers 63, the
// only other 6-bit value.
switch (carrierId) {
case 0:
carrierOffset = 59;break;
case 1:
carrierOffset = 13;break;
case 2:
carrierOffset = 6;break;
case 3:
carrierOffset = 36;break;
case 4:
carrierOffset = 25;break;
case 5:
carrierOffset = 27;break;
case 6:
carrierOffset = 5;break;
case 7:
carrierOffset = 14;break;
case 8:
carrierOffset = 23;break;
case 9:
carrierOffset = 43;break;
case 10:
carrierOffset = 20;break;
case 11:
carrierOffset = 24;break;
case 12:
carrierOffset = 8;break;
case 13:
carrierOffset = 10;break;
case 14:
carrierOffset = 35;break;
case 15:
carrierOffset = 47;break;
case 16:
carrierOffset = 30;break;
case 17:
carrierOffset = 29;break;
case 18:
carrierOffset = 26;break;
case 19:
carrierOffset = 21;break;
case 20:
carrierOffset = 28;break;
case 21:
carrierOffset = 32;break;
case 22:
carrierOffset = 39;break;
case 23:
carrierOffset = 9;break;
case 24:
carrierOffset = 49;break;
case 25:
carrierOffset = 50;break;
case 26:
carrierOffset = 48;break;
case 27:
carrierOffset = 16;break;
case 28:
carrierOffset = 54;break;
case 29:
carrierOffset = 45;break;
case 30:
carrierOffset = 0;break;
case 31:
carrierOffset = 63;break;
case 32:
carrierOffset = 31;break;
case 33:
carrierOffset = 11;break;
case 34:
carrierOffset = 18;break;
case 35:
carrierOffset = 2;break;
case 36:
carrierOffset = 56;break;
case 37:
carrierOffset = 22;break;
case 38:
carrierOffset = 44;break;
case 39:
carrierOffset = 40;break;
case 40:
carrierOffset = 57;break;
case 41:
carrierOffset = 17;break;
case 42:
carrierOffset = 19;break;
case 43:
carrierOffset = 46;break;
case 44:
carrierOffset = 4;break;
case 45:
carrierOffset = 1;break;
case 46:
carrierOffset = 55;break;
case 47:
carrierOffset = 7;break;
case 48:
carrierOffset = 42;break;
case 49:
carrierOffset = 38;break;
case 50:
carrierOffset = 52;break;
case 51:
carrierOffset = 12;break;
case 52:
carrierOffset = 37;break;
case 53:
carrierOffset = 33;break;
case 54:
carrierOffset = 51;break;
case 55:
carrierOffset = 41;break;
case 56:
carrierOffset = 62;break;
case 57:
carrierOffset = 15;break;
case 58:
carrierOffset = 61;break;
case 59:
carrierOffset = 53;break;
case 60:
carrierOffset = 60;break;
case 61:
carrierOffset = 34;break;
case 62:
carrierOffset = 3;break;
default:
carrierOffset = 58;break;}

int[] carrierBlock = new int[6];

for (int i = 0; i < 6; i++) {
// A shift of (5−i)·7 takes bits 35–41 for i = 0 down to bits 0–6 for i = 5. Subtracting modulo
// 128: chunk 5 with offset 13 gives −8 + 128 = 120.
int encodedValue = (int) (key >>> (5 - i) * 7 & 0x7f);
int decodedValue = encodedValue - carrierOffset;
if (decodedValue < 0) {
decodedValue += 128;
}

carrierBlock[i] = decodedValue;
}

char[] decodedChars = ((String) encodedString).toCharArray();

for (int i = 0; i < decodedChars.length; i++) {
int carrierValue = carrierBlock[i % carrierBlock.length];
// A zero value stops the pass, so every character from that position on is left as it is.
if (carrierValue == 0) {
break;
}

decodedChars[i] ^= carrierValue;
}

// Caching the decoded text means later calls take the early return.
constantNames[slotIndex] = new String(decodedChars);
return slotIndex;
}

/**
 * A slot holds either its encoded String or, after its first resolution, the Class, Field or
 * Method it names. The String check is what tells the two states apart.
 */
private static final Object[] constantValues = new Object[5];

/**
 * Holds the decoded text for each slot. A non-null entry marks the slot as already decoded.
 */
private static final String[] constantNames = new String[5];

static {
initConstants();
}

/**
 * Slot 1 starts as int.class, so resolveClass returns it directly without calling Class.forName.
 */
private static void initConstants() {
constantValues[0] = "";
constantValues[1] = int.class;
constantNames[1] = "java/lang/Integer";
constantValues[2] = "";
constantValues[3] = "";
constantValues[4] = "";
}

/**
 * On the first call for a String slot, loads the class by its decoded name and stores the Class
 * back into the slot. Any loading failure becomes a RuntimeException that carries only the
 * exception's text.
 */
private static Class resolveClass(long key) {
int slotIndex = decodeSlotIndex(key);
Object slotValue = constantValues[slotIndex];
Class type = null;

try {
if (slotValue instanceof String) {
type = Class.forName(constantNames[slotIndex]);
constantValues[slotIndex] = type;
return type;
}
}
catch (Exception exception) {
throw new RuntimeException(exception.toString());
}

type = (Class) slotValue;
return type;
}

/**
 * Matches by exact name and by identical field type (==), so a subtype or supertype of the
 * requested type does not match.
 */
private static Field findDeclaredField(Class type, String fieldName, Class fieldType) {
for (Field candidate : type.getDeclaredFields()) {
if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
return candidate;
}
}

return null;
}

/**
 * Checks the class itself, then each interface in declaration order, recursing depth-first.
 * Superclasses are not searched here.
 */
private static Field findFieldInHierarchy(Class type, String fieldName, Class fieldType) {
Field found = findDeclaredField(type, fieldName, fieldType);
if (found != null) {
return found;
}
else {
Class[] interfaces = type.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
if (found != null) {
return found;
}
}
}
}

return null;
}

/**
 * The decoded reference holds a base-36 owner key, character 8, the field name, character 8, then
 * a base-36 type key. Each class from the owner up the superclass chain is checked along with its
 * interfaces. The first match is cached, and reaching java.lang.Object without one throws.
 */
private static Field resolveField(long key) {
int slotIndex = decodeSlotIndex(key);
Object slotValue = constantValues[slotIndex];

if (slotValue instanceof String) {
String reference = constantNames[slotIndex];
int separator = reference.indexOf(8);
Class owner = resolveClass(Long.parseLong(reference.substring(0, separator), 36));
separator++;
int separatorEnd = reference.indexOf(8, separator);
String fieldName = reference.substring(separator, separatorEnd);
separatorEnd++;
Class fieldType = resolveClass(Long.parseLong(reference.substring(separatorEnd), 36));
Class current = owner;

while (true) {
Field found = findDeclaredField(current, fieldName, fieldType);
if (found != null) {
constantValues[slotIndex] = found;
return found;
}
else {
Class[] interfaces = current.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
if (found != null) {
constantValues[slotIndex] = found;
return found;
}
}
}
}

if (current.getName().equals("java.lang.Object")) {
StringBuffer message = new StringBuffer();
message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
throw new RuntimeException(message.toString());
}

current = current.getSuperclass();
// When getSuperclass returns null, the class resolved from this fixed key is used instead, so the
// loop keeps going.
current = current == null ? resolveClass(279872344674892L) : current;
}
}

return (Field) slotValue;
}

/**
 * A method matches when its name, return type and parameter count agree and each parameter type is
 * identical to the one requested, position by position.
 */
private static Method findDeclaredMethod(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
for (Method candidate : type.getDeclaredMethods()) {
if (candidate.getName().equals(methodName) && candidate.getReturnType() == returnType) {
Class[] candidateParameters = candidate.getParameterTypes();
if (candidateParameters.length == parameterCount) {
int matchingIndex = 0;

while (true) {
if (matchingIndex >= parameterCount) {
return candidate;
}

if (candidateParameters[matchingIndex] != parameterTypes[matchingIndex]) {
break;
}

matchingIndex++;
}
}
}
}

return null;
}

private static Method findMethodInHierarchy(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
Method found = findDeclaredMethod(type, methodName, returnType, parameterCount, parameterTypes);
if (found != null) {
return found;
}
else {
Class[] interfaces = type.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
found = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
if (found != null) {
return found;
}
}
}
}

return null;
}

/**
 * After the name, every token ends with character 8. All tokens but the last are parameter types,
 * and the last is the return type, so "O·N·A·R·" (· = character 8) has 2 tokens, 1 parameter and
 * return type R. The superclass chain is searched first, then the interfaces at each level. The
 * first hit is cached.
 */
private static Method resolveMethod(long key) {
int slotIndex = decodeSlotIndex(key);
Object slotValue = constantValues[slotIndex];
Method method;

if (slotValue instanceof String) {
String reference = constantNames[slotIndex];
int separator = reference.indexOf(8);
Class owner = resolveClass(Long.parseLong(reference.substring(0, separator), 36));
separator++;
int separatorEnd = reference.indexOf(8, separator);
String methodName = reference.substring(separator, separatorEnd);
// Counts the separators after the name's closing one. Starting from −1 makes the count equal the
// number of type tokens.
int tokenCount = -1;
int scanIndex = separatorEnd;

do {
tokenCount++;
scanIndex++;
}
while ((scanIndex = reference.indexOf(8, scanIndex)) > -1);

int parameterCount = tokenCount - 1;
Class[] parameterTypes = new Class[parameterCount];
Class returnType = null;
int tokenStart = separatorEnd + 1;

for (int token = 0; token < tokenCount; token++) {
int tokenEnd = reference.indexOf(8, tokenStart);
returnType = resolveClass(Long.parseLong(reference.substring(tokenStart, tokenEnd), 36));
if (token < parameterCount) {
parameterTypes[token] = returnType;
}

tokenStart = tokenEnd + 1;
}

Class current = owner;
while (true) {
method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
if (method != null) {
constantValues[slotIndex] = method;
return method;
}

if (current.getName().equals("java.lang.Object")) {
break;
}

current = current.getSuperclass();
if (current == null) {
current = resolveClass(279872344674892L);
continue;
}
}

// The second pass starts again from the owner, so a declared method anywhere in the class chain
// wins over one found through an interface.
current = owner;

while (true) {
Class[] interfaces = current.getInterfaces();
if (interfaces != null) {
for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
method = findMethodInHierarchy(interfaces[interfaceIndex], methodName, returnType, parameterCount, parameterTypes);
if (method != null) {
constantValues[slotIndex] = method;
return method;
}
}
}

if (current.getName().equals("java.lang.Object")) {
break;
}

current = current.getSuperclass();
if (current == null) {
current = resolveClass(279872344674892L);
}
}

StringBuffer message = new StringBuffer();
message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
.append(methodName).append('(');
int parameterIndex = 0;
while (parameterIndex < parameterCount) {
message.append(parameterTypes[parameterIndex].getName());
if (++parameterIndex < parameterCount) {
message.append(", ");
}
}
message.append(')');
throw new RuntimeException(message.toString());
}

method = (Method) slotValue;
return method;
}

/**
 * The first character of access picks the kind of handle: four codes give instance or static field
 * getters and setters, 220 gives virtual, 214 gives static, and any other code gives special.
 * Appending an ignored trailing long lets the handle accept the call site's final key argument.
 */
private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String access, MethodType methodType, long key) {
char accessType = access.charAt(0);
MethodHandle handle = null;
Field field = null;
Method method = null;

try
{
if (accessType == 221 || accessType == 103 || accessType == 83 || accessType == 78) {
field = resolveField(key);
Class owner = field.getDeclaringClass();
String fieldName = field.getName();
Class fieldType = field.getType();

if (accessType == 221) {
handle = lookup.findGetter(owner, fieldName, fieldType);
}
else if (accessType == 103) {
handle = lookup.findSetter(owner, fieldName, fieldType);
}
else if (accessType == 83) {
handle = lookup.findStaticGetter(owner, fieldName, fieldType);
}
else {
handle = lookup.findStaticSetter(owner, fieldName, fieldType);
}
}
else {
method = resolveMethod(key);
Class owner = method.getDeclaringClass();
String methodName = method.getName();
MethodType resolvedType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

if (accessType == 220) {
handle = lookup.findVirtual(owner, methodName, resolvedType);
}
else if (accessType == 214) {
handle = lookup.findStatic(owner, methodName, resolvedType);
}
else {
// Special lookup is bound to the lookup's own class as the caller, which findSpecial requires.
handle = lookup.findSpecial(owner, methodName, resolvedType, lookup.lookupClass());
}
}

return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
}
catch (Exception exception) {
StringBuilder message = new StringBuilder();
message.append(exception.getClass().getName()).append(" : ")
.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
.append(" : ").append(exception.toString());
throw new RuntimeException(message.toString());
}
}

/**
 * Runs on the first invocation of a linked site. It reads the key from the last argument and
 * builds the real handle. It then installs that handle as the site's target so later calls skip
 * this path, and invokes it once for the current arguments.
 */
private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String access, MethodType methodType, Object[] arguments) {
try {
long key = (Long) arguments[arguments.length - 1];
MethodHandle handle = createMethodHandle(lookup, callSite, access, methodType, key);
callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
}
catch (Throwable throwable) {
throw rethrow(throwable);
}
}

/**
 * The site's first target is the linkAndInvoke handle with lookup, site, access and type already
 * bound. Every call argument is collected into one Object[] and cast to the site's type.
 */
private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String access, MethodType methodType) {
MutableCallSite callSite = new MutableCallSite(methodType);

try {
MethodHandle target = MethodHandles.insertArguments(getLinkAndInvokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, access, methodType);
target = MethodHandles.explicitCastArguments(target, methodType);
callSite.setTarget(target);
return callSite;
}
catch (Exception exception) {
throw new RuntimeException("" + " : " + access + " : " + methodType.toString(), exception);
}
}

/**
 * The unchecked cast to T lets any Throwable, checked or not, leave without being declared.
 * Callers write throw rethrow(...) so the compiler sees a value being thrown.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
throw (T) throwable;
}

/**
 * Links the call site in cell 0 once and caches either the site or the LinkageError, so after a
 * failure every call throws the same error. invokeExact needs the exact (int, long)String type
 * that stringSiteType describes.
 */
private static String decodeString0(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(0);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(0, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

/**
 * Cell 1 caches the handle to Strings.bootstrap. Reflective failures are turned into LinkageErrors
 * by failure and cached so they are not retried.
 */
private static MethodHandle getBootstrap() {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
final CallSiteLinkage cell = (CallSiteLinkage) cells.get(1);
Object value = cell;

if (value == null) {
try {
value = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Strings.class, "bootstrap", bootstrapType()), null);
}
catch (ReflectiveOperationException error) {
value = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
}
catch (LinkageError error) {
value = CallSiteLinkage.keep(1, null, error);
}
}

return (MethodHandle) ((CallSiteLinkage) value).get();
}

/**
 * The standard bootstrap shape: (Lookup, String, MethodType) returning CallSite.
 */
private static MethodType bootstrapType() {
Class[] types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, types);
}

private static MethodType stringSiteType() {
Class[] types = new Class[] {int.class, long.class};
return MethodType.methodType(String.class, types);
}

/**
 * Same as decodeString0 but with cell 2. Each decodeStringN uses cell N+1 from here on, because
 * cell 1 belongs to the bootstrap handle.
 */
private static String decodeString1(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(2);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(2, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString2(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(3);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(3, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString3(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(4);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(4, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

/**
 * Cell 5. Cache slots are never reset, so a failed link here stays failed for the life of the
 * class.
 */
private static String decodeString4(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(5);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(5, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString5(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(6);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(6, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString6(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(7);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(7, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString7(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(8);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(8, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString8(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(9);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(9, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

/**
 * Cell 10, supplying the note text for highlightNearest.
 */
private static String decodeString9(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(10);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(10, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString10(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(11);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(11, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString11(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(12);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(12, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString12(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(13);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(13, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString13(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(14);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(14, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

/**
 * Cell 15. The slotIndex and key are passed on unchanged to the linked target.
 */
private static String decodeString14(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(15);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(15, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString15(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(16);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(16, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(16, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString16(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(17);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(17, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(17, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

private static String decodeString17(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(18);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(18, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

/**
 * Cell 19, the last string cell, supplying the mob colour label.
 */
private static String decodeString18(int slotIndex, long callSiteKey) {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
CallSiteLinkage cell = (CallSiteLinkage) cells.get(19);
if (cell == null) {
try {
cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(getBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
}
catch (LinkageError error) {
cell = CallSiteLinkage.keep(19, null, error);
}
}

try {
return (String) ((CallSite) cell.get()).getTarget().invokeExact(slotIndex, callSiteKey);
} catch (Throwable uncaught) {
throw CallSiteLinkage.pass(uncaught);
}
}

/**
 * Cell 20 caches the static handle used by bootstrapCallSite. invokeType matches linkAndInvoke's
 * parameter list and Object result.
 */
private static MethodHandle getLinkAndInvokeHandle() {
final AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
final CallSiteLinkage cell = (CallSiteLinkage) cells.get(20);
Object value = cell;

if (value == null) {
try {
value = CallSiteLinkage.keep(20, MethodHandles.lookup().findStatic(EntityTracers.class, "", invokeType()), null);
}
catch (ReflectiveOperationException error) {
value = CallSiteLinkage.keep(20, null, CallSiteLinkage.failure(error));
}
catch (LinkageError error) {
value = CallSiteLinkage.keep(20, null, error);
}
}

return (MethodHandle) ((CallSiteLinkage) value).get();
}

private static MethodType invokeType() {
Class[] types = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
return MethodType.methodType(Object.class, types);
}

/**
 * Caches linked call sites and method handles by cell index.
 */
private static final class CallSiteLinkage {
/**
 * There are 21 cells. Cells 0 and 2–19 hold the string call sites, cell 1 holds the bootstrap
 * handle and cell 20 holds the link handle.
 */
static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(21);
final Object value;
final LinkageError error;

CallSiteLinkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

/**
 * compareAndSet lets only the first writer store an entry. Reading the cell back means every
 * racing thread gets that same entry.
 */
static CallSiteLinkage keep(int index, Object value, LinkageError error) {
cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
return (CallSiteLinkage) cells.get(index);
}

/**
 * A cached error is thrown again on every access, not only the first.
 */
Object get() {
if (this.error != null) {
throw this.error;
}

return this.value;
}

/**
 * Runs the bootstrap and checks that it returned a CallSite whose target type equals arguments[2],
 * the requested MethodType. Errors pass through unchanged, and any other throwable is wrapped in
 * BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... arguments) {
Object value;

try {
value = bootstrap.invokeWithArguments(arguments);
if (!(value instanceof CallSite)) {
throw new ClassCastException();
}

CallSite result = (CallSite) value;
if (!result.getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
}
catch (Error error) {
throw error;
}
catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
}

return value;
}

/**
 * Accepts only bootstraps whose first parameter is a Lookup and that take at least two parameters.
 * The result is passed through an identity handle for the class in arguments[2], which casts it to
 * that type.
 */
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
}

throw new BootstrapMethodError();
}
catch (Error error) {
throw error;
}
catch (Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}

/**
 * A cause that is already a LinkageError is returned unchanged. Otherwise the exception type picks
 * the error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
 * IncompatibleClassChangeError for anything else. The original cause is attached.
 */
static LinkageError failure(ReflectiveOperationException exception) {
if (exception.getCause() instanceof LinkageError) {
return (LinkageError) exception.getCause();
}

LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
if (exception instanceof IllegalAccessException) {
error = new IllegalAccessError(exception.getMessage());
}

if (exception instanceof NoSuchMethodException) {
error = new NoSuchMethodError(exception.getMessage());
}

if (exception instanceof NoSuchFieldException) {
error = new NoSuchFieldError(exception.getMessage());
}

error.initCause(exception.getCause() == null ? exception : exception.getCause());
return error;
}

/**
 * Same unchecked rethrow as rethrow, used by the decodeString methods to pass on whatever the
 * linked target throws.
 */
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T) throwable;
}

}
}
