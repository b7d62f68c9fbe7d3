package app.linkage;

// Marks the constructor of KeyBindingCapture that its KeyAction calls; never made, passed as null.
final class AccessMarker {

	private AccessMarker() {
	}
}
