package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

// FogModule sets the frame's GL fog: it runs in the render modules' GL window (skipped where none can open).
class FogModuleGlTest {

	@Test
	void fogIsPushedOutWhileHasteIsAboveOneAndKeepsTheLastColour() {
		RenderScene.start();
		GameEntity.Local player = (GameEntity.Local) GameClient.getPlayer().getHandle();
		FogModule fog = App.instance.getRegistry().getModule(FogModule.class);
		fog.setEnabled(true);
		try {
			new FogEvent(new RectHandle(), 0.2F, 0.3F, 0.4F).fire();
			GL11.glFogf(GL11.GL_FOG_START, 5.0F);
			player.effects.put(Potions.haste(), new EffectInstance(Potions.haste(), 1, 600));
			FogEvent level1 = new FogEvent(new RectHandle(), 0.5F, 0.5F, 0.5F);
			level1.fire();
			assertEquals(5.0F, GL11.glGetFloat(GL11.GL_FOG_START), "haste at level 1 leaves the fog");

			player.effects.put(Potions.haste(), new EffectInstance(Potions.haste(), 2, 600));
			FogEvent dark = new FogEvent(new RectHandle(), 0.0F, 0.0F, 0.0F);
			dark.fire();
			assertEquals(990.0F, GL11.glGetFloat(GL11.GL_FOG_START));
			assertEquals(1000.0F, GL11.glGetFloat(GL11.GL_FOG_END));
			assertEquals(0.5F, dark.getRed(), "the colour of the last frame without the push");
			assertEquals(0.5F, dark.getBlue());
		} finally {
			player.effects.remove(Potions.haste());
			fog.setEnabled(false);
		}
	}
}
