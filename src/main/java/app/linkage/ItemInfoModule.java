package app.linkage;

public class ItemInfoModule extends Module3 {
	public ItemInfoModule() {
		super("ItemInfoModule", -1, Category.RENDER);
	}
}
