package app.linkage;

public class MovementModule2 extends Module3 {
	public MovementModule2() {
		super("MovementModule2", -1, Category.MOVEMENT);
	}
}
