// Stand-in for the game: a second table of its classes, by what the client checks or binds them for.
package app.linkage;

public final class Items {

	private Items() {
	}

	// entities
	public static final Class<?> LIVING = GameEntity.Living.class;
	public static final Class<?> PLAYER = GameEntity.Player.class;
	public static final Class<?> playerClass = GameEntity.Player.class;
	public static final Class<?> ANIMAL = GameEntity.Animal.class;
	public static final Class<?> valuePropertyType = GameEntity.Living.class;
	// item kinds that the inventory sorter ranks
	public static final Class<?> ITEM = GameItem.Sword.class;
	public static final Class<?> ITEM_VARIANT = GameItem.Axe.class;
	public static final Class<?> USEABLE = GameItem.Bow.class;
	public static final Class<?> USEABLE_VARIANT = GameItem.FishingRod.class;
	public static final Class<?> FOOD = GameItem.Food.class;
	public static final Class<?> PICKAXE = GameItem.Pickaxe.class;
	public static final Class<?> LOOT = GameItem.Loot.class;
	// screens and packets
	public static final Class<?> INVENTORY_SCREEN = GameScreen.InventoryWindow.class;
	public static final Class<?> TARGET_ITEM = GamePacket.Movement.class;
	// the classes that the client's hooks and the reflection layer bind members of, and their members' types
	public static final Class<?> KEY_PRESS_TARGET = GameClient.class;
	public static final Class<?> MOUSE_BUTTON_TARGET = GameClient.class;
	public static final Class<?> ownerType = GameClient.class;
	public static final Class<?> bindingTarget = GameClient.class;
	public static final Class<?> filteredListOwner = GameClient.class;
	public static final Class<?> linkerItem = GameClient.class;
	public static final Class<?> as = GameClient.class;
	public static final Class<?> DEFAULT = GameClient.class;
	public static final Class<?> ACCESSOR_KEY = GameClient.class;
	public static final Class<?> BINDING_KEY = GameClient.class;
	public static final Class<?> CALL_SITE_BOOTSTRAP2 = GameClient.class;
	public static final Class<?> FIELD_METHOD_LINKER = GameClient.class;
	public static final Class<?> INVOKER_ENTRY = GameClient.class;
	public static final Class<?> ORDERING = GameEntity.class;
	public static final Class<?> resultType = GameEntity.class;
	public static final Class<?> filterSubjectType = GameEntity.class;
	public static final Class<?> filterScopeType = World.Level.class;
	public static final Class<?> filterPredicateType = GameEntity.class;
}
