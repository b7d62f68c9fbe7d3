package app.linkage;

/**
 * The player's movement state as it stands now (position and whether on the ground): what one movement
 * update tells the server.
 */
public class CurrentRef {
	private final double x;
	private final double y;
	private final double z;
	private final boolean onGround;

	private CurrentRef(double x, double y, double z, boolean onGround) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.onGround = onGround;
	}

	public static CurrentRef current() {
		EntityPhysicsHandle player = GameClient.getPlayer();
		return new CurrentRef(player.getX(), player.getY(), player.getZ(), player.isOnGround());
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public boolean isOnGround() {
		return onGround;
	}
}
