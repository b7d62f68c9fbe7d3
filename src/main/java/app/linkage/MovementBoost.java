package app.linkage;

public class MovementBoost extends Module3 {
	public MovementBoost() {
		super("MovementBoost", -1, Category.MOVEMENT);
	}
}
