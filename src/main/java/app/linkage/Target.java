package app.linkage;

// The class a type variable was resolved to.
class Target {
	final String className;

	Target(String className) {
		this.className = className;
	}
}
