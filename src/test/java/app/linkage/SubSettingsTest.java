package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SubSettingsTest {

	@Test
	void subSettingsShowOnlyWhileTheirSwitchIsOn() {
		new App();
		EntityTracers tracers = App.instance.getRegistry().getModule(EntityTracers.class);
		BooleanSetting players = (BooleanSetting) tracers.getSettings().get(3);
		List<ConfigEntry> children = players.getChildren();
		assertEquals(2, children.size());

		players.setValue(false);
		players.getContext().update();
		for (ConfigEntry child : children) {
			assertFalse(child.getContext().isVisible());
		}

		players.setValue(true);
		players.getContext().update();
		for (ConfigEntry child : children) {
			assertTrue(child.getContext().isVisible());
		}
	}

	@Test
	void pickingAnotherModeInTheDropDownTellsTheModesListeners() {
		new App();
		ViewDistanceLimiter limiter = App.instance.getRegistry().getModule(ViewDistanceLimiter.class);
		ValueSetting mode = (ValueSetting) limiter.getSettings().get(0);
		List<ModeOption> told = new ArrayList<>();
		mode.getListeners().add(element -> told.add(mode.getValue()));
		ChoiceGroup<ModeOption> dropDown = mode.getContext();

		dropDown.update();
		assertTrue(told.isEmpty(), "no pick, no news");

		ModeOption other = ModeOption.findByName(mode, Strings.get(1759));
		dropDown.setSelected(other);
		dropDown.update();
		assertEquals(1, told.size());
		assertSame(other, told.get(0));
	}

	// choosing a mode in a one-column drop-down sets it and closes the list, whichever of the option's listeners
	// runs first
	@Test
	void choosingAModeClosesTheDropDown() {
		new App();
		ValueSetting mode = (ValueSetting) App.instance.getRegistry().getModule(ViewDistanceLimiter.class).getSettings().get(0);
		ChoiceGroup<ModeOption> dropDown = mode.getContext();
		ModeOption other = ModeOption.findByName(mode, Strings.get(1759));
		dropDown.setEnabled(false);
		new SingleColumnOptionListener<>(dropDown, other).onChange(0, 0, 0);
		new OptionListener<>(dropDown, other).onChange(0, 0, 0);
		assertSame(other, dropDown.getSelected());
		assertTrue(dropDown.isEnabled());
	}
}
