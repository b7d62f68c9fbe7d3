package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FriendsListTest {

	// a name typed with its alias (split at the hidden separator, here its placeholder) is added with a row
	@Test
	void theFriendsListAddsANameWithItsAlias() {
		ScrollPanel2 friends = GuiWindows.of(ScrollPanel2.class);
		int rows = friends.itemList.getView().getChildren().size();
		ScrollPanel2.getTitleLabel(friends).setText("Alice" + Strings.get(967) + "Ally");
		new DynamicLinkBootstrap(friends).onChange(0, 0, 0);
		NamePair pair = App.instance.getWorld().findPair("Alice");
		assertEquals("Ally", pair.getAlias());
		assertEquals(rows + 1, friends.itemList.getView().getChildren().size());
		assertEquals("", ScrollPanel2.getTitleLabel(friends).getText());
	}

	// a row added after the window was built takes its width: the name shows and the check box takes clicks
	@Test
	void anAddedRowTakesItsWidth() {
		ScrollPanel2 friends = GuiWindows.of(ScrollPanel2.class);
		friends.addItem(new NamePair("Bob", "Bob"));
		List<Element> rows = friends.itemList.getView().getChildren();
		Container row = (Container) rows.get(rows.size() - 1);
		assertEquals(97, row.getChildren().get(0).getWidth());
	}
}
