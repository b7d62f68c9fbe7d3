package app.linkage;

public class ScaleModule extends Module3 {
	public ScaleModule() {
		super("ScaleModule", -1, Category.RENDER);
	}
}
