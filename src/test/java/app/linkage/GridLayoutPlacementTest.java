package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Insets;

import org.junit.jupiter.api.Test;

// The grid layout that places every panel's children: cells row by row, each column as wide as its widest
// child and each row as high as its highest, the gaps between them and the margins around.
class GridLayoutPlacementTest {

	private static TextLabel2 child(Container container, double width, double height) {
		TextLabel2 label = new TextLabel2("", Font2.DEFAULT, 1.0);
		label.setWidth(width);
		label.setHeight(height);
		container.addChild(label);
		return label;
	}

	@Test
	void placesChildrenInCellsAndSizesTheContainerToThem() {
		Container panel = new Container(false);
		panel.setX(100);
		panel.setY(50);
		// gaps: 2 across, 3 down; margins: top 1, left 4, bottom 5, right 6
		GridLayout grid = new GridLayout(2.0, 3.0, 2, 2, new Insets(1, 4, 5, 6));
		panel.setLayout(grid);
		TextLabel2 a = child(panel, 20, 10);
		TextLabel2 b = child(panel, 30, 8);
		TextLabel2 c = child(panel, 25, 12);
		TextLabel2 d = child(panel, 10, 4);
		grid.layout();

		// columns 25 and 30 wide, rows 10 and 12 high
		assertEquals(104, a.getX());
		assertEquals(51, a.getY());
		assertEquals(104 + 25 + 2, b.getX());
		assertEquals(51, b.getY());
		assertEquals(104, c.getX());
		assertEquals(51 + 10 + 3, c.getY());
		assertEquals(131, d.getX());
		assertEquals(64, d.getY());
		// the container keeps its place and takes the grid's size
		assertEquals(100, panel.getX());
		assertEquals(50, panel.getY());
		assertEquals(4 + 25 + 2 + 30 + 6, panel.getWidth());
		assertEquals(1 + 10 + 3 + 12 + 5, panel.getHeight());
	}

	@Test
	void autoSizedRowsGrowWithTheChildren() {
		Container panel = new Container(false);
		panel.setX(0);
		panel.setY(0);
		GridLayout grid = new GridLayout(0.0, 1.0, GridLayout.AUTO_SIZE, 2, new Insets(0, 0, 0, 0));
		panel.setLayout(grid);
		TextLabel2 last = null;
		for (int i = 0; i < 5; i++) {
			last = child(panel, 10, 6);
		}
		grid.layout();

		assertEquals(3, grid.getRows());
		assertEquals(0, last.getX());
		assertEquals(14, last.getY());
		assertEquals(20, panel.getHeight());
	}

	// a hidden child (a folded row, a closed list) takes no cell: the next one closes up and the container shrinks
	@Test
	void hiddenChildrenTakeNoSpace() {
		Container panel = new Container(false);
		panel.setY(0);
		GridLayout grid = new GridLayout(0.0, 0.0, GridLayout.AUTO_SIZE, 1, new Insets(0, 0, 0, 0));
		panel.setLayout(grid);
		child(panel, 10, 6).setVisible(false);
		TextLabel2 shown = child(panel, 10, 4);
		grid.layout();

		assertEquals(0, shown.getY());
		assertEquals(4, panel.getHeight());
	}

	@Test
	void moreChildrenThanCellsIsRefused() {
		Container panel = new Container(false);
		GridLayout grid = new GridLayout(0.0, 0.0, 1, 2, new Insets(0, 0, 0, 0));
		panel.setLayout(grid);
		for (int i = 0; i < 3; i++) {
			child(panel, 10, 10);
		}

		assertThrows(LayoutException.class, grid::layout);
	}
}
