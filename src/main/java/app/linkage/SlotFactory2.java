package app.linkage;

class SlotFactory2 extends SlotFactory {

   final Scope owner;


   SlotFactory2(Scope owner) {
      this.owner = owner;
   }

   protected Node createSlot(int index) {
      return new IndexedNode(index, Scope.context(this.owner));
   }

   protected Node[] createSlotArray(int size) {
      return new IndexedNode[size];
   }
}
