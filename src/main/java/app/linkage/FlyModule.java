package app.linkage;

public class FlyModule extends Module3 {
	public FlyModule() {
		super("FlyModule", -1, Category.MOVEMENT);
	}
}
