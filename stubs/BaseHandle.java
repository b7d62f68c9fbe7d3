// Stand-in for the game: a handle onto one of the game's objects (a null handle when there is none), which
// the other handles build on; on its own, a handle onto an item type.
package app.linkage;

import java.util.List;
import java.util.Objects;

public class BaseHandle {

	protected final Object handle;

	public BaseHandle(Object handle) {
		this.handle = handle instanceof BaseHandle ? ((BaseHandle) handle).handle : handle;
	}

	// the item type with this number
	public static BaseHandle fromIndex(int id) {
		return new BaseHandle(GameItem.byId(id));
	}

	// the item type with this name
	public static BaseHandle byName(String name) {
		return new BaseHandle(GameItem.byName(name));
	}

	public Object getHandle() {
		return handle;
	}

	public boolean isNull() {
		return handle == null;
	}

	public boolean isPresent() {
		return handle != null;
	}

	public boolean isInstance(Class<?> type) {
		return type.isInstance(handle);
	}

	// the item type's number, 0 for none
	public int indexOfSelf() {
		return handle instanceof GameItem ? ((GameItem) handle).id : 0;
	}

	// an item type exists here, so a stack of it can be made
	public boolean hasStack() {
		return handle instanceof GameItem;
	}

	// the item places a block
	public boolean isBlock() {
		return handle instanceof GameItem.Block;
	}

	// a stack of it can't be merged with another: it is swapped as a whole
	public boolean isUnmovable() {
		return handle instanceof GameItem && ((GameItem) handle).maxStackSize == 1;
	}

	// the stack's name, after its first effect when it has one
	public String getNameOf(ItemStack stack) {
		List<EffectInstance> effects = ((GameItem.Stack) stack.getHandle()).effects;
		return effects.isEmpty() ? stack.getName() : effects.get(0).getEffect().name + " " + stack.getName();
	}

	// the item type's name in the registry
	public String getKey() {
		return item().name;
	}

	private GameItem item() {
		return (GameItem) handle;
	}

	public float getAttackDamage() {
		return item().attackDamage;
	}

	public float getDigSpeed() {
		return item().digSpeed;
	}

	public int getFoodValue() {
		return item().foodValue;
	}

	public int getMaxDamage() {
		return item().maxDamage;
	}

	public int getArmorMaterial() {
		return item().armorMaterial;
	}

	public int getArmorType() {
		return item().armorType;
	}

	// the block a block item places (a null handle for other items)
	public BlockInfo getBlock() {
		return new BlockInfo(handle instanceof GameItem.Block ? ((GameItem.Block) handle).block : null);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BaseHandle ? ((BaseHandle) other).handle == handle : other != null && other == handle;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(handle);
	}
}
