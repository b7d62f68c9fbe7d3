// Stand-in for the game: a table of its classes, by what the client checks or binds them for.
package app.linkage;

public final class TypeConstants {

	private TypeConstants() {
	}

	// entities
	public static final Class<?> PLAYER = GameEntity.Remote.class;
	public static final Class<?> MOB = GameEntity.Mob.class;
	public static final Class<?> MONSTER = GameEntity.Monster.class;
	public static final Class<?> ITEM = GameEntity.Dropped.class;
	public static final Class<?> CHEST = GameEntity.Chest.class;
	public static final Class<?> VEHICLE = GameEntity.Vehicle.class;
	public static final Class<?> NEW_ENTITY = GameEntity.class;
	public static final Class<?> LOCAL_PLAYER = GameEntity.Local.class;
	public static final Class<?> TARGETABLE = GameEntity.Player.class;
	public static final Class<?> EXCLUDED = GameEntity.Local.class;
	// items
	public static final Class<?> FISHING_ROD = GameItem.FishingRod.class;
	public static final Class<?> BLOCK_TYPE = GameItem.Block.class;
	public static final Class<?> BLOCK_ITEM = GameItem.Block.class;
	public static final Class<?> mainItemType = GameItem.Soup.class;
	public static final Class<?> effectItemType = GameItem.Potion.class;
	public static final Class<?> targetItemClass = GameItem.Potion.class;
	public static final Class<?> recipeItem = GameItem.Armor.class;
	// packets
	public static final Class<?> ENTITY_VELOCITY = GamePacket.Velocity.class;
	public static final Class<?> ENTITY_UPDATE = GamePacket.EntityMove.class;
	public static final Class<?> ENTITY_ROTATE = GamePacket.EntityRotate.class;
	public static final Class<?> SOUND_EFFECT = GamePacket.Sound.class;
	public static final Class<?> PLAYER_POSITION = GamePacket.PlayerPosition.class;
	// screens
	public static final Class<?> INVENTORY = GameScreen.InventoryWindow.class;
	public static final Class<?> inventoryScreen = GameScreen.InventoryWindow.class;
	public static final Class<?> SUSPEND = GameScreen.Pause.class;
	// the classes that the reflection layer binds members of, and their members' types
	public static final Class<?> ownerType = GameClient.class;
	public static final Class<?> OWNER_TYPE = GameClient.class;
	public static final Class<?> TARGET_CLASS = GameClient.class;
	public static final Class<?> REGISTRY = GameClient.class;
	public static final Class<?> LINKER = GameClient.class;
	public static final Class<?> linkerType = GameClient.class;
	public static final Class<?> MEMBER_LINKER = GameClient.class;
	public static final Class<?> LINKED_ACCESSOR = GameClient.class;
	public static final Class<?> DYNAMIC_LINKER = GameClient.class;
	public static final Class<?> DYNAMIC_LINKER_TYPE = GameClient.class;
	public static final Class<?> BINDING_TYPE = GameClient.class;
	public static final Class<?> boundType = GameClient.class;
	public static final Class<?> ACCESSOR_TYPE = GameRenderer.class;
	public static final Class<?> FIELD_TYPE = GameRenderer.class;
	public static final Class<?> VALUE_TYPE = GameEntity.class;
	public static final Class<?> OBJECT_FIELD_TYPE = GameEntity.class;
	public static final Class<?> VERSIONED_FIELD_TYPE = GameEntity.class;
	public static final Class<?> modernFieldType = GameEntity.class;
	public static final Class<?> valueClass = GameEntity.class;
	public static final Class<?> FLOAT_FIELD = GameEntity.class;
	public static final Class<?> FLOAT_KIND = GameEntity.class;
	public static final Class<?> VECTOR_CLASS = GameEntity.class;
	public static final Class<?> elementType = GameItem.Stack.class;
	public static final Class<?> resultType = GameItem.Stack.class;
	public static final Class<?> argumentType = GameItem.class;
	public static final Class<?> leadType = GameEntity.Local.class;
	public static final Class<?> extraType = GameItem.Stack.class;
	public static final Class<?> subjectType = GameScreen.class;
}
