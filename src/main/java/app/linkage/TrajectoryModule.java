package app.linkage;

public class TrajectoryModule extends Module3 {
	public TrajectoryModule() {
		super("TrajectoryModule", -1, Category.RENDER);
	}
}
