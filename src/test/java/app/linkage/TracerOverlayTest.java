package app.linkage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TracerOverlayTest {

	// the workers find the search entry's block (the scene has grass at 1,64,5) and onRender boxes it
	@Test
	void workersFindTheEntrysBlocks() throws Exception {
		RenderScene.start();
		TracerOverlay overlay = RenderScene.module(TracerOverlay.class);
		ChatLine grass = new ChatLine("grass", 0xFF00FF00);
		overlay.addEntity(grass);
		Field field = TracerOverlay.class.getDeclaredField("tracers");
		field.setAccessible(true);
		List<TracerTarget> targets = (List<TracerTarget>) field.get(overlay);
		overlay.setEnabled(true);
		try {
			long end = System.currentTimeMillis() + 10000L;
			while (!found(targets, grass) && System.currentTimeMillis() < end) {
				Thread.sleep(50L);
			}
			assertTrue(found(targets, grass));
			int[] boxed = RenderScene.frame();
			overlay.setEnabled(false);
			assertFalse(Arrays.equals(boxed, RenderScene.frame()));
		} finally {
			overlay.setEnabled(false);
			overlay.removeEntity(grass);
		}
	}

	// a target more than ten blocks past the range is dropped when the overlay draws
	@Test
	void dropsTargetsWellOutOfRange() throws Exception {
		RenderScene.start();
		TracerOverlay overlay = RenderScene.module(TracerOverlay.class);
		Field field = TracerOverlay.class.getDeclaredField("tracers");
		field.setAccessible(true);
		List<TracerTarget> targets = (List<TracerTarget>) field.get(overlay);
		overlay.setEnabled(true);
		try {
			TracerTarget far = new TracerTarget(-1, 90.0, 64.0, 90.0, 0xFFFF0000);
			targets.add(far);
			RenderScene.frame();
			assertFalse(targets.contains(far));
		} finally {
			overlay.setEnabled(false);
		}
	}

	private static boolean found(List<TracerTarget> targets, ChatLine entry) {
		return targets.stream().anyMatch(t -> t.id == entry.getId() && t.x == 1 && t.y == 64 && t.z == 5);
	}
}
