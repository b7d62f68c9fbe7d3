package app.linkage;

import java.util.Comparator;

// Orders the player list by name, ignoring case.
public class NameComparator implements Comparator<Player> {
	final PlayerListHud owner;

	NameComparator(PlayerListHud owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Player a, Player b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
