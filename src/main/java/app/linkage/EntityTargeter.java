package app.linkage;

public class EntityTargeter extends Module3 {
	public EntityTargeter() {
		super("EntityTargeter", -1, Category.PLAYER);
	}
}
