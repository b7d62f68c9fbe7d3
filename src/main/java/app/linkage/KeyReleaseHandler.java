package app.linkage;

class KeyReleaseHandler implements ChangeListener {
   final Category listener;
   final ResearchPanel owner;


   KeyReleaseHandler(ResearchPanel owner, Category listener) {
      this.owner = owner;
      this.listener = listener;
   }

   @Override
   public void onChange(int mouseX, int mouseY, int button) {
      if(button != 0) {
         return;
      }
      ResearchPanel.selectCategory(this.owner, this.listener);
   }
}
