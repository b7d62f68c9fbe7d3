package app.linkage;

public class KeybindModule extends Module3 {
	public KeybindModule() {
		super("KeybindModule", -1, Category.PLAYER);
	}
}
