/*
 * A blank panel sized to a grid of 16-pixel cells, so 2 rows and 3 columns make it 48 wide and 32
 * high.
 */
package app.linkage;

import java.awt.Insets;

public class SpacerPanel extends LabelPanel {

    public SpacerPanel(int rows, int columns) {
        super("", false);
        setLayout(new GridLayout(2.0D, 10.0D, rows, columns, new Insets(0, 0, 0, 0)));
        setWidth(columns * 16);
        setHeight(rows * 16);
    }

    @Override
    public void draw(boolean hud) {
        super.draw(hud);
        GameClient.getFontRenderer();
    }
}
