package app.linkage;

import java.util.Comparator;

// Orders the traced entities nearest to the player first.
public class DistanceComparator implements Comparator<ValueProperty> {
	private final PropertyHandle player;

	public DistanceComparator(EntityTracers tracers, PropertyHandle player) {
		this.player = player;
	}

	@Override
	public int compare(ValueProperty a, ValueProperty b) {
		return Double.compare(a.distanceTo(this.player), b.distanceTo(this.player));
	}
}
