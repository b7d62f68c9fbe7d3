package app.linkage;

/**
 * A client handler of the game's events, joined to the dispatcher that hands them on.
 */
public abstract class BaseHandler {
	private final DelegatingAction delegate;

	public BaseHandler(DelegatingAction delegate) {
		this.delegate = delegate;
		delegate.add(this);
	}

	public DelegatingAction getDelegate() {
		return delegate;
	}

	public abstract void onEvent(Object event);
}
