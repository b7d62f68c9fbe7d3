// Stand-in for the game: its block registry.
package app.linkage;

public class Blocks {

	private static final Blocks registry = new Blocks();

	public static Blocks getRegistry() {
		return registry;
	}

	// the registry's default block: air
	public GameBlock getAir() {
		return GameBlock.AIR;
	}
}
