// Stand-in for the game: a handle onto the loaded world (a null handle when none is loaded): its entities and
// its blocks. Below height 63 the ground is stone, at 63 dirt; above, air unless a block was set. The ground
// ends at z -8: behind that there is nothing, at any height.
package app.linkage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class World extends BaseHandle {

	public World(Object level) {
		super(level);
	}

	private Level level() {
		return (Level) handle;
	}

	// the world itself: the same for every handle onto it
	public Object getIdentity() {
		return handle;
	}

	public List<Object> getLoadedEntities() {
		return handle == null ? new ArrayList<>() : level().entities;
	}

	public boolean isEmpty() {
		return getLoadedEntities().isEmpty();
	}

	public PropertyHandle getEntityById(int id) {
		for (Object entity : getLoadedEntities()) {
			if (((GameEntity) entity).id == id) {
				return new PropertyHandle(entity);
			}
		}
		return new PropertyHandle(null);
	}

	public BlockInfo getBlockAt(double x, double y, double z) {
		return new BlockInfo(level().getBlock((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
	}

	public static class Level {
		public final List<Object> entities = new ArrayList<>();
		private final Map<Long, GameBlock> blocks = new HashMap<>();

		private static long key(int x, int y, int z) {
			return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
		}

		public GameBlock getBlock(int x, int y, int z) {
			GameBlock block = blocks.get(key(x, y, z));
			if (block != null) {
				return block;
			}
			return y < 0 || z < -8 ? GameBlock.AIR : y < 63 ? GameBlock.STONE : y == 63 ? GameBlock.DIRT : GameBlock.AIR;
		}

		public void setBlock(int x, int y, int z, GameBlock block) {
			blocks.put(key(x, y, z), block);
		}
	}
}
