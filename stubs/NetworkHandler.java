// Stand-in for the game's connection to the server: there is no server; a sent packet is queued here.
package app.linkage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkHandler {

	public final Queue<Object> sent = new ConcurrentLinkedQueue<>();

	public void sendPacket(Packet packet) {
		sent.add(packet.getHandle());
	}
}
