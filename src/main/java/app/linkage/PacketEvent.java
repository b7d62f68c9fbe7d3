package app.linkage;

/**
 * A packet the client sends, before it leaves; cancelling it drops the packet.
 */
public class PacketEvent extends Event {
	private final Object packet;

	public PacketEvent(Object packet) {
		this.packet = packet;
	}

	public Packet getPacket() {
		return new Packet(packet);
	}
}
