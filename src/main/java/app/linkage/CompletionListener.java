package app.linkage;

class CompletionListener implements ChangeListener {
  final CompletionTarget target;

  CompletionListener(CompletionTarget target) {
    this.target = target;
  }

  @Override
  public void onChange(int volume, int slot, int index) {
    if (index == 0) {
      this.target.complete();
    }
  }
}
