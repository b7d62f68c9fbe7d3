package app.linkage;

// A jump target with the handlers (monitor exits, finally code) that run when code leaves through it.
class Label3 {
	ChainedHandler head;

	// Lets each handler, innermost first, emit its exit code; stops at the first that ends the jump.
	boolean emitExits(CodeWriter writer, int value) {
		for (ChainedHandler h = head; h != null; h = h.next) {
			if (h.handleEvent(writer, value)) {
				return true;
			}
		}
		return false;
	}
}
