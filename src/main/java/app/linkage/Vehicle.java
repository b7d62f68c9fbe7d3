package app.linkage;

public class Vehicle extends Module3 {
	public Vehicle() {
		super("Vehicle", -1, Category.MOVEMENT);
	}
}
