package app.linkage;

// A nested block of the script; its slots belong to the outermost scope, the method's context.
class Scope {
	final Scope parent;

	Scope(Scope parent) {
		this.parent = parent;
	}

	static Scope context(Scope scope) {
		while (scope.parent != null) {
			scope = scope.parent;
		}
		return scope;
	}
}
