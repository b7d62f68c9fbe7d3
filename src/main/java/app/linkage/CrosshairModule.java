package app.linkage;

public class CrosshairModule extends Module3 {
	public CrosshairModule() {
		super("CrosshairModule", -1, Category.RENDER);
	}
}
