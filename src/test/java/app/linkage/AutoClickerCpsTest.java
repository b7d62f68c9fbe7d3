package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AutoClickerCpsTest {

	@Test
	void autoClickerCountsAttackClicksIntoTheCpsHud() {
		GameClient.load(new World.Level(), new GameEntity.Local("Player", 0.5, 64, 0.5));
		new App();
		AutoClicker module = App.instance.getRegistry().getModule(AutoClicker.class);
		module.setEnabled(true);
		CpsHud hud = module.findAutoModule();
		int before = hud.getClicks(System.currentTimeMillis());
		new MouseClickEvent(0, true).fire();
		new MouseClickEvent(0, false).fire();
		new MouseClickEvent(1, true).fire();
		assertEquals(before + 1, hud.getClicks(System.currentTimeMillis()), "one press of the attack button");
	}
}
