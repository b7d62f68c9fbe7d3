package app.linkage;

/**
 * The base of the events whose own {@code fire()} hands them to the modules; here firing gives
 * only the outcome.
 */
public abstract class BaseEvent extends Event {
	@Override
	public boolean fire() {
		return dispatch();
	}
}
