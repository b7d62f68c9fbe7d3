package app.linkage;

// A friend: the player's name and the alias shown for it, and whether the entry is switched on.
public class NamePair {
	private final String name;
	private final String alias;
	private boolean enabled = true;

	public NamePair(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	// the name the entry shows: its alias, which is the player's own name when none was typed
	public String getDefaultName() {
		return alias;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
