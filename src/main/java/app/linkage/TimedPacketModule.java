package app.linkage;

public class TimedPacketModule extends Module3 {
	public TimedPacketModule() {
		super("TimedPacketModule", -1, Category.MISC);
	}
}
