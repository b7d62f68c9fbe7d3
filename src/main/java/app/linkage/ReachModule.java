package app.linkage;

public class ReachModule extends Module3 {
	public ReachModule() {
		super("ReachModule", -1, Category.PLAYER);
	}
}
