package app.linkage;

public class WaypointModule extends Module3 {
	public WaypointModule() {
		super("WaypointModule", -1, Category.RENDER);
	}
}
