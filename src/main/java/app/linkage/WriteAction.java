/*
 * On a left-button change event, keeps the owning floating window within the current game
 * resolution, horizontally and vertically.
 */
package app.linkage;

class WriteAction implements ChangeListener {
   final FloatingWindow owner;

   WriteAction(FloatingWindow window) {
      this.owner = window;
   }

   @Override
   public void onChange(int mouseX, int mouseY, int button) {
      if(button == 0) {
         Resolution label = GameClient.getResolution();
         this.owner.clampToRight(label);
         this.owner.clampVertical(label);
      }

   }
}
