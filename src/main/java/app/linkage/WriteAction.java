package app.linkage;

class WriteAction implements ChangeListener {
   final FloatingWindow owner;

   WriteAction(FloatingWindow window) {
      this.owner = window;
   }

   @Override
   public void onChange(int action, int value, int state) {
      if(state == 0) {
         Resolution label = GameClient.getResolution();
         this.owner.clampToRight(label);
         this.owner.clampVertical(label);
      }

   }
}
