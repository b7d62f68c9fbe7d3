package app.linkage;

public class GameManager extends Module3 {
	public GameManager() {
		super("GameManager", -1, Category.MISC);
	}
}
