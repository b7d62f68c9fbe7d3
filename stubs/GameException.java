// Stand-in for the game: the exception it throws when one of its operations fails.
package app.linkage;

public class GameException extends RuntimeException {
}
