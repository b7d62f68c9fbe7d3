package app.linkage;

public class PingModule extends Module3 {
	public PingModule() {
		super("PingModule", -1, Category.RENDER);
	}
}
