package app.linkage;

import java.util.Comparator;

// Orders the player list by distance, the nearest first.
public class TechComparator implements Comparator<Player> {
	@Override
	public int compare(Player a, Player b) {
		return Double.compare(a.getDistance(), b.getDistance());
	}
}
