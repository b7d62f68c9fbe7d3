package app.linkage;

public class StrafeBoost extends Module3 {
	public StrafeBoost() {
		super("StrafeBoost", -1, Category.MOVEMENT);
	}
}
