package app.linkage;

public class HitboxModule extends Module3 {
	public HitboxModule() {
		super("HitboxModule", -1, Category.RENDER);
	}
}
