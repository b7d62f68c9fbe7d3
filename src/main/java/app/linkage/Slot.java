package app.linkage;

// A local or stack slot of a frame and the value in it.
class Slot {
	final int index;
	final Value value;

	Slot(int index, Value value) {
		this.index = index;
		this.value = value;
	}
}
