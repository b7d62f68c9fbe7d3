package app.linkage;

public class NotifierModule extends Module3 {
	public NotifierModule() {
		super("NotifierModule", -1, Category.MISC);
	}
}
