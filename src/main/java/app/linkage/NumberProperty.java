package app.linkage;

/**
 * Reads a received sound packet: the sound's name and where it plays.
 */
public class NumberProperty {
	private final GamePacket.Sound packet;

	public NumberProperty(Object packet) {
		this.packet = (GamePacket.Sound) packet;
	}

	public String getString() {
		return packet.name;
	}

	public double getX() {
		return packet.x;
	}

	public double getY() {
		return packet.y;
	}

	public double getZ() {
		return packet.z;
	}
}
