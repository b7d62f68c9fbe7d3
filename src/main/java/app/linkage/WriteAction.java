package app.linkage;

class WriteAction implements Listener5 {
   final FloatingWindow owner;

   WriteAction(FloatingWindow window) {
      this.owner = window;
   }

   @Override
   public void runAction(int action, int value, int state) {
      if(state == 0) {
         Label2 label = GameClient.getActiveLabel();
         this.owner.clampToRight(label);
         this.owner.clampVertical(label);
      }

   }
}
