/*
 * Floating window titled from string 852, sized 150 by 20, with a zero-inset grid layout for its
 * content.
 */
package app.linkage;

import java.awt.Insets;

public class SizedPanel extends FloatingWindow {

  public SizedPanel() {
    super(Strings.get(852),false);
    getContent().setLayout(new GridLayout(0, 0, 5000, 1, new Insets(0,0,0,0)));
    setWidth(150);
    setHeight(20);
  }
}
