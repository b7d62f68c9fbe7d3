package app.linkage;

public class Blink extends Module3 {
	public Blink() {
		super("Blink", -1, Category.MISC);
	}
}
