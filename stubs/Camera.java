// Stand-in for the game: the view the world is drawn from: the player's place between the last two ticks
// (its eyes stand getEyeHeight() above it).
package app.linkage;

public class Camera {

	private PropertyHandle viewer() {
		return GameClient.getPlayer();
	}

	private double between(double previous, double now) {
		return previous + (now - previous) * GameClient.getPartialTicks();
	}

	// no world is loaded
	public boolean isLoading() {
		return GameClient.getWorld().isNull();
	}

	public double getX() {
		return between(viewer().getPrevX(), viewer().getX());
	}

	public double getY() {
		return between(viewer().getPrevY(), viewer().getY());
	}

	public double getZ() {
		return between(viewer().getPrevZ(), viewer().getZ());
	}

	public float getYaw() {
		return (float) between(viewer().getPrevYaw(), viewer().getYaw());
	}

	public float getPitch() {
		return viewer().getPitch();
	}
}
