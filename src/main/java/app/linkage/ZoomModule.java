package app.linkage;

public class ZoomModule extends Module3 {
	public ZoomModule() {
		super("ZoomModule", -1, Category.RENDER);
	}
}
