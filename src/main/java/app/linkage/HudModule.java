package app.linkage;

public class HudModule extends Module3 {
	public HudModule() {
		super("HudModule", -1, Category.RENDER);
	}
}
