package app.linkage;

class StateSync implements Listener {
    final SettingsController settings;

    StateSync(SettingsController settingsController) {
        this.settings = settingsController;
    }

    @Override
    public void update(Element event) {
        SettingsController.sprinting = this.settings.keys.isDown();
    }
}
