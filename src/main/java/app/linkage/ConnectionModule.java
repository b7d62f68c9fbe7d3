package app.linkage;

public class ConnectionModule extends Module3 {
	public ConnectionModule() {
		super("ConnectionModule", -1, Category.MISC);
	}
}
