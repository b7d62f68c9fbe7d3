package app.linkage;

public class RenderModule extends Module3 {
	public RenderModule() {
		super("RenderModule", -1, Category.RENDER);
	}
}
