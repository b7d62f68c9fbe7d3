package app.linkage;

public class ThreadStarterModule extends Module3 {
	public ThreadStarterModule() {
		super("ThreadStarterModule", -1, Category.MISC);
	}
}
