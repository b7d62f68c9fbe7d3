package app.linkage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module that keeps the two lists of names the config screen's list editor adds to: the
 * primary entries, and the secondary entries with their number (-1 when added by hand).
 */
public class Registry extends Module3 {
	private final List<String> primaryEntries = new ArrayList<>();
	private final ConcurrentHashMap<String, Integer> secondaryEntries = new ConcurrentHashMap<>();

	public Registry() {
		super("Registry", -1, Category.MISC);
	}

	public List<String> getPrimaryEntries() {
		return primaryEntries;
	}

	public ConcurrentHashMap<String, Integer> getSecondaryEntries() {
		return secondaryEntries;
	}
}
