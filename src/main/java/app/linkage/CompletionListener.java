/*
 * Acts on change events only when the button code is 0. It then calls complete() on its target,
 * and all other buttons are ignored.
 */
package app.linkage;

class CompletionListener implements ChangeListener {
  final CompletionTarget target;

  CompletionListener(CompletionTarget target) {
    this.target = target;
  }

  @Override
  public void onChange(int mouseX, int mouseY, int button) {
    if (button == 0) {
      this.target.complete();
    }
  }
}
