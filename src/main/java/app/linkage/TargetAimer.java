package app.linkage;

public class TargetAimer extends Module3 {
	public TargetAimer() {
		super("TargetAimer", -1, Category.PLAYER);
	}
}
