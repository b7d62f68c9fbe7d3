package app.linkage;

/**
 * Reads a received entity-update packet: the entity it is about, looked up in a world.
 */
public class TypedBuffer {
	private final GamePacket.EntityMove packet;

	public TypedBuffer(Object packet) {
		this.packet = (GamePacket.EntityMove) packet;
	}

	public PropertyHandle getAt(World world) {
		return world.getEntityById(packet.entityId);
	}
}
