package app.linkage;

public class ClockModule extends Module3 {
	public ClockModule() {
		super("ClockModule", -1, Category.RENDER);
	}
}
