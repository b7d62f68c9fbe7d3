package app.linkage;

public class WorldModule extends Module3 {
	public WorldModule() {
		super("WorldModule", -1, Category.RENDER);
	}
}
