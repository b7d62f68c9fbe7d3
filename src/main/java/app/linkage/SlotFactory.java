package app.linkage;

// Makes a frame's slots: the array and each numbered slot in it.
abstract class SlotFactory {
	protected abstract Node createSlot(int index);

	protected abstract Node[] createSlotArray(int size);

	Node[] createSlots(int size) {
		Node[] slots = createSlotArray(size);
		for (int i = 0; i < size; i++) {
			slots[i] = createSlot(i);
		}
		return slots;
	}
}
