package app.linkage;

public class SpacerPanel extends LabelPanel {

    public SpacerPanel(int rows, int columns) {
        super("", false);
        setLayout(new GridPlacement(2.0D, 10.0D, rows, columns, new Padding(0, 0, 0, 0)));
        setWidth(columns * 16);
        setHeight(rows * 16);
    }

    @Override
    public void setHovered(boolean hovered) {
        super.setHovered(hovered);
        GameClient.getFontDrawer();
    }
}
