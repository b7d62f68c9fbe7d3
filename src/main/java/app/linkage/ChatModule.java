package app.linkage;

public class ChatModule extends Module3 {
	public ChatModule() {
		super("ChatModule", -1, Category.MISC);
	}
}
