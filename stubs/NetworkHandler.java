// Stand-in for the game's connection to the server: there is no server. A sent packet is queued here; a
// packet from the server is applied to the world. The client's hands on the connection may cancel either.
package app.linkage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

public class NetworkHandler {

	// the client's hands on the packets going out and coming in (null: none): true cancels the packet
	public static Predicate<Object> sending, receiving;

	public final Queue<Object> sent = new ConcurrentLinkedQueue<>();

	public void sendPacket(Packet packet) {
		if (sending == null || !sending.test(packet.getHandle())) {
			sent.add(packet.getHandle());
		}
	}

	// a packet from the server: the player is put at a place, an entity's motion (1/8000) or height (1/32) is set
	public void receive(Object packet) {
		if (receiving != null && receiving.test(packet)) {
			return;
		}
		if (packet instanceof GamePacket.PlayerPosition) {
			GamePacket.PlayerPosition position = (GamePacket.PlayerPosition) packet;
			GameClient.getPlayer().setPosition(position.x, position.y, position.z);
		} else if (packet instanceof GamePacket.Velocity) {
			GamePacket.Velocity velocity = (GamePacket.Velocity) packet;
			GameEntity entity = entity(velocity.entityId);
			if (entity != null) {
				entity.motionX = velocity.motionX / 8000.0;
				entity.motionY = velocity.motionY / 8000.0;
				entity.motionZ = velocity.motionZ / 8000.0;
			}
		} else if (packet instanceof GamePacket.EntityMove) {
			GameEntity entity = entity(((GamePacket.EntityMove) packet).entityId);
			if (entity != null) {
				entity.y = ((GamePacket.EntityMove) packet).y / 32.0;
			}
		}
	}

	private static GameEntity entity(int id) {
		return (GameEntity) GameClient.getWorld().getEntityById(id).getHandle();
	}
}
