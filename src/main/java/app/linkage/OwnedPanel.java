/*
 * Floating window kept with a ResearchPanel. It always draws with hud set to true, whatever value
 * it is passed.
 */
package app.linkage;

class OwnedPanel extends FloatingWindow {

  final ResearchPanel owner;

  OwnedPanel(ResearchPanel panel, String code, boolean drag) {
    super(code, drag);
    this.owner = panel;
  }

  @Override public void draw(boolean hud) {
    super.draw(true);
  }
}
