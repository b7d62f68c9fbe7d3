/*
 * Shows one Screen's listener in a floating panel placed just right of that screen, and keeps it
 * there on every update. setTarget swaps the listener into the content and toggles the panel.
 * Passing the current target again, or the target no longer showing, clears it and hides the
 * panel. Drawing happens only while a target is set.
 */
package app.linkage;

import java.awt.Insets;

public class FollowPanel extends FloatingWindow {

  private Screen target;

  public FollowPanel() {
    super(Strings.get(1277),false);
    getContent().setLayout(new GridLayout(0, 0, 1, 1, new Insets(0,0,0,0)));
    setCollapsible(false);
    setEnabled(false);
    setVisible(true);
  }

  @Override
  public void draw(boolean hud) {
    // Nothing is drawn and nothing is registered while no target is set. Otherwise the panel is
    // registered with the overlay on every frame and always drawn with hud forced to true.
    if(target == null) return;
    Client2.overlay.register(this);
    super.draw(true);
  }

  public void setTarget(Screen newTarget) {
    getContent().clearChildren();
    // Selecting the target that is already shown clears it, so a second call with the same screen
    // acts as a toggle off.
    if(newTarget == target) newTarget = null;
    target = newTarget;
    if(newTarget == null) { setVisible(false); return; }

    setVisible(true);
    getContent().addChild(newTarget.getListener());
  }

  @Override
  public void update() {
    super.update();
    if(target != null && target.isShowing() == false) setTarget(null);
    if(target == null) return;
    FloatingWindow canvas = target.getWindow();
    // The top is clamped to 5 px above the owning window's bottom edge. For example, a window at y
    // 100 with height 200 gives y2 295, so a target at y 300 puts the panel at 295.
    int y2 = (int)(canvas.getY() + canvas.getHeight()) - 5;
    setX(target.getX() + target.getWidth() + 5);
    setY(Math.min(target.getY(), y2));
  }

  @Override
  public boolean isOutOfBounds(Resolution label) { return false; }
}
