// Stand-in for the game: its block types, named, solid or not. The world (World) holds one per position.
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public class GameBlock {

	private static final Map<String, GameBlock> byName = new HashMap<>();

	public static final GameBlock AIR = new Air();
	public static final GameBlock STONE = new GameBlock("stone", true);
	public static final GameBlock DIRT = new GameBlock("dirt", true);
	public static final GameBlock GRASS = new GameBlock("grass", false);
	public static final GameBlock WATER = new GameBlock("water", false);

	public final String name;
	public final boolean solid;

	public GameBlock(String name, boolean solid) {
		this.name = name;
		this.solid = solid;
		byName.put(name, this);
	}

	// the block type of this name, null for none
	public static GameBlock byName(String name) {
		return byName.get(name);
	}

	public static class Air extends GameBlock {
		public Air() {
			super("air", false);
		}
	}
}
