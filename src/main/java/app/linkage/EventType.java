package app.linkage;

/**
 * The stage or kind of an event: before or after the game's own handling (PRE/POST), a tick,
 * or the state of a button.
 */
public enum EventType {
	PRE, POST, TICK, PRESSED, RELEASED;
}
