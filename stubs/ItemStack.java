// Stand-in for the game: a handle onto an item stack (empty when there is none).
package app.linkage;

public class ItemStack extends BaseHandle {

	public ItemStack(Object stack) {
		super(stack);
	}

	// a fresh stack of one of this item type
	public static ItemStack of(BaseHandle item) {
		return new ItemStack(item.hasStack() ? new GameItem.Stack((GameItem) item.getHandle(), 1) : null);
	}

	private GameItem.Stack stack() {
		return (GameItem.Stack) handle;
	}

	public boolean isEmpty() {
		return handle == null || stack().count <= 0;
	}

	public boolean hasItem() {
		return !isEmpty();
	}

	public BaseHandle getItem() {
		return new BaseHandle(handle == null ? null : stack().item);
	}

	public int getCount() {
		return handle == null ? 0 : stack().count;
	}

	// the damage value: a tool's or armour's wear, a potion's kind
	public int getMetadata() {
		return handle == null ? 0 : stack().damage;
	}

	public int getMaxCount() {
		return handle == null ? 0 : stack().item.maxStackSize;
	}

	public String getName() {
		return handle == null ? "" : stack().getName();
	}

	public String getTag() {
		return handle == null ? null : stack().tag;
	}

	public void setTag(String tag) {
		stack().tag = tag;
	}
}
