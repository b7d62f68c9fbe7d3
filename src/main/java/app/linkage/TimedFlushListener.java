/*
 * Reloads the app configuration from change events at most once per minute. The panel's stored
 * tick is the earliest time a reload may run.
 */
package app.linkage;

class TimedFlushListener implements ChangeListener {
  final ThemePanel timer;

  TimedFlushListener(ThemePanel timer) {
    this.timer = timer;
  }

  @Override
  public void onChange(int mouseX, int mouseY, int button) {
    if (System.currentTimeMillis() < ThemePanel.getLastTick(this.timer)) {
      return;
    }

    App.instance.loadConfig();
    // The next reload is allowed 60000 ms after this one. Earlier events return without doing
    // anything.
    ThemePanel.setLastTick(this.timer, System.currentTimeMillis() + 60000L);
  }
}
