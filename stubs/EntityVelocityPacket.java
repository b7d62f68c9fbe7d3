// Stand-in for the game: a handle onto a packet that sets an entity's motion.
package app.linkage;

public class EntityVelocityPacket extends Packet {

	public EntityVelocityPacket(Object packet) {
		super(packet);
	}

	private GamePacket.Velocity packet() {
		return (GamePacket.Velocity) handle;
	}

	public int getEntityId() {
		return packet().entityId;
	}

	public int getMotionX() {
		return packet().motionX;
	}

	public int getMotionY() {
		return packet().motionY;
	}

	public int getMotionZ() {
		return packet().motionZ;
	}
}
