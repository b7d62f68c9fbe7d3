package app.linkage;

class StateSync implements Listener2 {
    final SettingsController settings;

    StateSync(SettingsController settingsController) {
        this.settings = settingsController;
    }

    @Override
    public void handle(Element event) {
        SettingsController.sprinting = this.settings.keys.isDown();
    }
}
