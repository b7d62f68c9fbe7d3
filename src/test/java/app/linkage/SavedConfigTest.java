package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedConfigTest {
	@TempDir
	Path dir;
	private File saved;

	@BeforeEach
	void useOwnConfigFile() {
		saved = App.configFile;
		App.configFile = dir.resolve("config.json").toFile();
	}

	@AfterEach
	void restoreConfigFile() {
		App.configFile = saved;
	}

	private static <T extends ConfigEntry> List<T> settings(Class<? extends Module3> module, Class<T> kind) {
		List<T> found = new ArrayList<>();
		for (ConfigEntry setting : App.instance.getRegistry().getModule(module).getSettings()) {
			if (kind.isInstance(setting)) {
				found.add(kind.cast(setting));
			}
		}
		return found;
	}

	// saves the config as unloading does, then starts the client again, which loads it
	private static void saveAndRestart() {
		App.instance.saveConfig();
		new App();
	}

	@Test
	void switchesComeBackEachUnderItsOwnName() {
		new App();
		List<BooleanSetting> fog = settings(FogModule.class, BooleanSetting.class);
		fog.get(0).setValue(false);
		fog.get(3).setValue(true);
		saveAndRestart();
		fog = settings(FogModule.class, BooleanSetting.class);
		assertFalse(fog.get(0).getValue());
		assertTrue(fog.get(1).getValue());
		assertTrue(fog.get(3).getValue());
	}

	@Test
	void sliderValueComesBack() {
		new App();
		settings(SliderModule2.class, DoubleSetting.class).get(0).setValue(0.8);
		saveAndRestart();
		assertEquals(0.8, settings(SliderModule2.class, DoubleSetting.class).get(0).getValue(), 1e-9);
	}

	@Test
	void pickedModeComesBack() {
		new App();
		ValueSetting mode = settings(ViewDistanceLimiter.class, ValueSetting.class).get(0);
		String other = Strings.get(1759);
		mode.setLabel(other);
		assertEquals(other, mode.getValue().toString());
		saveAndRestart();
		assertEquals(other, settings(ViewDistanceLimiter.class, ValueSetting.class).get(0).getValue().toString());
	}

	@Test
	void colourHueComesBack() {
		new App();
		settings(EntityTracers.class, ColorSetting.class).get(0).setValue(40.0);
		saveAndRestart();
		assertEquals(40.0, settings(EntityTracers.class, ColorSetting.class).get(0).getValue(), 1e-9);
	}

	@Test
	void itemListComesBackThroughItsModule() {
		new App();
		InventorySorter sorter = new InventorySorter();
		ItemListSetting slots = (ItemListSetting) sorter.getSettings().get(1);
		List<Item> items = new ArrayList<>();
		for (int id : new int[] {5, 0, 0, 7, 0, 0, 0, 0, 3}) {
			items.add(new Item(id));
		}
		slots.setValue(items);
		InventorySorter again = new InventorySorter();
		again.loadSettings(sorter.toJson());
		List<Integer> ids = new ArrayList<>();
		for (Item item : ((ItemListSetting) again.getSettings().get(1)).getValue()) {
			ids.add(item.getId());
		}
		assertEquals(Arrays.asList(5, 0, 0, 7, 0, 0, 0, 0, 3), ids);
	}

	@Test
	void brokenConfigFileLeavesTheDefaults() throws Exception {
		Files.write(App.configFile.toPath(), "{\"modules\": [ {".getBytes());
		new App();
		List<BooleanSetting> fog = settings(FogModule.class, BooleanSetting.class);
		assertTrue(fog.get(0).getValue());
		assertFalse(fog.get(3).getValue());
		assertEquals(0.35, settings(SliderModule2.class, DoubleSetting.class).get(0).getValue(), 1e-9);
	}
}
