package app.linkage;

/**
 * The local player's update: PRE before the game moves the player and sends its place and
 * rotation, POST after; TICK once a tick.
 */
public class TickEvent extends Event {
	public TickEvent(EventType type) {
		super(type);
	}

	/** The yaw the player's update goes on with. */
	public static void setRotationYaw(float yaw) {
		GameClient.getPlayer().setYaw(yaw);
	}

	/** The pitch the player's update goes on with. */
	public static void setRotationPitch(float pitch) {
		GameClient.getPlayer().setPitch(pitch);
	}
}
