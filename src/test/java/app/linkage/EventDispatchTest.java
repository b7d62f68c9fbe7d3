package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventDispatchTest {

	@BeforeEach
	void start() {
		GameClient.load(new World.Level(), new GameEntity.Local("Player", 0.5, 64, 0.5));
		new App();
	}

	@Test
	void positionEventReachesTheEnabledModulesTypedHandler() {
		App.instance.getRegistry().getModule(SprintToggleModule.class).setEnabled(true);
		new PositionEvent(EventType.PRE, 0, 0, 0).fire();
		assertTrue(GameClient.getPlayer().getBody().isActive());
		new PositionEvent(EventType.POST, 0, 0, 0).fire();
		assertFalse(GameClient.getPlayer().getBody().isActive());
	}

	@Test
	void aDisabledModuleGetsNoEvent() {
		new PositionEvent(EventType.PRE, 0, 0, 0).fire();
		assertFalse(GameClient.getPlayer().getBody().isActive());
	}

	static class Recorder extends Module3 {
		int ticks;
		int renders;

		Recorder() {
			super("Recorder", -1, Category.MISC);
		}

		public void onTick(TickEvent event) {
			ticks++;
		}

		public void onRender(RenderEvent event) {
			renders++;
		}
	}

	@Test
	void onlyHandlersWhoseParameterTypeFitsTheEventAreCalled() {
		Recorder recorder = new Recorder();
		recorder.onEvent(new TickEvent(EventType.PRE));
		recorder.onEvent(new PositionEvent(EventType.PRE, 0, 0, 0));
		assertEquals(1, recorder.ticks);
		assertEquals(0, recorder.renders);
	}
}
