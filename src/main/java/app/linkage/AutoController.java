package app.linkage;

public class AutoController extends Module3 {
	public AutoController() {
		super("AutoController", -1, Category.MISC);
	}
}
