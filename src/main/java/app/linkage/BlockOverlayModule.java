package app.linkage;

public class BlockOverlayModule extends Module3 {
	public BlockOverlayModule() {
		super("BlockOverlayModule", -1, Category.RENDER);
	}
}
