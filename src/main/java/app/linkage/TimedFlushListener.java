package app.linkage;

class TimedFlushListener implements ChangeListener {
  final FlushTimer timer;

  TimedFlushListener(FlushTimer timer) {
    this.timer = timer;
  }

  @Override
  public void onChange(int channel, int volume, int speed) {
    if (System.currentTimeMillis() < FlushTimer.getLastTick(this.timer)) {
      return;
    }

    App.instance.refresh();
    FlushTimer.setLastTick(this.timer, System.currentTimeMillis() + 60000L);
  }
}
