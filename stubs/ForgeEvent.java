// Stand-in for the game's own event that a hook of the game hands on with a client event (the game and its
// loader can't be had): a living entity's update or drawing step that the client may cancel, or mark
// as not allowed, not visible or not enabled.
package app.linkage;

public class ForgeEvent {
	private boolean cancelled;
	private boolean allowed = true;
	private boolean visible = true;
	private boolean enabled = true;

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
