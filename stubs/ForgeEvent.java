// Stand-in for the game's own event that a hook of the game hands on with a client event (the game and its
// loader can't be had): a living entity's update or drawing step that the client may cancel, and whose
// allowed/visible/enabled flags the game reads after the client has had it.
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

	public boolean isAllowed() {
		return this.allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
