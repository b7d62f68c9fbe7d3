package app.linkage;

class ActionListener implements Listener2 {
   final Client2 client;
   final CpsSettingsModule module;


   ActionListener(CpsSettingsModule module, Client2 client) {
      this.module = module;
      this.client = client;
   }

   @Override
   public void handle(Element element) {
      this.module.getSettings().update(this.client.getState());
   }
}
