package app.linkage;

/**
 * One window click waiting its turn: executed on the game's thread by the module that queued it.
 */
public class PendingClick {
	private final int windowId;
	private final int slot;
	private final int button;
	private final int mode;

	public PendingClick(int windowId, int slot, int button, int mode) {
		this.windowId = windowId;
		this.slot = slot;
		this.button = button;
		this.mode = mode;
	}

	public void execute() {
		GameClient.getInteractionManager().windowClick(windowId, slot, button, mode, GameClient.getPlayer());
	}
}
