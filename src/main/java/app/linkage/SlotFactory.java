package app.linkage;

// Makes a frame's slots: the array and each numbered slot in it.
abstract class SlotFactory {
	protected abstract Node createSlot(int index);

	protected abstract Node[] createSlotArray(int size);
}
