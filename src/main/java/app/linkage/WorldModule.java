package app.linkage;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorldModule extends Module3 {
	// the friends, by name
	private final Map<String, NamePair> entries = new LinkedHashMap<>();
	// the friends window's settings rows
	public final BooleanSetting highlightEnabled = BooleanSetting.createSimple(this, "Highlight friends", true);
	public final ColorSetting highlightColor = ColorSetting.ofColor(this, "Friend colour", Color.GREEN);
	public final ConfigEntry firstSlot = highlightEnabled;
	public final ConfigEntry secondSlot = highlightColor;
	public final ConfigEntry thirdSlot = BooleanSetting.createSimple(this, "Friends in tracers", true);
	public final ConfigEntry fourthSlot = BooleanSetting.createSimple(this, "Friends in name tags", true);
	public final ConfigEntry fifthSlot = BooleanSetting.createSimple(this, "Aliases", true);

	public WorldModule() {
		super("WorldModule", -1, Category.RENDER);
		addSettings(firstSlot, secondSlot, thirdSlot, fourthSlot, fifthSlot);
	}

	public Map<String, NamePair> getEntries() {
		return entries;
	}

	public NamePair findPair(String name) {
		return entries.get(name);
	}

	public void addPair(NamePair pair) {
		entries.put(pair.getName(), pair);
	}

	public void removePair(NamePair pair) {
		entries.remove(pair.getName());
	}

	// a friend whose entry is switched on
	public boolean isListed(String name) {
		NamePair pair = entries.get(name);
		return pair != null && pair.isEnabled();
	}
}
