package app.linkage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One choice of a mode setting (ValueSetting), shown as a label in its drop-down.
 */
public class ModeOption {
	// The options each mode setting offers, in the order given, for lookups by name and index.
	private static final Map<ValueSetting, List<ModeOption>> OPTIONS = new WeakHashMap<>();
	private final String name;
	private ValueSetting owner;

	public ModeOption(String name) {
		this.name = name;
	}

	public static ModeOption findByName(ValueSetting owner, String name) {
		for (ModeOption option : OPTIONS.getOrDefault(owner, new ArrayList<>())) {
			if (option.name.equalsIgnoreCase(name)) return option;
		}
		return null;
	}

	public ValueSetting getOwner() {
		return owner;
	}

	public void setOwner(ValueSetting owner) {
		this.owner = owner;
		OPTIONS.computeIfAbsent(owner, k -> new ArrayList<>()).add(this);
	}

	public int getIndex() {
		return OPTIONS.getOrDefault(owner, new ArrayList<>()).indexOf(this);
	}

	public String getDisplayName() {
		return name;
	}

	public LabelPanel createLabel() {
		return new LabelPanel(name, true);
	}

	@Override
	public String toString() {
		return name;
	}
}
