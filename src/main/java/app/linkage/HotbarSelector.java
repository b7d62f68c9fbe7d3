package app.linkage;

public class HotbarSelector extends Module3 {
	public HotbarSelector() {
		super("HotbarSelector", -1, Category.PLAYER);
	}
}
