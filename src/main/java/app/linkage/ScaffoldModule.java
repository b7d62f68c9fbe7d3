package app.linkage;

public class ScaffoldModule extends Module3 {
	public ScaffoldModule() {
		super("ScaffoldModule", -1, Category.MOVEMENT);
	}
}
