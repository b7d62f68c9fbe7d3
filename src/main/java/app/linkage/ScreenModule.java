package app.linkage;

public class ScreenModule extends Module3 {
	public ScreenModule() {
		super("ScreenModule", -1, Category.MISC);
	}
}
