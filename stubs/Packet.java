// Stand-in for the game: a handle onto a network packet.
package app.linkage;

public class Packet extends BaseHandle {

	public Packet(Object packet) {
		super(packet);
	}
}
