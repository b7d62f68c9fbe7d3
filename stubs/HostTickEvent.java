// Stand-in for the game: its tick event, which the game posts to the hooks at the start and at the end of
// each tick of a game client.
package app.linkage;

public class HostTickEvent {
	private final Object client;
	private final boolean start;

	public HostTickEvent(Object client, boolean start) {
		this.client = client;
		this.start = start;
	}

	public Object getClient() {
		return client;
	}

	public boolean isStart() {
		return start;
	}
}
