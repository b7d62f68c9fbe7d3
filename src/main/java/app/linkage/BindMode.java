package app.linkage;

// How the bindings look a member up by default: in the target class and its superclasses too.
public final class BindMode {

	private BindMode() {
	}

	public static final boolean DEFAULT = true;
}
