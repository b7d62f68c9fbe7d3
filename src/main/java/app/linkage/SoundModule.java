package app.linkage;

public class SoundModule extends Module3 {
	public SoundModule() {
		super("SoundModule", -1, Category.MISC);
	}
}
