/*
 * Builds one row of item icons from the player's four armor slots and the held item, then draws
 * the inherited window frame over them. Each icon gets its own pushed matrix and a temporarily
 * changed render direction, restored before the next. Shared GL state (lighting, depth, blend,
 * alpha test) is reset after all icons so the frame draws under known settings.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class ArmorDisplay extends FloatingWindow2 {
    public ArmorDisplay() {
        super(Strings.get(264), 80.0D, 16.0D);
    }


    @Override
    public void draw(boolean hud) {
        EntityPhysicsHandle player = GameClient.getPlayer();
        // Size is reset on every draw, so a size set elsewhere lasts only until the next frame.
        setWidth(80.0D);
        setHeight(16.0D);
        List<ItemStack> items = new ArrayList<>();
        // Slots are read from index 3 down to 0. Empty slots are skipped, so the remaining icons
        // pack together with no gaps.
        for (int i = 3; i >= 0; i--) {
            Object stack = player.getArmorInventory().getItems()[i];
            if (stack != null)
                items.add(new ItemStack(stack));
        }
        if (player.getHeldItem().hasItem())
            items.add(player.getHeldItem());
        // With no items it returns before super.draw, so no border or title is drawn.
        if (items.size() < 1) return;

        isOnRightHalf();
        double offset = 0.0D;
        for (ItemStack item : items) {
            GL11.glPushMatrix();
            RenderHandle render = GameClient.getRenderHandle();
            float direction = render.getDirection();
            render.setDirection(!hud ? -150.0F : 150.0F);
            GL11.glTranslated(getX() + offset, getY(), 0.0D);
            render.renderItem(GameClient.getResolution().getWidth(), GameClient.getResolution().getHeight(), item, 0, 0);

            render.renderItemOverlay(GameClient.getResolution().getWidth(), GameClient.getResolution().getHeight(), item, 0, 0);
            render.setDirection(direction);
            GL11.glPopMatrix();

            // Each icon is 16 wide. Four armor pieces plus a held item sit at offsets 0, 16, 32,
            // 48 and 64, and the last one ends at the fixed width of 80.
            offset += 16.0D;
        }


        RenderStateHelper.restoreLighting();
        RenderStateHelper.restoreDepth();
        RenderStateHelper.restoreBlend();
        GL11.glEnable(GL11.GL_ALPHA_TEST);

        super.draw(hud);
    }
}
