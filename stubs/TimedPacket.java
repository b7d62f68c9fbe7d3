// Stand-in for the game: a packet held back, with the time it was sent at.
package app.linkage;

public class TimedPacket {

	private final Object packet;
	private final long sentAt;

	// sentAt null: now
	public TimedPacket(Object packet, Long sentAt) {
		this.packet = packet;
		this.sentAt = sentAt == null ? System.currentTimeMillis() : sentAt;
	}

	public Object getPacket() {
		return packet;
	}

	public boolean hasElapsed(long millis) {
		return System.currentTimeMillis() - sentAt >= millis;
	}
}
