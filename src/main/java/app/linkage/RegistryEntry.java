package app.linkage;

// A method of a hooked class, bound by its name: its class, name and descriptor.
public class RegistryEntry {

	final Class owner;
	final String name;
	final String descriptor;

	RegistryEntry(Class owner, String name, String descriptor) {
		this.owner = owner;
		this.name = name;
		this.descriptor = descriptor;
	}
}
