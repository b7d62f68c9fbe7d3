package app.linkage;

public class InteractionModule extends Module3 {
	public InteractionModule() {
		super("InteractionModule", -1, Category.PLAYER);
	}
}
