package app.linkage;

/**
 * An event in the world being rendered.
 */
public abstract class WorldEvent extends BaseEvent {
	private final World world;

	public WorldEvent(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}
}
