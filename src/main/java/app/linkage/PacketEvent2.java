package app.linkage;

/**
 * A packet that arrived from the server, before the game handles it.
 */
public class PacketEvent2 extends Event {
	private final Object packet;

	public PacketEvent2(Object packet) {
		this.packet = packet;
	}

	public Packet getPacket() {
		return new Packet(packet);
	}

	/** The game's own packet object. */
	public Object getPacketInstance() {
		return packet;
	}
}
