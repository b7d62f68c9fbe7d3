package app.linkage;

// Distances between the player and entities or places, and the visibility test that the tracers use.
public class DistanceUtil {

	public static double getDistance(PropertyHandle entity, PropertyHandle player) {
		return entity.distanceTo(player);
	}

	public static double distance(PropertyHandle player, double x, double y, double z) {
		return player.distanceTo(x, y, z);
	}

	public static boolean isInvisible(PropertyHandle entity) {
		return entity.isInvisible();
	}
}
