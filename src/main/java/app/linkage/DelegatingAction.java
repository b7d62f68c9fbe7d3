package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each of the game's events that reaches the client on to the client's handlers
 * ({@link BaseHandler}) that were built with it.
 */
public class DelegatingAction {
	private final List<BaseHandler> handlers = new CopyOnWriteArrayList<>();

	void add(BaseHandler handler) {
		handlers.add(handler);
	}

	public void dispatch(Object event) {
		for (BaseHandler handler : handlers) {
			handler.onEvent(event);
		}
	}
}
