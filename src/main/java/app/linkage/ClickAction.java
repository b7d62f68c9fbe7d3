package app.linkage;

import java.util.Queue;

/**
 * A move between two slots of an open window, spelled out as the window clicks that do it: a shift-click sends
 * the source stack over, a swap or a move picks it up and drops it on the target (what was there stays on the
 * cursor), a click is one left click on the source (it puts that back). A chained action follows it.
 */
public class ClickAction {
	private static final int PICKUP = 0;
	private static final int QUICK_MOVE = 1;

	private final ClickType type;
	private final int source;
	private final int target;
	private final ClickAction next;

	public ClickAction(ClickType type, int source, int target, ClickAction next) {
		this.type = type;
		this.source = source;
		this.target = target;
		this.next = next;
	}

	public void enqueue(int windowId, Queue<PendingClick> clicks) {
		switch (type) {
			case SHIFTCLICK:
				clicks.add(new PendingClick(windowId, source, 0, QUICK_MOVE));
				break;
			case SWAP:
			case MOVE:
				clicks.add(new PendingClick(windowId, source, 0, PICKUP));
				clicks.add(new PendingClick(windowId, target, 0, PICKUP));
				break;
			default:
				clicks.add(new PendingClick(windowId, source, 0, PICKUP));
				break;
		}
		if (next != null) {
			next.enqueue(windowId, clicks);
		}
	}
}
