// Stand-in for the game: the version of the game that runs, as the client selects its parts by it.
// The stand-in game reports 1.14.4.
package app.linkage;

public final class GameVersion {

	private static final String VERSION = "1.14.4";

	private GameVersion() {
	}

	// the middle number of the version
	public static int getMajorVersion() {
		return Integer.parseInt(VERSION.split("\\.")[1]);
	}
}
