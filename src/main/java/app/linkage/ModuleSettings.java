package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * The entity settings that the render modules share: which kinds of entities are marked and in
 * which colour, whether labels and health bars are drawn, and which players are left out.
 */
public class ModuleSettings extends Module3 {
	public BooleanSetting players = BooleanSetting.createSimple(this, "Players", true);
	public BooleanSetting mobs = BooleanSetting.createSimple(this, "Mobs", false);
	public BooleanSetting items = BooleanSetting.createSimple(this, "Items", false);
	public BooleanSetting showLabel = BooleanSetting.createSimple(this, "Label", true);
	public BooleanSetting healthBar = BooleanSetting.createSimple(this, "Health bar", true);
	private BooleanSetting hideInvisible = BooleanSetting.createSimple(this, "Hide invisible", true);
	private BooleanSetting hideTeam = BooleanSetting.createSimple(this, "Hide team", false);
	private EntityBoxEsp boxes;

	public ModuleSettings() {
		super("ModuleSettings", -1, Category.RENDER);
		addSettings(players, mobs, items, showLabel, healthBar, hideInvisible, hideTeam);
	}

	/** The colour an entity of this type is marked in, or null when its kind is not marked or it is hidden invisible. */
	public Color colorOf(Object type) {
		Class<?> kind = type instanceof Class ? (Class<?>) type : type.getClass();
		if (hideInvisible.getValue() && !(type instanceof Class) && new PropertyHandle(type).isInvisible()) {
			return null;
		}
		if (TypeConstants.PLAYER.isAssignableFrom(kind)) {
			return players.getValue() ? Color.RED : null;
		}
		if (TypeConstants.MOB.isAssignableFrom(kind) || TypeConstants.MONSTER.isAssignableFrom(kind)) {
			return mobs.getValue() ? Color.ORANGE : null;
		}
		if (TypeConstants.ITEM.isAssignableFrom(kind)) {
			return items.getValue() ? Color.CYAN : null;
		}
		return null;
	}

	/** While the world is drawn: the 2-D mode (EntityBoxEsp) takes each marked entity's box on the screen. */
	public void onRenderEntity(RenderEntityEvent event) {
		if (boxes == null) {
			boxes = new EntityBoxEsp(Category.RENDER, getName());
		}
		boxes.onRender(event);
	}

	/** After the entities: the boxes taken are outlined in the window's scaled 2-D units. */
	public void onRender(RenderEvent event) {
		if (boxes == null) {
			return;
		}
		Resolution resolution = GameClient.getResolution();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glOrtho(0.0, resolution.getWidth(), resolution.getHeight(), 0.0, -1.0, 1.0);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		boxes.renderBoxes();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
	}

	public boolean isHideInvisible() {
		return hideInvisible.getValue();
	}

	public boolean isHideTeam() {
		return hideTeam.getValue();
	}
}
