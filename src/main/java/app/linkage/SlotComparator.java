package app.linkage;

import java.util.Comparator;

/**
 * Orders candidates by their distance from the slot the walk starts at, so the hotbar is walked the short way.
 */
public class SlotComparator implements Comparator<Candidate> {
	private final int anchorSlot;

	public SlotComparator(int anchorSlot) {
		this.anchorSlot = anchorSlot;
	}

	@Override
	public int compare(Candidate a, Candidate b) {
		int byDistance = Integer.compare(Math.abs(a.getSlot() - anchorSlot), Math.abs(b.getSlot() - anchorSlot));
		return byDistance != 0 ? byDistance : Integer.compare(a.getSlot(), b.getSlot());
	}
}
