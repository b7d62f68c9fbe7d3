package app.linkage;

public class FlyModule2 extends Module3 {
	public FlyModule2() {
		super("FlyModule2", -1, Category.MOVEMENT);
	}
}
