package app.linkage;

class KeyReleaseHandler implements Listener5 {
   final Category listener;
   final ResearchPanel owner;


   KeyReleaseHandler(ResearchPanel owner, Category listener) {
      this.owner = owner;
      this.listener = listener;
   }

   @Override
   public void onAction(int mouseX, int mouseY, int button) {
      if(button != 0) {
         return;
      }
      ResearchPanel.forwardSelectCategory(this.owner, this.listener);
   }
}
