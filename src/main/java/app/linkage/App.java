package app.linkage;

public class App {

	public static App instance;

	public App() {
		instance = this;
	}
}
