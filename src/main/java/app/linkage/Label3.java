package app.linkage;

// A jump target with the handlers (monitor exits, finally code) that run when code leaves through it.
class Label3 {
	ChainedHandler head;
}
