package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
