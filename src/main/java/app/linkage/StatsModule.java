package app.linkage;

public class StatsModule extends Module3 {
	public StatsModule() {
		super("StatsModule", -1, Category.RENDER);
	}
}
