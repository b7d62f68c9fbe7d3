package app.linkage;

public class App {

	public static App instance;

	public App() {
		instance = this;
	}

	/** The game's font renderer, which the GUI draws its text with. */
	public FontRenderer getFontRenderer() {
		return GameClient.getFontRenderer();
	}
}
