package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EntityTracersTest {

	@Test
	void drawsLinesToTheScenesPlayers() {
		RenderScene.start();
		assertTrue(RenderScene.changedBy(RenderScene.module(EntityTracers.class)) > 50);
	}

	// with the player range limited to 0..5 blocks, the scene's players (8.5 and 15.6 away) get no line
	@Test
	void leavesOutPlayersPastItsRange() {
		RenderScene.start();
		EntityTracers tracers = RenderScene.module(EntityTracers.class);
		List<ConfigEntry> settings = tracers.getSettings();
		BooleanSetting limit = (BooleanSetting) settings.get(4);
		RangeOption range = (RangeOption) settings.get(5);
		DoubleWrapper[] before = range.getValue();
		limit.setValue(true);
		range.setValue(new DoubleWrapper[] {new DoubleWrapper(0.0), new DoubleWrapper(5.0)});
		try {
			assertEquals(0, RenderScene.changedBy(tracers));
		} finally {
			range.setValue(before);
			limit.setValue(false);
		}
	}

	// with "highlight friends" on, a friend's line (Alice's) is drawn in the friend colour: moving it changes the line
	@Test
	void drawsAFriendsLineInTheFriendColour() {
		RenderScene.start();
		EntityTracers tracers = RenderScene.module(EntityTracers.class);
		ColorSetting friendColour = App.instance.getWorld().highlightColor;
		Color before = friendColour.getColor();
		NamePair alice = new NamePair("Alice", "Ally");
		App.instance.getWorld().addPair(alice);
		tracers.setEnabled(true);
		try {
			int[] green = RenderScene.frame();
			friendColour.setColor(Color.RED);
			assertFalse(Arrays.equals(green, RenderScene.frame()));
		} finally {
			friendColour.setColor(before);
			tracers.setEnabled(false);
			App.instance.getWorld().removePair(alice);
		}
	}
}
