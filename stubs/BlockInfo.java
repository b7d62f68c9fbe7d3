// Stand-in for the game: a handle onto the block at a place in the world.
package app.linkage;

public class BlockInfo extends BaseHandle {

	public BlockInfo(Object block) {
		super(block);
	}

	// the block named in the text, a null handle when there is no such block
	public static BlockInfo parse(String name) {
		return new BlockInfo(GameBlock.byName(name.trim().toLowerCase()));
	}

	// the block here
	@Override
	public BlockInfo getBlock() {
		return new BlockInfo(handle);
	}

	public boolean isSolid() {
		return handle != null && ((GameBlock) handle).solid;
	}
}
