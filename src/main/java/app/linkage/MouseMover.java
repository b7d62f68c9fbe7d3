package app.linkage;

/**
 * Turns the player's view to a yaw and pitch, as moving the mouse there would.
 */
public final class MouseMover {

	private MouseMover() {
	}

	public static void moveTo(float yaw, float pitch) {
		EntityPhysicsHandle player = GameClient.getPlayer();
		player.setYaw(yaw);
		player.setPitch(Math.max(-90f, Math.min(90f, pitch)));
	}
}
